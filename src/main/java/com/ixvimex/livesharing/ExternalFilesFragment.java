/*
 * Shows and manages the files imported from one external user folder, whose name arrives in the
 * "UserFolderName" argument. onCreateView builds the header controls and a RecyclerView from rows
 * read through UserDatabaseHelper. It then starts a loader that checks the list and, when it
 * reports a change, enables Update All. Sync, visibility, update-mode, delete and update actions
 * go to the GECAccountFolderManager singleton. Long updates run on a single-thread executor and
 * post their view changes back through a main-looper Handler. refreshUI derives most control
 * states from the manager and repeats every two seconds while it is busy, and local import
 * broadcasts also drive the progress bar.
 */
package com.ixvimex.livesharing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.GCAccountLoginFragment;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ExternalUserDataFile;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.GECAccountFolderManager;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExternalFilesFragment extends Fragment {
    private static final String TAG = "ExternalFilesFragment" ;
    /**
     * Loader id for the background file check; it only needs to be unique within this fragment's
     * LoaderManager.
     */
    private static final int CHECKFILE_LOADER_TASK = 1;
    private SharedPreferences mPrefs;
    /**
     * Binding in the adapter reads this field, so a reload is seen after notifyDataSetChanged; the
     * loader instead keeps the list object it was built with.
     */
    private ArrayList<ExternalUserDataFile> mExternalFiles;
    /**
     * Folder name from the "UserFolderName" argument; it is the key for the per-user manager and
     * database calls here.
     */
    private String mPFUserName;
    private TextView mUserName_tv;
    private Switch mSyncFolder_sw;
    private LinearLayout mImportFiles_ll;
    private LinearLayout mAutoUPdate_ll;
    private TextView mImportFiles_tv;
    private TabHost mUpdatePF_th;
    private Button mDeleteAllFiles_bt;
    private Button mUpdateAllFiles_bt;
    private ProgressBar mUpdateAll_pb;
    private Switch mEnableVisibility_sw;
    private TextView mNoFiles_tv;
    private TextView mLastUpdateDate_tv;
    private RecyclerView mExternalFiles_rv;
    private RecyclerView.Adapter mExternalFilesAdapter;
    private RecyclerView.LayoutManager mExternalFiles_lm;
    /**
     * Bound to the main looper, so runnables posted from the executor thread run on the UI thread,
     * where views may be touched.
     */
    Handler mUIHandler;
    /**
     * One worker thread, so queued updates run one at a time in the order submitted.
     */
    ExecutorService mUploadExecutor;
    /**
     * Set true only by the loader's result; it gates the Update All button in refreshUI.
     */
    private Boolean mAtListOneToUpdate = false;

    private Context mAppContext;
    private ImageButton mBack_ib;
    private int mColorButtonsResID;
    /**
     * True while a whole-folder update, an import or a single-file update is showing progress;
     * only the per-row update button reads it, to ignore taps meanwhile.
     */
    private boolean mUpdateRunning = false;

    /**
     * Handler and executor are created once per instance here, before any view exists, and the
     * executor is shut down in onDestroy.
     */
    public ExternalFilesFragment() {
        mUIHandler = new Handler(Looper.getMainLooper());
        mUploadExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file that holds the "pf_update" mode read in onCreateView.
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
        mAppContext = getContext();

        // getIdentifier returns 0 when no color of that name exists in the package; the id gives
        // the active text color of buttons and tabs.
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());

        // Both import events share one receiver, registered here rather than in onCreateView, so
        // the registration spans the fragment's life until onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_ExternalFileImportStarted"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_ExternalFileImportEnded"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View   v = inflater.inflate(R.layout.external_userdatafiles_list, container, false);

        // Throws if the fragment was created without arguments, so the caller must supply
        // "UserFolderName".
        mPFUserName = getArguments().getString("UserFolderName");
        mUserName_tv = (TextView)v.findViewById(R.id.tv_externalfile_title);
        mUserName_tv.setText(mPFUserName);

        mBack_ib = (ImageButton)v.findViewById(R.id.ib_externalfile_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMyFragment(false);
            }
        });

        mSyncFolder_sw = (Switch) v.findViewById(R.id.sw_externalfile_syncfolder);
        mSyncFolder_sw.setThumbDrawable(getActivity().getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mSyncFolder_sw.setTrackDrawable(getActivity().getResources().getDrawable(R.drawable.myswitch_track, null));

        mSyncFolder_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed separates a user tap from the programmatic setChecked in refreshUI,
                // which also triggers this listener but must not change sync settings.
                if (buttonView.isPressed()){
                    // While the manager is busy, the tap is undone by flipping the switch back.
                    if (!GECAccountFolderManager.get().isBusy()) {
                        if (isChecked){
                            // Turning sync on needs both a login and a network; it also enables
                            // the user's visibility.
                            if ((GECServer.get().isUserLoggedIn()) && (NetworkStatusReceiver.isNetworkAvailable())){
                                GECAccountFolderManager.get().setUserForSync(mPFUserName, true);
                                GECAccountFolderManager.get().setUserEnabled(mPFUserName, true);
                            } else {

                                String alertMsg = getString(R.string.public_folder_alert_internet);
                                String alertTitle = getString(R.string.network_alert_title);

                                // A missing login outranks a missing network: if both fail, the
                                // login message is shown.
                                if ((!GECServer.get().isUserLoggedIn())){
                                    alertMsg = getString(R.string.warning_no_logged);
                                    alertTitle = getString(R.string.gec_account_label);
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(alertMsg).setTitle(alertTitle);
                                builder.setPositiveButton(R.string.ok, null);

                                AlertDialog dialog = builder.create();
                                dialog.show();
                                // The switch is reset here, and refreshUI below then sets it from
                                // the manager's sync state.
                                mSyncFolder_sw.setChecked(false);
                            }

                            refreshUI();

                        } else {
                            // Turning sync off only clears the sync flag; visibility is left as it
                            // was.
                            GECAccountFolderManager.get().setUserForSync(mPFUserName, isChecked);
                            refreshUI();
                        }
                    } else {
                        mSyncFolder_sw.setChecked(!isChecked);
                    }
                }
                // Runs on every change, including programmatic ones, so the adapter must exist
                // before the first refreshUI call; rows depend on sync state for their delete
                // icon.
                mExternalFilesAdapter.notifyDataSetChanged();
            }
        });

        mImportFiles_ll = (LinearLayout) v.findViewById(R.id.ll_externalfile_import);
        mImportFiles_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImportFromGECAccount();
            }
        });

        mImportFiles_tv = (TextView) v.findViewById(R.id.tv_externalfile_import);
        mLastUpdateDate_tv = (TextView) v.findViewById(R.id.tv_externalfile_dateUpdate);

        mAutoUPdate_ll = (LinearLayout) v.findViewById(R.id.ll_pfautoupdate);
        mUpdatePF_th = (TabHost) v.findViewById(R.id.th_pfupdateoption);
        // setup() is required before adding tabs to a TabHost found with findViewById.
        mUpdatePF_th.setup();
        // Tab tags are the stored preference values, so the tag read back in onTabChanged is
        // written straight to "pf_update".
        TabHost.TabSpec spec = mUpdatePF_th.newTabSpec("Never");
        spec.setContent(R.id.ll_pf_updadte_never);
        spec.setIndicator(getString(R.string.never));
        mUpdatePF_th.addTab(spec);

        spec = mUpdatePF_th.newTabSpec("WiFi");
        spec.setContent(R.id.ll_pf_update_WiFi);
        spec.setIndicator(getString(R.string.wifi));
        mUpdatePF_th.addTab(spec);

        spec = mUpdatePF_th.newTabSpec("Always");
        spec.setContent(R.id.ll_pf_update_always);
        spec.setIndicator(getString(R.string.always));
        mUpdatePF_th.addTab(spec);

        // Any stored value other than "Never" or "WiFi" selects the third tab; for example
        // "Always" gives index 2, and so would an unknown string.
        String updModePrefs = mPrefs.getString("pf_update", "Never");
        if (updModePrefs.equals("Never")){
            mUpdatePF_th.setCurrentTab(0);
        } else {
            if (updModePrefs.equals("WiFi")){
                mUpdatePF_th.setCurrentTab(1);
            } else {
                mUpdatePF_th.setCurrentTab(2);
            }
        }

        // Compacts each tab indicator to one line of small, mixed-case text.
        for(int i=0; i<mUpdatePF_th.getTabWidget().getChildCount(); i++) {
            mUpdatePF_th.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            TextView text = mUpdatePF_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            text.setTextSize(12);
            text.setAllCaps(false);
            text.setMaxLines(1);
        }

        // Attached after the initial setCurrentTab, so restoring the saved mode does not rewrite
        // the preference or call setUpdateMode.
        mUpdatePF_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mPrefs.edit().putString("pf_update",mUpdatePF_th.getCurrentTabTag()).apply();
                GECAccountFolderManager.get().setUpdateMode(mUpdatePF_th.getCurrentTabTag());
                refreshUI();
            }
        });

        mDeleteAllFiles_bt = (Button) v.findViewById(R.id.bt_externalfile_deleteall);
        mDeleteAllFiles_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAllExternalFiles();
            }
        });

        mUpdateAllFiles_bt = (Button) v.findViewById(R.id.bt_externalfile_updateall);
        // Sets the active color now; refreshUI may switch it to gray when nothing needs updating.
        mUpdateAllFiles_bt.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));
        mUpdateAllFiles_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateAllExternalFiles();
            }
        });

        mUpdateAll_pb = (ProgressBar) v.findViewById(R.id.pb_ef_updateall);

        mEnableVisibility_sw = (Switch) v.findViewById(R.id.sw_externalfile_enable);
        mEnableVisibility_sw.setThumbDrawable(getActivity().getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mEnableVisibility_sw.setTrackDrawable(getActivity().getResources().getDrawable(R.drawable.myswitch_track, null));

        mEnableVisibility_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user taps change visibility; refreshUI also calls setChecked on this
                // switch.
                if (buttonView.isPressed()){
                    GECAccountFolderManager.get().setUserEnabled(mPFUserName, isChecked);
                }
            }
        });

        mNoFiles_tv = (TextView) v.findViewById(R.id.tv_externalfile_nofiles);

        mExternalFiles_rv = (RecyclerView) v.findViewById(R.id.rv_externalfile_list);
        mExternalFiles_lm = new LinearLayoutManager(getActivity());
        mExternalFiles_rv.setLayoutManager(mExternalFiles_lm);

        // An empty list is set first and then replaced by the database rows in initExternalFiles.
        mExternalFiles = new ArrayList<>();
        // The manager is fetched with the activity here, before refreshUI, which uses the
        // no-argument get().
        GECAccountFolderManager.get(getActivity());
        initExternalFiles();
        // Created before refreshUI because refreshUI's setChecked on the sync switch reaches a
        // listener that calls notifyDataSetChanged on it.
        mExternalFilesAdapter = new ExternalFilesAdapter(mExternalFiles);
        mExternalFiles_rv.setAdapter(mExternalFilesAdapter);

        refreshUI();

        LoaderManager lm = LoaderManager.getInstance(this);
        Loader loader = lm.getLoader(CHECKFILE_LOADER_TASK);

        // A loader left from an earlier view is restarted, so the check runs again with this
        // view's file list and new callbacks; otherwise it is created.
        if(loader == null){
            lm.initLoader(CHECKFILE_LOADER_TASK, null, new CheckFilesLoaderCallbacks());
        } else {
            lm.restartLoader(CHECKFILE_LOADER_TASK, null, new CheckFilesLoaderCallbacks());
        }
        return v;
    }

    /**
     * Derives control states from the manager's busy flag and per-user sync, enabled and
     * last-update values, plus the row count and mAtListOneToUpdate. It must run on the UI thread
     * and needs mAppContext set in onCreate.
     */
    private void refreshUI(){
        DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Busy swaps the Update All button for its spinner.
        if (GECAccountFolderManager.get().isBusy()) {
            mUpdateAll_pb.setVisibility(View.VISIBLE);
            mUpdateAllFiles_bt.setVisibility(View.INVISIBLE);
        } else {
            mUpdateAll_pb.setVisibility(View.GONE);
            mUpdateAllFiles_bt.setVisibility(View.VISIBLE);
        }
        // Calls the sync listener with isPressed false, which only refreshes the rows.
        mSyncFolder_sw.setChecked(GECAccountFolderManager.get().isUserInSync(mPFUserName));

        // Three cases follow: rows present and idle shows the list and last-update time; busy
        // shows the list with a downloading label and disabled controls; otherwise the empty
        // message shows and delete hides.
        if ((mExternalFiles.size() > 0)&&(!GECAccountFolderManager.get().isBusy())){
            // userLastUpdate's result is formatted as a short date and time in the device locale.
            String dt = dtf.format(GECAccountFolderManager.get().userLastUpdate(mPFUserName));
            mNoFiles_tv.setVisibility(View.GONE);
            mExternalFiles_rv.setVisibility(View.VISIBLE);
            mLastUpdateDate_tv.setText(dt);
            mEnableVisibility_sw.setEnabled(true);
            mEnableVisibility_sw.setAlpha(1f);
            mDeleteAllFiles_bt.setVisibility(View.VISIBLE);
            mDeleteAllFiles_bt.setEnabled(true);
            mDeleteAllFiles_bt.setAlpha(1f);
        } else {
            if (GECAccountFolderManager.get().isBusy()){
                mNoFiles_tv.setVisibility(View.GONE);
                mExternalFiles_rv.setVisibility(View.VISIBLE);
                mLastUpdateDate_tv.setText(getString(R.string.downloading) + " ... ");
                mEnableVisibility_sw.setEnabled(false);
                mEnableVisibility_sw.setAlpha(.5f);
                mDeleteAllFiles_bt.setVisibility(View.VISIBLE);
                mDeleteAllFiles_bt.setEnabled(false);
                mDeleteAllFiles_bt.setAlpha(.5f);
            } else {
                mNoFiles_tv.setVisibility(View.VISIBLE);
                mExternalFiles_rv.setVisibility(View.GONE);
                mLastUpdateDate_tv.setText("- - -");
                mEnableVisibility_sw.setEnabled(false);
                mEnableVisibility_sw.setAlpha(.5f);
                mDeleteAllFiles_bt.setVisibility(View.INVISIBLE);
            }

        }

        // A folder in sync cannot be bulk-deleted, whichever case applied above.
        if (GECAccountFolderManager.get().isUserInSync(mPFUserName)){
            mDeleteAllFiles_bt.setEnabled(false);
            mDeleteAllFiles_bt.setAlpha(.5f);
        }

        // The switch reads on only when the user is enabled and the switch was left enabled above,
        // so it reads off whenever there are no rows or the manager is busy.
        mEnableVisibility_sw.setChecked(GECAccountFolderManager.get().isUserEnabled(mPFUserName)&&(mEnableVisibility_sw.isEnabled()));

        // Import is blocked while syncing or busy.
        if ((GECAccountFolderManager.get().isUserInSync(mPFUserName))||(GECAccountFolderManager.get().isBusy())){
            mImportFiles_ll.setEnabled(false);
            mImportFiles_tv.setAlpha(0.5f);
        } else {
            mImportFiles_ll.setEnabled(true);
            mImportFiles_tv.setAlpha(1f);
        }

        // Update All is active only after the loader has reported a change and while nothing is
        // running.
        if ((mAtListOneToUpdate)&&(!GECAccountFolderManager.get().isBusy())){
            mUpdateAllFiles_bt.setTextColor(mAppContext.getResources().getColor(mColorButtonsResID,null));
            mUpdateAllFiles_bt.setEnabled(true);
            mUpdateAllFiles_bt.setAlpha(1f);
        } else {
            mUpdateAllFiles_bt.setTextColor(mAppContext.getResources().getColor(R.color.dark_gray_transparent2,null));
            mUpdateAllFiles_bt.setEnabled(false);
            mUpdateAllFiles_bt.setAlpha(.5f);
        }

        // Every tab is reset to the selector background and active text color, then the current
        // tab's label is made white.
        for (int i=0 ; i< mUpdatePF_th.getTabWidget().getChildCount(); i++){
            View bg = mUpdatePF_th.getTabWidget().getChildAt(i);
            bg.setBackground(mAppContext.getDrawable(R.drawable.tab_bg_selector));
            TextView text = (TextView) mUpdatePF_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            text.setTextColor(mAppContext.getResources().getColor(mColorButtonsResID,null));
        }

        mUpdatePF_th.getTabWidget().getChildAt(mUpdatePF_th.getCurrentTab()).setBackground(mAppContext.getDrawable(R.drawable.tab_bg_selector));
        TextView text = (TextView) mUpdatePF_th.getTabWidget().getChildAt(mUpdatePF_th.getCurrentTab()).findViewById(android.R.id.title);
        text.setTextColor(Color.WHITE);

        // Keep polling while the folder manager is busy
        if (GECAccountFolderManager.get().isBusy()) {
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // The guard stops a poll that fires after the fragment is detached from
                    // touching its views.
                    if ((getContext() != null) && (getActivity() != null)) refreshUI();
                }
            };
            // Each call made while busy schedules one more call two seconds later, so the chain
            // ends at the first refresh that finds the manager idle.
            mUIHandler.postDelayed(myRunnable, 2000);
        }
    }

    /**
     * Offline, only a warning is shown; online, the login fragment is added with the folder name
     * and login URL, and back returns here through the "LoginOrImport" back-stack entry.
     */
    private void startImportFromGECAccount() {
        if (!NetworkStatusReceiver.isNetworkAvailable()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_account_no_internet).setTitle(R.string.network_alert_title);
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Bundle b = new Bundle();
            b.putString("WebAddress", MobileAppConstants.LOGINURLFULL);
            b.putString("UserFolderName", mPFUserName);
            Fragment f = new GCAccountLoginFragment();
            f.setArguments(b);
            // add keeps this fragment in the container underneath instead of replacing it.
            fm.beginTransaction().add(R.id.fragmentContainer, f).addToBackStack("LoginOrImport").commit();
        }
    }

    /**
     * Asks for confirmation; only the positive button is set, and it deletes every listed file's
     * data by path, then reloads the list from the database.
     */
    private void deleteAllExternalFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.pf_delete_all_files).setTitle(R.string.attenzione);
        builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is automatically dismissed when a dialog button is clicked.
                for (ExternalUserDataFile euf : mExternalFiles) {
                    GECAccountFolderManager.get().deleteExtFileAndUserData(euf.getPath());
                }
                // Reloading is needed because deletion goes through the manager and does not touch
                // mExternalFiles.
                initExternalFiles();
                mExternalFilesAdapter.notifyDataSetChanged();
                refreshUI();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Runs as soon as the dialog is shown, before any choice is made.
        refreshUI();
    }

    /**
     * Does nothing when the manager is busy or there is no network. With sync on, the manager
     * refreshes the whole folder for the user; otherwise the listed files are checked and then
     * updated. Both paths run on the executor and restore the button ten seconds after the manager
     * call returns.
     */
    private void updateAllExternalFiles() {

        if (!GECAccountFolderManager.get().isBusy()){
            if (NetworkStatusReceiver.isNetworkAvailable()){
                // The sync switch's checked state, set from the manager in refreshUI, selects the
                // path.
                if (mSyncFolder_sw.isChecked()) {
                    mUploadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {

                            Runnable yourRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mUpdateRunning = true;
                                    mUpdateAll_pb.setVisibility(View.VISIBLE);
                                    mUpdateAllFiles_bt.setVisibility(View.INVISIBLE);
                                }
                            };
                            // Views may only change on the UI thread, so the spinner is shown
                            // through the handler rather than from this worker.
                            mUIHandler.postDelayed(yourRunnable, 0);

                            // Blocks this worker until the manager returns; later queued tasks
                            // wait behind it.
                            GECAccountFolderManager.get(getActivity()).updateFolderForUser(mPFUserName, false);

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mUpdateAll_pb.setVisibility(View.GONE);
                                    mUpdateAllFiles_bt.setVisibility(View.VISIBLE);
                                    mExternalFilesAdapter.notifyDataSetChanged();
                                    if ((getContext() != null) && (getActivity() != null)) refreshUI();
                                    mUpdateRunning = false;
                                }
                            };
                            // The delay counts from the return of the manager call, so the spinner
                            // stays ten seconds past it.
                            mUIHandler.postDelayed(myRunnable, 10000);
                        }
                    });

                } else {
                    mUploadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {

                            Runnable yourRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mUpdateRunning = true;
                                    mUpdateAll_pb.setVisibility(View.VISIBLE);
                                    mUpdateAllFiles_bt.setVisibility(View.INVISIBLE);
                                }
                            };
                            mUIHandler.postDelayed(yourRunnable, 0);

                            Boolean userChanged;

                            // The check runs before updateFiles on the same list, with true as its
                            // second argument, where the loader passes false.
                            userChanged = GECAccountFolderManager.get(getActivity()).checkListOfExternalFiles(mExternalFiles, true, mPFUserName);
                            GECAccountFolderManager.get(getActivity()).updateFiles(mExternalFiles);

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mUpdateAll_pb.setVisibility(View.GONE);
                                    mUpdateAllFiles_bt.setVisibility(View.VISIBLE);
                                    mExternalFilesAdapter.notifyDataSetChanged();
                                    if ((getActivity() != null) && (getContext() != null)) refreshUI();
                                    mUpdateRunning = false;
                                    if (userChanged){
                                        // Unix time in seconds by integer division; for example
                                        // 5,432,109 ms gives 5,432.
                                        long unixTime = (new Date().getTime())/1000;
                                        // Stored only when the check reported a change, and only
                                        // once the delayed runnable runs.
                                        GECAccountFolderManager.get(getActivity()).setLastUpdateTimeForUser(mPFUserName, unixTime);
                                    }
                                }
                            };
                            mUIHandler.postDelayed(myRunnable, 10000);
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the list field with a fresh query result for this folder rather than filling the
     * existing list.
     */
    private void initExternalFiles(){
        mExternalFiles = UserDatabaseHelper.get(getActivity()).findExternalUserDataFileByUser(mPFUserName);
    }

    private class CheckFilesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {
        @NonNull
        @Override
        public Loader<Boolean> onCreateLoader(int i, @Nullable Bundle bundle) {
            // The loader keeps the list object that is current at creation time.
            return new CheckFilesLoader(getContext(), mExternalFiles, mPFUserName);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean userChanged) {
            // A false result leaves mAtListOneToUpdate untouched, so the flag is never cleared
            // here.
            if (userChanged){
                mAtListOneToUpdate = userChanged;
                // Rows are re-read from the database before rebinding.
                initExternalFiles();
                mExternalFilesAdapter.notifyDataSetChanged();
                refreshUI();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Boolean> loader) {
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; its inputs are passed in
     * explicitly.
     */
    private static class CheckFilesLoader extends DataLoader<Boolean> {
        ArrayList<ExternalUserDataFile> thefilesTocheck;
        String theUser;
        public CheckFilesLoader(Context context, ArrayList<ExternalUserDataFile> filesTocheck, String User) {
            super(context);
            thefilesTocheck = filesTocheck;
            theUser = User;
        }

        @Override
        public Boolean loadInBackground() {
            // Calls the manager with false as the second argument; the returned flag is the result
            // delivered to onLoadFinished.
            return(GECAccountFolderManager.get().checkListOfExternalFiles(thefilesTocheck, false, theUser));
        }
    }

    /**
     * Removes this fragment, then either finishes the activity or pops the back stack; both
     * callers here pass false.
     */
    private void closeMyFragment(boolean finishActivity) {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (finishActivity) {
            getActivity().finish();
        } else getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Handles the two local import events registered in onCreate; they are delivered on the main
     * thread, so views are changed directly.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action){

                case "Gec_Event_ExternalFileImportStarted":
                    mUpdateRunning = true;
                    mUpdateAll_pb.setVisibility(View.VISIBLE);
                    mUpdateAllFiles_bt.setVisibility(View.INVISIBLE);
                    break;

                case "Gec_Event_ExternalFileImportEnded":
                    mUpdateAll_pb.setVisibility(View.GONE);
                    mUpdateAllFiles_bt.setVisibility(View.VISIBLE);
                    // Imported rows are re-read before rebinding.
                    initExternalFiles();
                    mExternalFilesAdapter.notifyDataSetChanged();
                    mUpdateRunning = false;
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if ((getActivity() != null) && (getContext() != null)) refreshUI();
                        }
                    };
                    // refreshUI is deferred by 500 ms and skipped if the fragment has been
                    // detached by then.
                    mUIHandler.postDelayed(myRunnable, 500);

                    break;
            }
        }
    };

    /**
     * Public hook for the hosting activity; closes the fragment without finishing the activity.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver only while attached, then shuts the executor down: tasks
        // already queued still run, and later execute calls are rejected.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
        mUploadExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Stores the list it was given, but binding and item count read the fragment's mExternalFiles
     * field, so a reload by initExternalFiles shows after notifyDataSetChanged.
     */
    private class ExternalFilesAdapter extends RecyclerView.Adapter {
        ArrayList<ExternalUserDataFile> externalFilesList;
        /**
         * Short date and time format in the device locale, shared by all rows.
         */
        DateFormat dtformat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        public ExternalFilesAdapter(ArrayList<ExternalUserDataFile> externalFiles) {
            externalFilesList = externalFiles;
        }

        /**
         * Only wraps the row view; its children are looked up on each bind.
         */
        public class ConnectionViewHolder extends RecyclerView.ViewHolder {
            public View externalFileView;

            public ConnectionViewHolder(View v) {
                super(v);
                externalFileView = v;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // attachToRoot is false because RecyclerView adds the row itself.
            View connectionView = inflater.inflate(R.layout.cell_externalfile_item, parent, false);

            RecyclerView.ViewHolder holder = new ConnectionViewHolder(connectionView);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A null row leaves the recycled view showing whatever it held before.
            ExternalUserDataFile currFile = mExternalFiles.get(position);
            if (currFile != null) {
                TextView description1 = (TextView) holder.itemView.findViewById(R.id.tv_ef_description1);
                TextView description2 = (TextView) holder.itemView.findViewById(R.id.tv_ef_description2);
                Button update_bt = (Button) holder.itemView.findViewById(R.id.bt_ef_update);
                ProgressBar update_pb = (ProgressBar) holder.itemView.findViewById(R.id.pb_ef_update);
                ImageView deleteIcon =  (ImageView) holder.itemView.findViewById(R.id.iv_ef_delete);

                // Listeners are set on every bind and capture this row's file and views, so a
                // recycled view acts on its current file.
                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GECAccountFolderManager.get().deleteExtFileAndUserData(currFile.getPath());
                        initExternalFiles();
                        mExternalFilesAdapter.notifyDataSetChanged();
                        refreshUI();
                    }
                });


                // Files flagged for update get the active color and an enabled button; others are
                // grayed out and disabled.
                if (currFile.isToUpdate()){
                    update_bt.setTextColor(getActivity().getResources().getColor(mColorButtonsResID,null));
                    update_bt.setAlpha(1f);
                    update_bt.setEnabled(true);
                } else {
                    update_bt.setTextColor(getActivity().getResources().getColor(R.color.dark_gray_transparent2,null));
                    update_bt.setAlpha(.5f);
                    update_bt.setEnabled(false);
                }

                update_bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while any tracked update or import is running.
                        if (!mUpdateRunning) {
                            ArrayList<ExternalUserDataFile> filetoprocess = new ArrayList<>();
                            filetoprocess.add(currFile);
                            mUploadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {

                                    // Uses runOnUiThread instead of the handler, so the fragment
                                    // must still be attached to an activity when the task starts.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mUpdateRunning = true;
                                            mExternalFiles_rv.setEnabled(false);
                                            update_pb.setVisibility(View.VISIBLE);
                                            update_bt.setVisibility(View.INVISIBLE);
                                        }
                                    });

                                    GECAccountFolderManager.get(getActivity()).updateFiles(filetoprocess);

                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            mExternalFiles_rv.setEnabled(true);
                                            update_pb.setVisibility(View.GONE);
                                            update_bt.setVisibility(View.VISIBLE);
                                            mExternalFilesAdapter.notifyDataSetChanged();
                                            mUpdateRunning = false;
                                        }
                                    };
                                    // Row controls come back ten seconds after updateFiles
                                    // returns, and the rebind redraws the update state.
                                    mUIHandler.postDelayed(myRunnable, 10000);
                                }
                            });
                        }
                    }
                });

                // Recycled views keep earlier state, so the spinner, delete icon and update button
                // start hidden on each bind; only the delete icon is shown again below.
                update_pb.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);
                update_bt.setVisibility(View.GONE);
                description1.setText(currFile.getFileName());
                description2.setText("Last Update: " + dtformat.format(currFile.getDate()));

                // Rows can be deleted one by one only when the folder is not in sync, matching the
                // bulk delete rule.
                if (!GECAccountFolderManager.get().isUserInSync(mPFUserName)) deleteIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the fragment field, not externalFilesList.
            return mExternalFiles.size();
        }
    }
}
