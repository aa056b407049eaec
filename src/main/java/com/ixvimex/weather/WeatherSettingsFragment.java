/*
 * Builds the weather settings screen and keeps it in step with the WeatherManager singleton and
 * the app's shared preferences. onCreateView inflates the layout, fills each switch and seek bar
 * from WeatherManager or preferences, and attaches listeners that write user changes back and
 * announce them as local broadcasts. refreshUI is the one place that dims and disables the
 * dependent controls when the display flag is off, and it also rebinds the overlay list. The
 * overlay list is filled by initDataList and shown through an inner adapter whose radio buttons
 * pick the active weather type. onCreate must run before onCreateView, because it sets up the
 * preferences object and the colour resource that the view code reads.
 */
package com.ixvimex.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.R;
import com.ixvimex.support.GECServer;

import java.util.ArrayList;

public class WeatherSettingsFragment extends Fragment {

    private static final String TAG = "WeatherSettingsFragment";
    /**
     * Local copy of the display flag; refreshUI reads this field, not WeatherManager, when
     * deciding whether to dim and disable controls.
     */
    private boolean mDisplayOn;
    private boolean mLegendDisplayOn;
    /**
     * Legend flag as it was when the view was created, kept alongside the live value in
     * mLegendDisplayOn.
     */
    private boolean mInitLegenda;
    /**
     * Display flag as it was when the view was created, captured in the same assignment as
     * mDisplayOn.
     */
    private boolean mInitialDisplayOnSetting;
    private Switch mDisplay_sw;
    private Switch mLegendDisplay_sw;

    private TextView mWeatherTypeSelectTitle_tv;
    private TextView mPresentationTitle_tv;
    private TextView mSymbolTitle_tv;
    private TextView mColorsTitle_tv;
    private TextView mLabelsTitle_tv;
    private TextView mIconDensityTitle_tv;
    private TextView mShowLegenTitle_tv;

    private Switch mSwitch_iconsymbol;
    private Switch mSwitch_colors;
    private Switch mSwitch_labels;
    private ImageButton mPresColors_ib;
    private ImageButton mPresLabels_ib;
    private LinearLayout mPresColors_ll;
    private LinearLayout mPresLabels_ll;
    private LinearLayout mPresSymbol_ll;
    private ImageButton mPresSymbol_ib;


    private RecyclerView mOverlayList_rv;
    /**
     * Backing list for the overlay RecyclerView; initDataList empties and refills it, and the
     * adapter reads it by position.
     */
    private ArrayList<WeatherOverlay> mOverlayList = new ArrayList<>();
    private RecyclerView.LayoutManager mDataList_lm;
    private RecyclerView.Adapter mDataListAdapter;

    private ImageButton mBackButton;

    private LinearLayout mPresentationSelection_ll;

