/*
 * Builds a map display settings screen where switches turn name labels, area patterns and the CG
 * area on or off, and seek bars set icon, text, marker, line and per-layer icon sizes. Each
 * control is seeded from one private SharedPreferences file when the view is created. Each change
 * is written back to that file with apply() and then announced through a LocalBroadcastManager
 * intent. The intents carry no size or flag value, only a fixed text or a short label. Seek bars
 * act only when the finger is lifted. refreshUI then hides or dims controls by app type and by
 * whether each data source is active, and restoreDefaults rewrites the size keys and re-broadcasts
 * each change.
 */
package com.ixvimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.NMEA.AISManager;
import com.ixvimex.ac.AC2ServerManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.livesharing.FriendsManager;
import com.ixvimex.weather.WeatherManager;
import com.ixvimex.wg.WGServerManager;

/**
 * Needs a host activity with a support fragment manager, because closing goes through
 * getActivity().getSupportFragmentManager(); most helpers also assume the fragment is still
 * attached when they call getActivity() or getContext().
 */
public class MapVisibilitySettingsFragment extends Fragment {

    private static final String TAG = "MapVisibilitySettingsF";

    /**
     * Each switch is bound to one boolean key: marker names to draw_markernames, area patterns to
     * mapsUsePattern, AC names to draw_acmarkernames, WG names to draw_wgmarkernames and the CG
     * area to cgarea.
     */
    private Switch mMarkerNames_sw,mAreaPatterns_sw, mACNames_sw, mWGNames_sw, mAreaCG_sw;
    private ImageButton mBackButton;
    /**
     * Each seek bar writes one int key when released, for example mSizeIcon_sb to
     * mapsIconSizeZoomFactor, mSizeTrack_sb to userdata_lineswidth_correction and mSizeUSCG_sb to
     * CGIcon.
     */
    private SeekBar mSizeIcon_sb, mSizeText_sb,mSizeMarker_sb,mSizeTC_sb, mSizeTrack_sb , mSizeAIS_sb, mSizeAC_sb
            ,mSizeWG_sb, mSizeUSCG_sb,mSizeCCG_sb, mSizeLS_sb, mSizeWeatherBuoy_sb, mSizeWeather_sb;
    private TextView mRestore_tv;
    /**
     * Row containers that refreshUI hides or dims; mContainerAquaMap is hidden as a whole only for
     * the TerraMap app type.
     */
    private LinearLayout mSizeTC_ll,mSizeAIS_ll,mSizeAC_ll
            ,mSizeWG_ll, mSizeUSCG_ll,mSizeCCG_ll, mSizeLS_ll,mSizeWeather_ll,mSizeWeatherBuoy_ll
            ,mAdditionalData_ll, mACNames_ll,mWGNames_ll, mAreaPatterns_ll,mContainerAquaMap;

    private SharedPreferences   mPrefs;
    /**
     * Snapshot of the stored sizes taken in onCreateView, used only to seed the seek bars; the
     * listeners write to preferences directly and never update these fields.
     */
    private int                 mIconSize,mTextSize,mMarkerSize,mTCSize,mTrackSize,mLSSize, mACSize, mWGSize, mCCGSize, mCGiconSize;
    private boolean             mUsePattern;
    /**
     * Color resource id looked up by name at runtime; getIdentifier returns 0 when no color named
     * blu_bottoni exists in the package.
     */
    private int                 mColorButtonsResID; //pulsanti
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key read or written by this fragment lives in this one
        // file.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        // Uses getActivity(), so onCreate must run while the fragment is attached; the id is
        // resolved once and kept for the fragment's lifetime.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; inflating with true would attach it twice.
        final View v = inflater.inflate(R.layout.settings_mapvisibility, container, false);