    private LinearLayout mSizeLayout;
    private TextView mIconSizeTitle_tv;
    private SeekBar mSizeWeatherBar;
    private SeekBar mWeatherDensity_sb;
    /**
     * Colour resource ID looked up by name at runtime in onCreate; it is used to tint both seek
     * bars.
     */
    private int mColorButtonsResID;
    private int mInitialDensity;
    private int mInitialIconSize;
    /**
     * Private preferences file; the "WeatherIconSize" key is read when the view is built and
     * written when the size bar is released.
     */
    private SharedPreferences mPrefs;
    private boolean mIconSizeChanged;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs",
                Context.MODE_PRIVATE);
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_weather, container, false);
        // The chained assignment gives the live flag and its initial snapshot the same starting
        // value from WeatherManager.
        mInitialDisplayOnSetting = mDisplayOn = WeatherManager.get().isDisplayActive();
        // Falls back to 30 when the size has never been saved.
        mInitialIconSize = mPrefs.getInt("WeatherIconSize", 30);
        mDisplay_sw = (Switch) v.findViewById(R.id.sw_weather_display);
        mDisplay_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mDisplay_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mDisplay_sw.setChecked(mDisplayOn);
        // Without either purchase the switch is forced back off, WeatherManager is left unchanged,
        // and the upgrade info screen opens instead. With a purchase the new state is stored and
        // the switch action is broadcast. refreshUI runs in both cases, so the dependent controls
        // follow mDisplayOn.
        mDisplay_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if ((!GECServer.get().isMasterPurchased() && !GECServer.get().isExpertPurchased())) {
                    mDisplay_sw.setChecked(false);
                    mDisplayOn = false;
                    startMasterInfo();
                } else {
                    mDisplayOn = isOn;
                    WeatherManager.get().setDisplayActive(isOn);
                    switchWeatherAction();

                }
                refreshUI();
            }
        });

        // The legend switch starts from WeatherManager's stored legend flag, not from a
        // preference.
        mInitLegenda = mLegendDisplayOn = WeatherManager.get().isLegendaActive();
        mLegendDisplay_sw = (Switch) v.findViewById(R.id.sw_weather_legend);
        mLegendDisplay_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mLegendDisplay_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mLegendDisplay_sw.setChecked(mLegendDisplayOn);
        // Saves the legend flag, refreshes the screen, then broadcasts a display change so
        // listeners can redraw the map.
        mLegendDisplay_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                mLegendDisplayOn = isOn;
                WeatherManager.get().setLegendaActive(isOn);
                refreshUI();
                sendWeatherDisplayChanged();
            }
        });

        mBackButton = (ImageButton) v.findViewById(R.id.ib_WeatherBack);
        // Closing through the back arrow removes this fragment and pops the back stack, but does
        // not finish the activity.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMyFragment(false);
            }
        });
        mPresSymbol_ll = (LinearLayout) v.findViewById(R.id.ll_icon_symbols);
        // Every presentation row starts with a transparent background; the listeners below reset
        // it to transparent again.
        mPresSymbol_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
        mPresSymbol_ib = (ImageButton) v.findViewById(R.id.ib_icon_symbols);
        mSwitch_iconsymbol = v.findViewById(R.id.sw_icon_symbol);
        mSwitch_iconsymbol.setChecked(WeatherManager.get().isPresentationSymbolsActive());
        mSwitch_iconsymbol.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSwitch_iconsymbol.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // Rather than copying isOn, both branches invert the flag stored in WeatherManager. The
        // first branch runs only when the switch turns on while the stored flag is off (false
        // becomes true). Every other case also clears the row background before inverting.
        mSwitch_iconsymbol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {

                    if (isOn && !WeatherManager.get().isPresentationSymbolsActive()) {
                        WeatherManager.get().setPresentationSymbolsActive(!WeatherManager.get().isPresentationSymbolsActive());
                    } else {
                        mPresSymbol_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
                        WeatherManager.get().setPresentationSymbolsActive(!WeatherManager.get().isPresentationSymbolsActive());

                    }
                }
        });
        mPresColors_ll = (LinearLayout) v.findViewById(R.id.ll_icon_colors);
        mPresColors_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
        mPresColors_ib = (ImageButton) v.findViewById(R.id.ib_icon_colors);

        mSwitch_colors = (Switch) v.findViewById(R.id.sw_colors);
        mSwitch_colors.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSwitch_colors.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        mSwitch_colors.setChecked(WeatherManager.get().isPresentationColorsActive());

        // Same pattern as the symbol switch, applied to the colours presentation flag in
        // WeatherManager.
        mSwitch_colors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {

                    if (isOn && !WeatherManager.get().isPresentationColorsActive()) {
                        WeatherManager.get().setPresentationColorsActive(!WeatherManager.get().isPresentationColorsActive());
                    } else {
                        mPresColors_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
                        WeatherManager.get().setPresentationColorsActive(!WeatherManager.get().isPresentationColorsActive());

                    }

                }
        });

        mPresLabels_ll = (LinearLayout) v.findViewById(R.id.ll_icon_labels);
        mPresLabels_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
        mPresLabels_ib = (ImageButton) v.findViewById(R.id.ib_icon_labels);

        mSwitch_labels = (Switch) v.findViewById(R.id.sw_labels);
        mSwitch_labels.setChecked(WeatherManager.get().isPresentationLabelsActive());
                mSwitch_labels.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
                mSwitch_labels.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
                // Same pattern as the symbol switch, applied to the labels presentation flag in
                // WeatherManager.
                mSwitch_labels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                        if (isOn && !WeatherManager.get().isPresentationLabelsActive()) {
                            WeatherManager.get().setPresentationLabelsActive(!WeatherManager.get().isPresentationLabelsActive());
                        } else {
                            mPresLabels_ll.setBackgroundColor(getResources().getColor(R.color.full_transparent, null));
                            WeatherManager.get().setPresentationLabelsActive(!WeatherManager.get().isPresentationLabelsActive());

                        }
                    }
                });

        // These titles are looked up only so that refreshUI can change their alpha with the
        // display flag.
        mWeatherTypeSelectTitle_tv = (TextView) v.findViewById(R.id.tv_overlay_select_weather);
        mPresentationTitle_tv = (TextView) v.findViewById(R.id.tv_presentation_title_weather);
        mSymbolTitle_tv = (TextView) v.findViewById(R.id.tv_presentation_symbols_weather);
        mIconDensityTitle_tv = (TextView) v.findViewById(R.id.tv_weather_density);
        mShowLegenTitle_tv = (TextView) v.findViewById(R.id.tv_weather_showlegend);
        mColorsTitle_tv = (TextView) v.findViewById(R.id.tv_presentation_colors_weather);
        mLabelsTitle_tv = (TextView) v.findViewById(R.id.tv_presentation_labels_weather);
        mPresentationSelection_ll = (LinearLayout) v.findViewById(R.id.ll_presentation_selection);

        mSizeLayout = (LinearLayout) v.findViewById(R.id.ll_weather_iconsize);
        mIconSizeTitle_tv = (TextView) v.findViewById(R.id.tv_weather_iconsize);
        mSizeWeatherBar = (SeekBar) v.findViewById(R.id.sb_weather_iconsize);
        mSizeWeatherBar.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mSizeWeatherBar.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        // SRC_IN keeps the drawable's shape and replaces its colour with the looked-up colour
        // resource.
        mSizeWeatherBar.getProgressDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
        // Starts from the same preference key and default of 30 used for mInitialIconSize; the
        // bar's upper limit is 80.
        mSizeWeatherBar.setProgress(mPrefs.getInt("WeatherIconSize", 30));
        mSizeWeatherBar.setMax(80);
        mSizeWeatherBar.setMax(80);
        // Only releasing the thumb takes effect, so a drag produces one update rather than one per
        // step. On release the value goes to WeatherManager and to the "WeatherIconSize"
        // preference, and then a display-changed broadcast is sent.
        mSizeWeatherBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                WeatherManager.get().setIconSize(mSizeWeatherBar.getProgress());
                mPrefs.edit().putInt("WeatherIconSize", seekBar.getProgress()).apply();
                sendWeatherDisplayChanged();
            }
        });

        // Density is read from WeatherManager, not from preferences, and it is saved back only to
        // WeatherManager.
        mInitialDensity = WeatherManager.get().getIconDensity();
        mWeatherDensity_sb = (SeekBar) v.findViewById(R.id.sb_weather_density);
        mWeatherDensity_sb.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar_progress, null));
        mWeatherDensity_sb.setThumb(getResources().getDrawable(R.drawable.myseekbar_ball, null));
        mWeatherDensity_sb.getProgressDrawable().setColorFilter(getResources().getColor(mColorButtonsResID), PorterDuff.Mode.SRC_IN);
        mWeatherDensity_sb.setProgress(mInitialDensity);
        // The bar is limited to 8 through 16; SeekBar.setMin needs API level 26 or newer.
        mWeatherDensity_sb.setMax(16);
        mWeatherDensity_sb.setMin(8);
        mWeatherDensity_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "Progress density = " + mWeatherDensity_sb.getProgress());

                int progress = mWeatherDensity_sb.getProgress();
                if (progress < 8) {
                    progress = 8;
                }
                WeatherManager.get().setIconDensity(progress);
                sendWeatherDisplayChanged();
            }
        });
        // Overlay List
        mOverlayList_rv = (RecyclerView) v.findViewById(R.id.rv_overlay_weather);
        // The list must be filled by initDataList before the adapter is created and attached, so
        // the first layout already shows all six rows.
        mDataList_lm = new LinearLayoutManager(getActivity());
        mOverlayList_rv.setLayoutManager(mDataList_lm);
        initDataList();
        mDataListAdapter = new DataListAdapter(mOverlayList);
        mOverlayList_rv.setAdapter(mDataListAdapter);

        // The first refresh makes the initial enabled and dimmed state match the display flag read
        // above.
        refreshUI();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Broadcast with a bare action and no extras. It is sent after a change to legend, icon size
     * or density.
     */
    private void sendWeatherDisplayChanged() {
        Intent i = new Intent("gec_event_weather_display_changed");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    /**
     * Fully opaque and enabled when the display is on. When it is off, controls drop to 0.3 alpha
     * and the interactive ones are disabled. The legend switch, both seek bars and the list follow
     * the same flag.
     */
    private void refreshUI() {
        if (mDisplayOn) {
            mIconSizeTitle_tv.setAlpha(1f);
            mPresentationSelection_ll.setAlpha(1f);
            mOverlayList_rv.setAlpha(1f);
            mOverlayList_rv.setEnabled(true);
            mPresSymbol_ib.setAlpha(1f);
            mPresSymbol_ib.setEnabled(true);
            mPresColors_ib.setAlpha(1f);
            mPresColors_ib.setEnabled(true);
            mPresSymbol_ib.setAlpha(1f);
            mPresLabels_ib.setEnabled(true);
            mLegendDisplay_sw.setEnabled(true);
            mSizeWeatherBar.setEnabled(true);
            mWeatherDensity_sb.setEnabled(true);
            mLegendDisplay_sw.setAlpha(1f);
            mWeatherTypeSelectTitle_tv.setAlpha(1f);
            mPresentationTitle_tv.setAlpha(1f);
            mSymbolTitle_tv.setAlpha(1f);
            mColorsTitle_tv.setAlpha(1f);
            mLabelsTitle_tv.setAlpha(1f);
            mIconDensityTitle_tv.setAlpha(1f);
            mShowLegenTitle_tv.setAlpha(1f);

        } else {
            mIconSizeTitle_tv.setAlpha(.3f);
            mPresentationSelection_ll.setAlpha(.3f);
            mOverlayList_rv.setAlpha(.3f);
            mOverlayList_rv.setEnabled(false);
            mPresColors_ib.setEnabled(false);
            mPresSymbol_ib.setEnabled(false);
            mPresLabels_ib.setEnabled(false);
            mLegendDisplay_sw.setEnabled(false);
            mSizeWeatherBar.setEnabled(false);
            mWeatherDensity_sb.setEnabled(false);
            mLegendDisplay_sw.setAlpha(.3f);
            mWeatherTypeSelectTitle_tv.setAlpha(.3f);
            mPresentationTitle_tv.setAlpha(.3f);
            mSymbolTitle_tv.setAlpha(.3f);
            mColorsTitle_tv.setAlpha(.3f);
            mLabelsTitle_tv.setAlpha(.3f);
            mIconDensityTitle_tv.setAlpha(.3f);
            mShowLegenTitle_tv.setAlpha(.3f);

        }
        // Rebinding the rows lets each radio button re-read WeatherManager.isDisplayActive in
        // onBindViewHolder and update its enabled state.
        mDataListAdapter.notifyDataSetChanged();
    }

    // region Master Info
    private void startMasterInfo() {
        getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "weather");
        GlobalSettingsFragment.startMasterInfo(getActivity());
    }
    // endregion


    private void closeMyFragment(boolean activityFinish) {
        // commit schedules the removal asynchronously. The back stack is then popped, or the whole
        // activity is finished, depending on activityFinish.
        FragmentManager sfm = getActivity().getSupportFragmentManager();
        sfm.beginTransaction().remove(this).commit();
        if (activityFinish) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Public entry for the host to route the back key here; it behaves the same as the on-screen
     * back arrow.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }



    /**
     * Uses the application context from ApplicationContextProvider rather than the fragment's
     * context. It is called from the delayed radio-button task.
     */
    private void sendWeatherSettingsChanged() {
        Intent i = new Intent("gec_event_weather_settings_changed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(i);
    }

    /**
     * The null check and clear let repeated calls rebuild the list without duplicates. Entries are
     * added in a fixed order of six types, and the gust row reuses the winds source text while
     * temperature and salinity reuse the currents source text.
     */
    private void initDataList() {
        if (mOverlayList == null) {
            mOverlayList = new ArrayList<>();
        }
        mOverlayList.clear();   // in case of refresh

        mOverlayList.add(new WeatherOverlay(WeatherManager.WeatherType.WeatherCurrents, R.drawable.weather_currents, getString(R.string.weather_overlay_currents), getString(R.string.weather_overlay_currents_source)));
        mOverlayList.add(new WeatherOverlay(WeatherManager.WeatherType.WeatherWinds, R.drawable.weather_winds, getString(R.string.weather_overlay_winds), getString(R.string.weather_overlay_winds_source)));
        mOverlayList.add(new WeatherOverlay(WeatherManager.WeatherType.WeatherWaves, R.drawable.weather_waves, getString(R.string.weather_overlay_waves), getString(R.string.weather_overlay_waves_source)));
        mOverlayList.add(new WeatherOverlay(WeatherManager.WeatherType.WeatherGust, R.drawable.weather_windgust, getString(R.string.weather_overlay_gust), getString(R.string.weather_overlay_winds_source)));
        mOverlayList.add(new WeatherOverlay(WeatherManager.WeatherType.WeatherSSTemperature, R.drawable.weather_sstemp, getString(R.string.weather_overlay_ss_temperature), getString(R.string.weather_overlay_currents_source)));
        mOverlayList.add(new WeatherOverlay(WeatherManager.WeatherType.WeatherSeaSalinity, R.drawable.weather_salinity, getString(R.string.weather_overlay_salinity), getString(R.string.weather_overlay_currents_source)));
    }
    /**
     * Sent only from the display switch listener, after a purchase check has passed and the new
     * state has been stored.
     */
    private void switchWeatherAction() {
        Intent intent = new Intent("Gec_Event_WeatherSwichChanged");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    /**
     * Adapter over mOverlayList that draws one row per overlay and lets a radio button choose
     * WeatherManager's active weather type.
     */
    private class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.MyViewHolder> {

        /**
         * Assigns the given list to the outer fragment's field, which onBindViewHolder and
         * getItemCount read.
         */
        public DataListAdapter(ArrayList<WeatherOverlay> overlayList) {
            mOverlayList = overlayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // attachToRoot is false because the RecyclerView attaches the row itself.
            View dataView = inflater.inflate(R.layout.cella_data_weatheroverlay, parent, false);
            return new MyViewHolder(dataView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Looks up the row's views each time it binds; the holder caches none of them.
            final WeatherOverlay curOverlay = mOverlayList.get(position);

            LinearLayout trRow = (LinearLayout) holder.itemView.findViewById(R.id.tr_wp_elem);

            TextView descr_tv = (TextView) holder.itemView.findViewById(R.id.tv_description);
            TextView sourceDescr_tv = (TextView) holder.itemView.findViewById(R.id.tv_descriptionsource);
            descr_tv.setText(curOverlay.mName);
            sourceDescr_tv.setText(curOverlay.mDescription);


            ImageButton ib = (ImageButton) holder.itemView.findViewById(R.id.ib_icon);
            ib.setImageDrawable(getResources().getDrawable(curOverlay.mIconID, null));

            ib.setBackground(getResources().getDrawable(R.drawable.bg_roundsand));

            RadioButton rb = (RadioButton) holder.itemView.findViewById(R.id.rb_active);
            // The radio is checked when WeatherManager's current type matches this row's type. The
            // selected background is applied only in that case.
            rb.setChecked(WeatherManager.get().getWeatherType() == curOverlay.mType);
            if (rb.isChecked()) {
                Drawable myDraw = getResources().getDrawable(R.drawable.bg_radiobutton_selected);
                rb.setBackground(myDraw);
            }
            // The radio follows WeatherManager's own display flag, so rows become enabled again
            // when refreshUI rebinds them.
            if (WeatherManager.get().isDisplayActive()) {
                rb.setEnabled(true);
            } else {
                rb.setEnabled(false);
            }

            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                    // isPressed separates user taps from programmatic changes such as setChecked
                    // during binding. Non-pressed changes only restore the unselected background.
                    if (compoundButton.isPressed()) {
                        // Turns the display off first. After a 30 ms delay on the main thread the
                        // new type is set, the display is turned back on, a settings-changed
                        // broadcast goes out and all rows are rebound.
                        WeatherManager.get().setDisplayActive(false);
                        WeatherManager.WeatherType weatherType = curOverlay.mType;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            WeatherManager.get().setWeatherType(curOverlay.mType, false);
                            WeatherManager.get().setDisplayActive(true);
                            sendWeatherSettingsChanged();
                            notifyDataSetChanged();
                            Drawable myDraw = getResources().getDrawable(R.drawable.bg_radiobutton_selected);
                            compoundButton.setBackground(myDraw);

                        }, 30);
                    }
                    else {
                        Drawable myDraw = getResources().getDrawable(R.drawable.bg_radiobutton);
                        compoundButton.setBackground(myDraw);
                    }


                }
            });

        }

        @Override
        public int getItemCount() {
            // Size of mOverlayList, which is six after initDataList.
            return mOverlayList.size();
        }

        /**
         * Empty holder; all child views are found again in onBindViewHolder.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
    /**
     * Plain record for one list row, holding the weather type, an icon drawable ID, a display name
     * and the source text that is shown as the second line.
     */
    private class WeatherOverlay {
        WeatherManager.WeatherType mType;
        int mIconID;
        String mName;
        String mDescription;

        WeatherOverlay(WeatherManager.WeatherType weatherType, int iconID, String name, String description) {
            mType = weatherType;
            mIconID = iconID;
            mName = name;
            mDescription = description;
        }
    }

}