        // The fallback constants apply only when a key is absent from the preferences file; once
        // any listener or restoreDefaults writes a key, the stored value wins.
        mIconSize = mPrefs.getInt("mapsIconSizeZoomFactor", MobileAppConstants.MAPICONS_SIZE_DEFAULT);
        mTextSize = mPrefs.getInt("mapsTextSizeZoomFactor", MobileAppConstants.MAPTEXT_SIZE_DEFAULT);
        mUsePattern = mPrefs.getBoolean("mapsUsePattern", true);
        mMarkerSize = mPrefs.getInt("userMarkerIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        mTrackSize  =  mPrefs.getInt("userdata_lineswidth_correction", MobileAppConstants.PREFS_USERDATA_LINESWIDTH_DEFAULT);
        // TC, LS, AC and WG sizes all share the marker width default, so a fresh preferences file
        // shows these four bars at the same position as the marker bar.
        mTCSize =  mPrefs.getInt("tcIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        mLSSize = mPrefs.getInt("lsIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        mACSize = mPrefs.getInt("acIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        mWGSize = mPrefs.getInt("wgIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        // CGIcon falls back to 30, the same value restoreDefaults writes for this key.
        mCGiconSize = mPrefs.getInt("CGIcon", 30);
        // All view lookups below must run before refreshUI, which reads these fields and would
        // throw on a null container.
        mContainerAquaMap = (LinearLayout) v.findViewById(R.id.ll_containerAquaMap);

        mSizeTC_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_tciconsize);
        mSizeAIS_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_aisiconsize);
        mSizeAC_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_aciconsize);
        mSizeWG_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_wgiconsize);
        mSizeUSCG_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_uscgiconsize);
        mSizeCCG_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_ccgiconsize);
        mAdditionalData_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_additionaldata);
        mACNames_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_acnames);
        mWGNames_ll = (LinearLayout) v.findViewById((R.id.ll_mapvis_wgnames));
        mSizeLS_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_lsiconsize);
        mSizeWeatherBuoy_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_weatherbuoyiconsize);
        mSizeWeather_ll = (LinearLayout) v.findViewById(R.id.ll_mapvis_weathericonsize);
        mAreaPatterns_ll = (LinearLayout) v.findViewById((R.id.ll_mapvis_mappatterndisplay));


        // A missing id in the layout would give null here and the styling calls that follow would
        // throw, so these ids must stay in settings_mapvisibility.
        mACNames_sw = (Switch) v.findViewById(R.id.sw_mapvis_acnamesdisplay);
        mWGNames_sw = (Switch) v.findViewById(R.id.sw_mapvis_wgnamesdisplay);
        mMarkerNames_sw = (Switch) v.findViewById(R.id.sw_mapvis_markernamedisplay);
        mAreaPatterns_sw = (Switch) v.findViewById(R.id.sw_mapvis_mappatterndisplay);
        mAreaCG_sw = (Switch) v.findViewById(R.id.sw_cg_area);
        // The same thumb and track drawables are applied to all five switches so they look alike;
        // the null theme resolves the drawable without theme attributes.
        mACNames_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mACNames_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mWGNames_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mWGNames_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mMarkerNames_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mMarkerNames_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mAreaPatterns_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mAreaPatterns_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // The pattern switch shows only the thumb and track, with no text label next to it.
        mAreaPatterns_sw.setShowText(false);
        mAreaPatterns_sw.setText("");
        mAreaCG_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mAreaCG_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));

        // The checked state is set before the listener is attached; setChecked fires an attached
        // OnCheckedChangeListener, so doing it the other way round would write the preference and
        // send a broadcast just by opening the screen.
        mMarkerNames_sw.setChecked(mPrefs.getBoolean("draw_markernames", false));
        mMarkerNames_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DrawMarkerNamesAction();
            }
        });

        // Reads mapsUsePattern again rather than using mUsePattern; both come from the same key
        // with the same default of true.
        mAreaPatterns_sw.setChecked(mPrefs.getBoolean("mapsUsePattern",true));
        mAreaPatterns_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DrawAreaPatternsAction();
            }
        });
        // Unlike the name switches, the CG area switch defaults to on. Its listener writes the new
        // state inline and then sends the shared USCG event labelled "CGArea display".
        mAreaCG_sw.setChecked(mPrefs.getBoolean("cgarea",true));
        mAreaCG_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.edit().putBoolean("cgarea",isChecked).apply();
                sendUSCGChangedAction("CGArea display");

            }
        });
        // Toggling this switch always stores the new state, but the redraw broadcast is sent only
        // when AC display is on and its server data has completed, as checked in
        // DrawACMarkerNamesAction.
        mACNames_sw.setChecked(mPrefs.getBoolean("draw_acmarkernames", false));
        mACNames_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DrawACMarkerNamesAction();
            }
        });
        mWGNames_sw.setChecked(mPrefs.getBoolean("draw_wgmarkernames", false));
        mWGNames_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DrawWGMarkerNamesAction();
            }
        });


        mBackButton = (ImageButton) v.findViewById(R.id.ib_mapvis_back);
        // Passing false removes this fragment and pops the back stack while the host activity
        // stays open.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });

        mRestore_tv = (TextView) v.findViewById(R.id.tv_mapvis_restoredefault);
        // Resets the size bars only; none of the switches are touched by restoreDefaults.
        mRestore_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDefaults();
            }
        });

        mSizeIcon_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_mapiconsize);
        mSizeText_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_maptextsize);
        mSizeMarker_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_markericonsize);
        mSizeTrack_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_tracksize);
        mSizeTC_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_tciconsize);
        mSizeAIS_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_aisiconsize);
        mSizeAC_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_aciconsize);
        mSizeWG_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_wgiconsize);
        mSizeUSCG_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_uscgiconsize);
        mSizeCCG_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_ccgiconsize);
        mSizeLS_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_lsiconsize);
        mSizeWeatherBuoy_sb = (SeekBar) v.findViewById(R.id.sb_mapvis_weatherbuoyiconsize);
        mSizeWeather_sb = (SeekBar) v.findViewById(R.id.sb_weather_iconsize);

        // Progress is set before setMax while the default maximum of 100 is still in force, so the
        // later setMax clamps it: a stored 95 becomes 95, then 80 once the maximum is lowered. Any
        // stored size above 80 is shown as 80.
        mSizeIcon_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeIcon_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeIcon_sb.setProgress(mIconSize);
        mSizeIcon_sb.setMax(80);

        mSizeText_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeText_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeText_sb.setProgress(mTextSize);
        mSizeText_sb.setMax(80);

        mSizeMarker_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeMarker_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeMarker_sb.setProgress(mMarkerSize);
        mSizeMarker_sb.setMax(80);

        mSizeTrack_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeTrack_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeTrack_sb.setProgress(mTrackSize);
        // The track bar runs 0 to 15, so a stored line width of 20 is shown as 15. The listener
        // below then keeps 0 from being saved.
        mSizeTrack_sb.setMax(15);

        mSizeTC_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeTC_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeTC_sb.setProgress(mTCSize);
        mSizeTC_sb.setMax(80);

        mSizeAIS_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeAIS_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        // The AIS size is read straight from preferences rather than from a cached field, with the
        // marker width default.
        mSizeAIS_sb.setProgress(mPrefs.getInt("aisIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT));
        mSizeAIS_sb.setMax(80);

        mSizeAC_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeAC_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeAC_sb.setProgress(mACSize);
        mSizeAC_sb.setMax(80);

        mSizeWG_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeWG_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeWG_sb.setProgress(mWGSize);
        mSizeWG_sb.setMax(80);

        mSizeUSCG_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeUSCG_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeUSCG_sb.setProgress(mCGiconSize);
        mSizeUSCG_sb.setMax(80);

        mSizeLS_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeLS_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeLS_sb.setProgress(mLSSize);
        mSizeLS_sb.setMax(80);

        mSizeWeatherBuoy_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeWeatherBuoy_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        // The weather buoy and weather icon sizes both fall back to 30 when their keys are absent.
        mSizeWeatherBuoy_sb.setProgress(mPrefs.getInt("WeatherBuoyIcon", 30));
        mSizeWeatherBuoy_sb.setMax(80);

        mSizeWeather_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeWeather_sb.setThumb(getResources().getDrawable( R.drawable.myseekbar_ball, null ));
        mSizeWeather_sb.setProgress(mPrefs.getInt("WeatherIconSize", 30));
        mSizeWeather_sb.setMax(80);

        // All seek bar listeners do their work only in onStopTrackingTouch, so dragging writes
        // nothing until release. Calls to setProgress from code, as in restoreDefaults, never
        // reach these handlers.
        mSizeTrack_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // value holds the raw release position before the zero check, so the log line
                // below prints 0 even when 1 is saved.
                int value = seek.getProgress();
                // a line width of 0 is not allowed
                if(value == 0)
                {
                    // Raising the bar to 1 from code does not call onStopTrackingTouch again, so
                    // there is no re-entry. The check below reads the corrected progress.
                    seek.setProgress(1);
                }
                // Writes and broadcasts only when the width really changed. Example: stored 3,
                // released at 0, bar raised to 1, 1 differs from 3, so 1 is saved and
                // Gec_Event_ChangeLinesWidth is sent. Released at 3, nothing happens.
                if(seek.getProgress() != mPrefs.getInt("userdata_lineswidth_correction", MobileAppConstants.PREFS_USERDATA_LINESWIDTH_DEFAULT)) {
                    mPrefs.edit().putInt("userdata_lineswidth_correction", mSizeTrack_sb.getProgress()).apply();
                    sendSetLinesWidthAction();
                    Log.i(TAG, "The SeekBar vakue is " + value);
                }
            }
        });

        mSizeMarker_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                mSelectedSize = seek.getProgress();
                // Unlike the track bar, this saves and broadcasts on every release, even when the
                // size is unchanged, and a size of 0 is accepted.
                mPrefs.edit().putInt("userMarkerIconSize", mSelectedSize).apply();
                sendSetMarkerWidthAction();
            }
        });

        // Same pattern as the marker bar: the release position goes to tcIconSize, then
        // Gec_Event_TCIconSizeChanged is sent.
        mSizeTC_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                mSelectedSize = seek.getProgress();
                mPrefs.edit().putInt("tcIconSize", mSelectedSize).apply();
                sendSetTCWidthAction();
            }
        });

        // Stores aisIconSize whether or not AIS is active; refreshUI disables this bar when AIS is
        // off, so in that case only restoreDefaults changes the key.
        mSizeAIS_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                mSelectedSize = seek.getProgress();
                mPrefs.edit().putInt("aisIconSize", mSelectedSize).apply();
                sendSetAISWidthAction();
            }
        });

        mSizeLS_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                mSelectedSize = seek.getProgress();
                mPrefs.edit().putInt("lsIconSize", mSelectedSize).apply();
                sendSetLSWidthAction();
            }
        });

        // The acIconSize write always happens, but sendSetACMarkerWidthAction may send nothing
        // when AC display is off or its server data is not complete.
        mSizeAC_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                mSelectedSize = seek.getProgress();
                mPrefs.edit().putInt("acIconSize", mSelectedSize).apply();
                sendSetACMarkerWidthAction();
            }
        });

        // Same as the AC bar, with wgIconSize and the wg_show and WGServerManager checks.
        mSizeWG_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                mSelectedSize = seek.getProgress();
                mPrefs.edit().putInt("wgIconSize", mSelectedSize).apply();
                sendSetWGMarkerWidthAction();
            }
        });

        mSizeUSCG_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int mSelectedSize;

                mSelectedSize = seek.getProgress();
                // CG icon size and the CG area switch share one broadcast action, and the ADDRESS
                // extra "ICON size" versus "CGArea display" is the only thing that tells the two
                // events apart.
                mPrefs.edit().putInt("CGIcon", mSelectedSize).apply();
                sendUSCGChangedAction("ICON size");
                }
        });

        mSizeWeatherBuoy_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                mSelectedSize = seek.getProgress();
                mPrefs.edit().putInt("WeatherBuoyIcon", mSelectedSize).apply();
                sendWeatherBuoysAction();
            }
        });

        mSizeWeather_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int     mSelectedSize;

                // The weather manager gets the new size directly, before the preference is written
                // and the broadcast is sent, so its in-memory size is already current when the
                // event goes out. mSizeWeather_sb and seek are the same bar here.
                WeatherManager.get().setIconSize(mSizeWeather_sb.getProgress());
                mSelectedSize = seek.getProgress();
                mPrefs.edit().putInt("WeatherIconSize", mSelectedSize).apply();
                sendWeatherAction();
            }
        });

        mSizeIcon_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // Reads through the field rather than seek; both refer to the same bar, so the
                // stored value is the release position.
                mPrefs.edit().putInt("mapsIconSizeZoomFactor", mSizeIcon_sb.getProgress()).apply();
                sendMapIconsSizeChanged();
            }
        });
        mSizeText_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                mPrefs.edit().putInt("mapsTextSizeZoomFactor", mSizeText_sb.getProgress()).apply();
                sendMapTextSizeChanged();
            }
        });

        // Runs last, after every row, switch and seek bar field has been assigned, because it
        // disables or hides them.
        refreshUI();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs once per created view and only ever hides, disables or dims controls, never re-enables
     * them; a freshly inflated view starts enabled, so the state shown always matches the
     * conditions at the moment the view was built.
     */
    private void refreshUI() {
        // gray out (disable) options that may not be used
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mSizeTC_ll.setVisibility(View.GONE);
            mContainerAquaMap.setVisibility(View.GONE);
            mSizeAIS_ll.setVisibility(View.GONE);
            mSizeAC_ll.setVisibility(View.GONE);
            mSizeWG_ll.setVisibility(View.GONE);
            mSizeUSCG_ll.setVisibility(View.GONE);
            mSizeCCG_ll.setVisibility(View.GONE);
            mAdditionalData_ll.setVisibility(View.GONE);
            mACNames_ll.setVisibility(View.GONE);
            mWGNames_ll.setVisibility(View.GONE);
            mSizeWeatherBuoy_ll.setVisibility(View.GONE);
            mSizeWeather_ll.setVisibility(View.GONE);
            mAreaPatterns_ll.setVisibility(View.GONE);
        } else {
            // ViewGroup.setEnabled does not reach its children, so the switch and seek bar are
            // disabled one by one besides their rows; the 0.4 alpha dims the whole row, children
            // included.
            if(AC2ServerManager.get().completed()== false){
                mACNames_ll.setEnabled(false);
                mACNames_ll.setAlpha(0.4f);
                mACNames_sw.setEnabled(false);
                mSizeAC_ll.setEnabled(false);
                mSizeAC_sb.setEnabled(false);
                mSizeAC_ll.setAlpha(0.4f);
            }
            if(WGServerManager.get().completed() == false){

                mWGNames_ll.setEnabled(false);
                mWGNames_ll.setAlpha(0.4f);
                mWGNames_sw.setEnabled(false);
                mSizeWG_ll.setEnabled(false);
                mSizeWG_sb.setEnabled(false);
                mSizeWG_ll.setAlpha(0.4f);
            }
            // USCG and CCG rows share the USCGEnabled flag, which defaults to false, so both are
            // dimmed until that key is stored as true.
            if(mPrefs.getBoolean("USCGEnabled",false) == false) {
                mSizeUSCG_ll.setEnabled(false);
                mSizeUSCG_sb.setEnabled(false);
                mSizeUSCG_ll.setAlpha(0.4f);
                mSizeCCG_ll.setEnabled(false);
                mSizeCCG_sb.setEnabled(false);
                mSizeCCG_ll.setAlpha(0.4f);
            }
            // The buoy row depends on a stored preference, while the live sharing, AIS and weather
            // rows below ask their managers at the moment the view is built.
            if(mPrefs.getBoolean("WeatherBuoysDisplay",false) == false){
                mSizeWeatherBuoy_ll.setEnabled(false);
                mSizeWeatherBuoy_sb.setEnabled(false);
                mSizeWeatherBuoy_ll.setAlpha(0.4f);
            }
            if(FriendsManager.get().getIsActive() == false){
                mSizeLS_ll.setEnabled(false);
                mSizeLS_sb.setEnabled(false);
                mSizeLS_ll.setAlpha(0.4f);
            }
            if(AISManager.get().isAISActive() == false){
                mSizeAIS_ll.setEnabled(false);
                mSizeAIS_sb.setEnabled(false);
                mSizeAIS_ll.setAlpha(0.4f);
            }
            if(WeatherManager.get().isDisplayActive() == false){
                mSizeWeather_ll.setEnabled(false);
                mSizeWeather_sb.setEnabled(false);
                mSizeWeather_ll.setAlpha(0.4f);
            }
        }
    }

    /**
     * Each group writes its key with apply() before moving the bar and broadcasting. apply()
     * updates the in-memory preferences at once, so anything that reads the key on receiving the
     * event sees the new value. setProgress from code does not trigger onStopTrackingTouch, so no
     * key is written twice.
     */
    private void restoreDefaults() {
        // called when user requests to restore "default" values for draw settings

        // icons
        mPrefs.edit().putInt("mapsIconSizeZoomFactor", MobileAppConstants.MAPICONS_SIZE_DEFAULT).apply();
        mSizeIcon_sb.setProgress(MobileAppConstants.MAPICONS_SIZE_DEFAULT);
        sendMapIconsSizeChanged();

        // text
        mPrefs.edit().putInt("mapsTextSizeZoomFactor", MobileAppConstants.MAPTEXT_SIZE_DEFAULT).apply();
        mSizeText_sb.setProgress(MobileAppConstants.MAPTEXT_SIZE_DEFAULT);
        sendMapTextSizeChanged();

        //marker
        mPrefs.edit().putInt("userMarkerIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT).apply();
        mSizeMarker_sb.setProgress(MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        sendSetMarkerWidthAction();

        // Live Sharing
        mPrefs.edit().putInt("lsIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT).apply();
        mSizeLS_sb.setProgress(MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        sendSetLSWidthAction();

        // tracks
        mPrefs.edit().putInt("userdata_lineswidth_correction", MobileAppConstants.PREFS_USERDATA_LINESWIDTH_DEFAULT).apply();
        // The line width default is written as is, without the zero check the track listener
        // applies.
        mSizeTrack_sb.setProgress(MobileAppConstants.PREFS_USERDATA_LINESWIDTH_DEFAULT);
        sendSetLinesWidthAction();

        //Weather icons
        mPrefs.edit().putInt("WeatherIconSize", MobileAppConstants.MAPICONS_SIZE_DEFAULT).apply();
        mSizeWeather_sb.setProgress(MobileAppConstants.MAPICONS_SIZE_DEFAULT);
        sendWeatherAction();
        //AquaMap-only resets
        if(MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
        //Cg icons
        mPrefs.edit().putInt("CGIcon", 30).apply();
        // 30 matches the fallback used when reading CGIcon in onCreateView.
        mSizeUSCG_sb.setProgress(30);
        sendUSCGChangedAction("ICON size");
        //TC Icons
        mPrefs.edit().putInt("tcIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT).apply();
        mSizeTC_sb.setProgress(MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        sendSetTCWidthAction();

        //AIS icons
        mPrefs.edit().putInt("aisIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT).apply();
        mSizeAIS_sb.setProgress(MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        sendSetAISWidthAction();


        //weatherBuoy icons
        mPrefs.edit().putInt("WeatherBuoyIcon", 30).apply();
        mSizeWeatherBuoy_sb.setProgress(30);
        sendWeatherBuoysAction();

        //AC icons
        mPrefs.edit().putInt("acIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT).apply();
        // The AC and WG broadcasts below stay conditional, so a reset may store the new sizes
        // without sending any event for them.
        mSizeAC_sb.setProgress(MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        sendSetACMarkerWidthAction();
        //WG icons
        mPrefs.edit().putInt("wgIconSize", MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT).apply();
        mSizeWG_sb.setProgress(MobileAppConstants.PREFS_USERDATA_MARKERWIDTH_DEFAULT);
        sendSetWGMarkerWidthAction();
        }
    }

    /**
     * The remove transaction is committed asynchronously. Then either the whole activity is
     * finished or the back stack is popped; every caller in this class passes false.
     */
    private void closeMyFragment(boolean closeActivity) {

        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        if(closeActivity)
            getActivity().finish();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Fragment has no back-press callback of this name, so this runs only when the hosting code
     * calls it; it closes like the back button.
     */
    public void onBackPressed()
    {
        closeMyFragment(false);
    }

    /**
     * Reads the switch's current state instead of the listener's argument; the two agree because
     * this runs from that switch's listener. The broadcast is sent on every toggle.
     */
    private void DrawMarkerNamesAction(){
        if(mMarkerNames_sw.isChecked()){
            mPrefs.edit().putBoolean("draw_markernames", true).apply();
        }else
        {
            mPrefs.edit().putBoolean("draw_markernames", false).apply();
        }
        Intent intent = new Intent("Gec_Event_ChangeDrawMarkerNames");
        // Uses the application-wide context provider rather than the activity;
        // LocalBroadcastManager works from the application context, so receivers get the same
        // event either way.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Stores the pattern flag and always sends Gec_Event_ChangeMapUsePattern, with no extra data.
     */
    private void DrawAreaPatternsAction(){
        if(mAreaPatterns_sw.isChecked()){
            mPrefs.edit().putBoolean("mapsUsePattern", true).apply();
        }else
        {
            mPrefs.edit().putBoolean("mapsUsePattern", false).apply();
        }
        Intent intent = new Intent("Gec_Event_ChangeMapUsePattern");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    private void DrawACMarkerNamesAction(){
        if(mACNames_sw.isChecked()){
            mPrefs.edit().putBoolean("draw_acmarkernames", true).apply();
        }else
        {
            mPrefs.edit().putBoolean("draw_acmarkernames", false).apply();
        }
        // Both ac_show and a completed AC server state are needed for the event; otherwise only
        // the preference changes and no redraw is requested.
        if (mPrefs.getBoolean("ac_show", false) && AC2ServerManager.get().completed())
        {
            Intent intent = new Intent("Gec_Event_ACSelectChanged");
            LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
        }
    }

    private void DrawWGMarkerNamesAction(){
        if(mWGNames_sw.isChecked()){
            mPrefs.edit().putBoolean("draw_wgmarkernames", true).apply();
        }else
        {
            mPrefs.edit().putBoolean("draw_wgmarkernames", false).apply();
        }
        // The WG counterpart: the name flag is always stored, but Gec_Event_WGSelectChanged is
        // sent only when wg_show is true and the WG server state has completed.
        if(mPrefs.getBoolean("wg_show", false) && WGServerManager.get().completed()) {
            Intent intent = new Intent("Gec_Event_WGSelectChanged");
            LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * The message extra is a fixed text and carries no size; the marker size lives only under
     * userMarkerIconSize.
     */
    private void sendSetMarkerWidthAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ChangeMarkerWidth");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        // getActivity() returns null once the fragment is detached, so this must run while
        // attached.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendSetTCWidthAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_TCIconSizeChanged");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendSetAISWidthAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_AISIconSizeChanged");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The live sharing event carries no extras at all.
     */
    private void sendSetLSWidthAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_LSSizeChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Both CG changes use this one action; the string passed in is stored under the ADDRESS extra
     * and names which setting changed.
     */
    private void sendUSCGChangedAction(String address) {
        Intent intent = new Intent("Gec_Event_USCGChanged");
        intent.putExtra("ADDRESS", address);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void sendWeatherBuoysAction() {
        // Action strings are matched exactly, case included, so these lower-case names must match
        // the receivers' filters character for character.
        Intent intent = new Intent("gec_event_weatherbuoys_display_changed");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void sendWeatherAction() {
        Intent intent = new Intent("gec_event_weather_display_changed");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * The icon and text size events carry no extras, and they are sent after the matching key has
     * been written.
     */
    private void sendMapIconsSizeChanged() {
        Intent intent = new Intent("Gec_Event_ChangeMapIconsSize");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    private void sendMapTextSizeChanged() {
        Intent intent = new Intent("Gec_Event_ChangeMapTextSize");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    /**
     * Shares the Gec_Event_ACSelectChanged action and its guard with the AC names switch, so one
     * event stands for both a name toggle and a size change.
     */
    private void sendSetACMarkerWidthAction() {
        if(mPrefs.getBoolean("ac_show", false) && AC2ServerManager.get().completed()) {
            Intent intent = new Intent("Gec_Event_ACSelectChanged");
            // You can also include some extra data.
            intent.putExtra("message", "This is my message!");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
    /**
     * Sends nothing unless wg_show is true and the WG server state has completed.
     */
    private void sendSetWGMarkerWidthAction() {
        if(mPrefs.getBoolean("wg_show", false) && WGServerManager.get().completed()) {
            Intent intent = new Intent("Gec_Event_WGSelectChanged");
            // You can also include some extra data.
            intent.putExtra("message", "This is my message!");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
    /**
     * Sends the fixed message extra only; the new width is kept under
     * userdata_lineswidth_correction.
     */
    private void sendSetLinesWidthAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_ChangeLinesWidth");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
