package com.ixvimex.livesharing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.DataLoader;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.PictureUtility;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class LiveSharingSettingsFragment extends Fragment {

    /**
     * Bundle key read in onCreate; its value is compared against MODEBYActivity and MODESHAREFILE
     * to choose how the screen behaves and how it closes.
     */
    public static final String EXTRA_CALLER = "ls_settings_caller";

    private static final String TAG = "LiveSharingSettingsF";
    /**
     * Loader id used by both initLoader and restartLoader in startSearch, so at most one server
     * search loader exists for this fragment at a time.
     */
    private static final int SEARCH_LOADER_TASK = 1;
    /**
     * Caller value that makes the back button close through the main-menu-closed broadcast instead
     * of popping the back stack; it is compared case-sensitively there, unlike MODESHAREFILE.
     */
    private static final String MODEBYActivity="MapFragment";
    /**
     * Caller value for file sharing: the list opens on Chats, every friend tap starts a chat that
     * carries mFileSharePath, the row info button is hidden and the page scrolls to just below the
     * own-account row.
     */
    private static final String MODESHAREFILE="ShareFile";

    private SharedPreferences mPrefs;
    /**
     * Fragment arguments, or the host activity's intent extras when the fragment has none; may
     * still be null when neither exists.
     */
    private Bundle mArgsLS;
    /**
     * Caller mode taken from EXTRA_CALLER; null when the bundle or the key is absent, so every
     * comparison checks for null first.
     */
    private String mCaller;
    /**
     * Path handed to FriendsManager.startChat with each chat started from this screen; null unless
     * the bundle carries it.
     */
    private String mFileSharePath;

    // UI components
    private ScrollView mScrollView_sv;
    private ImageButton mBackButton;
    private ImageButton mHelp_ib;
    private TextView mEnableHlp_tv;
    private Switch mEnableSharing_sw;
    private Switch mSendBackground_sw;
    private TextView mSendBackground_tv;
    private TextView mShowOnMap_tv;
    private TabHost mShowOnMap_th;
    private TextView mMapSymbol_tv;
    private ImageView mMasterIcon_iv;
    private LinearLayout mMapSymbolOption_ll;
    private LinearLayout mMapSymbolOptionHlp_ll;
    private TabHost mMapSymbol_th;
    private TextView mCommunity_tv;
    private LinearLayout mCommunity_ll;
    private LinearLayout mMyself_ll;
    private ImageView mMyselfImage_iv;
    private TextView mMyselfName_tv;
    private LinearLayout mLiveSharing_ll;
    private LinearLayout mSearch_ll;
    private EditText mSearchText_et;
    private ImageButton mClearSearch_ib;

    private LinearLayout mSearchOption_ll;
    private LinearLayout mSearchFiltersList_ll;

    private TabHost mListOption_th;
    private ImageButton mMyselfInfo_ib;
    private Button mSearchFilters_bt;
    private LinearLayout mSearchFilters_ll;
    private TextView mMessage_tv;

    private RecyclerView mDataList_rv;
    private RecyclerView.LayoutManager mDataList_lm;
    private RecyclerView.Adapter mDataListAdapter;
    private LinearLayout mDataList_ll;
    private Button mNbChats_bt;
    private LinearLayout mMessage_ll;
    private LinearLayout mSearchingProgress_ll;

    private RecyclerView mSearchFilters_rv;
    private RecyclerView.LayoutManager mSearchFilters_lm;
    private RecyclerView.Adapter mSearchFiltersAdapter;


    /**
     * Backing list of the friend RecyclerView. DataListAdapter reads this field on every bind, so
     * initDataList and startSearch refill it in place, while onLoadFinished points the field at
     * the loader's list instead.
     */
    private ArrayList<Friend> mDataList=new ArrayList<>();
    /**
     * One Interest per interest code, sorted by description; SearchFiltersAdapter binds directly
     * to this list.
     */
    private ArrayList<Interest> mInterestsFiltersList=new ArrayList<>();
    /**
     * Interest codes the user switched on in the filter list. Created in onCreateView only when
     * still null, so it survives a recreated view for as long as this fragment instance lives; a
     * non-empty set colours the filter button red and lets a server search start with fewer than
     * three characters.
     */
    private HashSet<Integer> mSeletctedInterestsFilters;
    /**
     * Whether the filter panel is open; refreshUI rebuilds the button label and panel visibility
     * from this flag rather than from the panel's current state.
     */
    private boolean mSearchFiltersAreOpen=false;
    /**
     * Colour resource ids looked up by name in onCreate; getIdentifier yields 0 when no colour has
     * that name in the package.
     */
    private int mColorButtonsResID;
    private int mColorTextResID;

    private ProgressBar mSearching_pb;

    /**
     * Main-thread handler used only to post mScrollRunnable from onResume.
     */
    private Handler mScrollHaldler = new Handler();
    /**
     * Scrolls the page so the friend area is in view: in share-file mode down to the bottom edge
     * of the own-account row, otherwise to the top of the community header.
     */
    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCaller !=null && mCaller.equalsIgnoreCase(MODESHAREFILE)) {
                mScrollView_sv.smoothScrollTo(0, mMyself_ll.getBottom());
            } else {
                mScrollView_sv.smoothScrollTo(0, mCommunity_ll.getTop());
            }
        }
    };

    // ================================= inizializzazione ============================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Opens the private preferences file that holds the saved search text and list mode,
        // resolves both colour ids by name, then reads the caller mode and the file path from
        // whichever bundle is available.
        super.onCreate(savedInstanceState);

        mPrefs = this.getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Activity.MODE_PRIVATE);
        mColorButtonsResID=getActivity().getResources().getIdentifier("blu_scritte_coordinate","color",getActivity().getPackageName());
        mColorTextResID=getActivity().getResources().getIdentifier("text_color","color",getActivity().getPackageName());

        mArgsLS = this.getArguments();
        // Fallback to the host activity's intent extras, so the caller mode is still found when
        // the fragment was attached without arguments.
        if (mArgsLS==null) {
            Intent activities=this.getActivity().getIntent();
            mArgsLS=activities.getExtras();
        }
        if (mArgsLS!=null) {
            mCaller=mArgsLS.getString(EXTRA_CALLER);
            mFileSharePath=mArgsLS.getString("com.ixvimex.userdatalist.filetosharepath");
        }
        Log.d(TAG,"End On Create");
    }

    /**
     * Inflates the layout and registers the same receiver for four local actions; the single
     * unregisterReceiver call in onDestroy removes it for all of them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.settings_livesharing, container, false);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,new IntentFilter("Gec_Event_LSStatusChanged"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,new IntentFilter("Gec_Event_LSInfoChanged"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,new IntentFilter("Gec_Event_LSOverlayChanged"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,new IntentFilter("Gec_Event_ImportFile_Starting"));
        // Must exist before onViewCreated, because refreshUI, startSearch and the filter list call
        // into this set during setup.
        if (mSeletctedInterestsFilters==null) mSeletctedInterestsFilters=new HashSet<>();
        return v;
    }

    /**
     * Looks up every widget, loads each control's state from FriendsManager or the preferences,
     * attaches listeners, builds both adapters and ends with a single refreshUI. Several listeners
     * are attached only after the initial value is set, so restoring saved state does not fire
     * them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ============================== assegnazioni iniziali ==========================================

        mLiveSharing_ll = view.findViewById(R.id.ll_livesharing);
        // One-shot layout pass: once the community row has a width, the chat-count badge's end
        // margin becomes a quarter of that width minus 4 dp; for example, if dp2px turns 4 dp into
        // 8 px, a width of 800 px gives 200 - 8 = 192 px. The listener removes itself at the end,
        // so later layouts leave the margin unchanged.
        ViewTreeObserver vTR=mLiveSharing_ll.getViewTreeObserver();
        if (vTR.isAlive()) {
            vTR.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d("GlobalLayout Listener","Community layout size: "+mCommunity_ll.getWidth());
                    Log.d("GlobalLayout Listener","Search option layout size: "+mSearchOption_ll.getWidth());
                    int marginRight=mCommunity_ll.getWidth()/4- PictureUtility.dp2px(getActivity(),4);
                    PictureUtility.dp2px(getActivity(),50);
                    mNbChats_bt.requestLayout();
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mNbChats_bt.getLayoutParams();
                    params.setMarginEnd(marginRight);
                    params.topMargin=0;
                    mNbChats_bt.setLayoutParams(params);
                    mLiveSharing_ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        mBackButton = view.findViewById(R.id.ib_ls_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MapFragment in exact case or ShareFile in any case closes with the
                // main-menu-closed broadcast; any other caller, including none, removes this
                // fragment and pops the back stack.
                if (mCaller!=null && (mCaller.equals(MODEBYActivity) || mCaller.equalsIgnoreCase(MODESHAREFILE)) ) {
                    closeMyFragment(true);
                } else {
                    closeMyFragment(false);
                }
            }
        });

        mHelp_ib=view.findViewById(R.id.ib_lssettings_help);
        mHelp_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyDialog();
            }
        });

        mScrollView_sv = view.findViewById(R.id.sv_ls_scroll);
        mCommunity_ll=view.findViewById(R.id.ll_ls_communityline);
        // =========================================== pulsante di attivazione del live sharing ====================================
        mEnableSharing_sw = view.findViewById(R.id.sw_ls_enable);
        mEnableSharing_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        mEnableSharing_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        mEnableSharing_sw.setChecked(FriendsManager.get().getIsActive());
        // isPressed() separates user taps from setChecked calls made by code, such as the revert
        // just below and the cancel buttons of the privacy dialogs, so those never reach
        // FriendsManager or start another enable task.
        mEnableSharing_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        // Turning on does not set the active flag here; EnableLiveSharingTask and
                        // the dialogs it opens decide, and the switch stays checked while they
                        // run.
                        if (GECServer.get().isUserLoggedIn()) {
                            new EnableLiveSharingTask().execute();
                        } else {
                            showNotLoggedDialog();
                            mEnableSharing_sw.setChecked(false);
                        }
                    } else {
                        // Turning off takes effect at once, without any dialog, and greys out
                        // every control that depends on sharing.
                        FriendsManager.get().setIsActive(isChecked);
                        disableUIWidgets();
                    }
                    // Runs right after the tap, before an asynchronous enable has finished; later
                    // changes arrive through the status broadcast or the enableUIWidgets calls in
                    // the dialog buttons.
                    refreshUI();
                }
            }
        });

        mEnableHlp_tv=view.findViewById(R.id.tv_ls_enablesharinghlp);
        // In the Terra app type the help text is shown with "Aqua" replaced by "Terra"; in any
        // other type the layout's own text stays.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            String strTerra=getString(R.string.ls_enable_hlp);
            strTerra=strTerra.replace("Aqua","Terra");
            mEnableHlp_tv.setText(strTerra);
        }
        // =========================================== pulsante di send in background ====================================
        mSendBackground_tv=view.findViewById(R.id.tv_ls_sendinbg);
        mSendBackground_sw=view.findViewById(R.id.sw_ls_sendinbg);
        mSendBackground_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb,null));
        mSendBackground_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track,null));
        mSendBackground_sw.setChecked(FriendsManager.get().getIsSendPosBackgroundActive());
        // Unlike the enable switch, every change here, including one made by code, is written
        // straight to FriendsManager.
        mSendBackground_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FriendsManager.get().setIsSendPosBackgroundActive(isChecked);
            }
        });

        // ================================================= show on map ===============================================
        mShowOnMap_tv=view.findViewById(R.id.tv_ls_showonmap);

        // Tabs None, Favorites and All map to Friend.FriendType by position: the current tab comes
        // from getDrawingStatus().ordinal() and the listener writes values()[tab] back, so the
        // enum's first three constants must stay in this order.
        mShowOnMap_th=view.findViewById(R.id.th_ls_showoptions);
        mShowOnMap_th.setup();
        TabHost.TabSpec mOptionSpechNone=mShowOnMap_th.newTabSpec("None");
        mOptionSpechNone.setContent(R.id.ll_ls_none);
        mOptionSpechNone.setIndicator(getString(R.string.re_none));
        mShowOnMap_th.addTab(mOptionSpechNone);

        TabHost.TabSpec mOptionSpechFav=mShowOnMap_th.newTabSpec("Favorites");
        mOptionSpechFav.setContent(R.id.ll_ls_favorites);
        mOptionSpechFav.setIndicator(getString(R.string.ls_favorites));
        mShowOnMap_th.addTab(mOptionSpechFav);

        TabHost.TabSpec mOptionSpechAll=mShowOnMap_th.newTabSpec("All");
        mOptionSpechAll.setContent(R.id.ll_ls_all);
        mOptionSpechAll.setIndicator(getString(R.string.re_all));
        mShowOnMap_th.addTab(mOptionSpechAll);

        // Set before the change listener is attached, so restoring the tab neither writes the
        // status back nor calls refreshUI.
        mShowOnMap_th.setCurrentTab(FriendsManager.get().getDrawingStatus().ordinal());
        // Removes the tab padding and forces one line of 12 sp text without all caps so the labels
        // fit; the same loop is repeated for the other two tab hosts.
        for (int i=0; i<mShowOnMap_th.getTabWidget().getChildCount();i++) {
            mShowOnMap_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);

            TextView mTv=mShowOnMap_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //tabs textview object
            mTv.setTextSize(12);
            mTv.setAllCaps(false);
            mTv.setMaxLines(1);
        }
        mShowOnMap_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                FriendsManager.get().setDrawingStatus(Friend.FriendType.values()[mShowOnMap_th.getCurrentTab()]);
                refreshUI();
            }
        });
        // ================================================ map symbol ===============================
        mMapSymbolOption_ll=view.findViewById(R.id.ll_ls_mapsymboloption);
        mMapSymbolOptionHlp_ll=view.findViewById(R.id.ll_ls_mapsymboloptionhlp);

        // The Terra app type hides the map symbol option and its help row entirely.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            mMapSymbolOption_ll.setVisibility(LinearLayout.GONE);
            mMapSymbolOptionHlp_ll.setVisibility(LinearLayout.GONE);
        }

        mMasterIcon_iv=view.findViewById(R.id.iv_ls_master_icon);
        // Outside the Terra app type the icon gets a drawable found by name and opens the master
        // info screen when tapped; in the Terra app type it keeps the layout's image and has no
        // listener.
        if (!MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            int masterIconRes = getActivity().getResources().getIdentifier("advanced_tools_icon", "drawable", getActivity().getPackageName());
            mMasterIcon_iv.setImageDrawable(getResources().getDrawable(masterIconRes, null));
            mMasterIcon_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalSettingsFragment.startMasterInfo(getActivity());
                }
            });
        }

        mMapSymbol_tv=view.findViewById(R.id.tv_ls_mapsymbol);
        // Avatar, Depth, Wind and Speed map to Friend.FriendsIconType by ordinal in the same way
        // as the show-on-map tabs; whether these tabs can be used is decided in refreshUI.
        mMapSymbol_th=view.findViewById(R.id.th_ls_mapsymbol);
        mMapSymbol_th.setup();
        TabHost.TabSpec mSymbolSpechAvatar=mMapSymbol_th.newTabSpec("Avatar");
        mSymbolSpechAvatar.setContent(R.id.ll_ls_symbolavatar);
        mSymbolSpechAvatar.setIndicator(getString(+R.string.ls_avatar));
        mMapSymbol_th.addTab(mSymbolSpechAvatar);

        TabHost.TabSpec mSymbolSpechDepth=mMapSymbol_th.newTabSpec("Depth");
        mSymbolSpechDepth.setContent(R.id.ll_ls_symboldepth);
        mSymbolSpechDepth.setIndicator(getString(+R.string.ls_depth));
        mMapSymbol_th.addTab(mSymbolSpechDepth);

        TabHost.TabSpec mSymbolSpechWind=mMapSymbol_th.newTabSpec("Wind");
        mSymbolSpechWind.setContent(R.id.ll_ls_symbolwind);
        mSymbolSpechWind.setIndicator(getString(+R.string.ls_wind));
        mMapSymbol_th.addTab(mSymbolSpechWind);

        TabHost.TabSpec mSymbolSpechSpeed=mMapSymbol_th.newTabSpec("Speed");
        mSymbolSpechSpeed.setContent(R.id.ll_ls_symbolspeed);
        mSymbolSpechSpeed.setIndicator(getString(+R.string.velocita));
        mMapSymbol_th.addTab(mSymbolSpechSpeed);

        mMapSymbol_th.setCurrentTab(FriendsManager.get().getIconType().ordinal());
        for (int i=0; i<mMapSymbol_th.getTabWidget().getChildCount();i++) {
            mMapSymbol_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);

            TextView mTv=mMapSymbol_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //tabs textview object
            mTv.setTextSize(12);
            mTv.setAllCaps(false);
            mTv.setMaxLines(1);
        }
        mMapSymbol_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                FriendsManager.get().setIconType(Friend.FriendsIconType.values()[mMapSymbol_th.getCurrentTab()]);
                refreshUI();
            }
        });

        // ============================= Visualizza i propri amici ============================
        mCommunity_tv=view.findViewById(R.id.tv_ls_communityline);
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
            String strTerra = getString(R.string.ls_community);
            strTerra = strTerra.replace("Aqua", "Terra");
            mCommunity_tv.setText(strTerra);
        }

        mMyself_ll=view.findViewById(R.id.ll_ls_account);
        mMyselfImage_iv=view.findViewById(R.id.iv_ls_accounticon);
        mMyselfName_tv=view.findViewById(R.id.tv_ls_accountname);
        mMyselfInfo_ib=view.findViewById(R.id.ib_ls_accountinfo);
        // The own row reuses the friend-row actions: in Chats or share-file mode a tap on the name
        // or picture goes to startChat with the own entry, while the info button always shows
        // target info for it, because showTargetInfoByName never opens a chat with oneself.
        mMyselfImage_iv.setImageDrawable(Friend.mySelf(getContext()).menuIcon());
        mMyselfName_tv.setText(Friend.mySelf(getContext()).getNameMarker());
        mMyselfName_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPOISonMap(Friend.mySelf(getContext()));
            }
        });
        mMyselfImage_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPOISonMap(Friend.mySelf(getContext()));
            }
        });
        mMyselfInfo_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargetInfoByName(Friend.mySelf(getContext()));
            }
        });


        mSearch_ll=view.findViewById(R.id.ll_ls_search);
        mSearchText_et=view.findViewById(R.id.et_ls_searchtext);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchText_et,InputMethodManager.SHOW_IMPLICIT);
        // Restores the last search text before the watcher is attached, so restoring it does not
        // run a search.
        mSearchText_et.setText(mPrefs.getString("livesharing_friendsearhctext",""));

        mSearchText_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke stores the text and reruns startSearch; in server search mode
                // that restarts the loader on each change once the text or the filters allow a
                // search.
                mPrefs.edit().putString("livesharing_friendsearhctext",mSearchText_et.getText().toString()).apply();
                startSearch(mSearchText_et.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearchText_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // of Done still runs after the search.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startSearch(v.getText().toString());
                }
                return false;
            }
        });

        mClearSearch_ib=view.findViewById(R.id.ib_ls_clearsearch);
        mClearSearch_ib.getDrawable().setColorFilter(getResources().getColor(R.color.background_help), PorterDuff.Mode.SRC_ATOP);
        mClearSearch_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which stores an empty string and calls
                // startSearch with it before refreshUI rebuilds the list.
                mSearchText_et.setText("");
                refreshUI();
            }
        });


        // =============================== list option =============================================
        mListOption_th=view.findViewById(R.id.th_ls_listoption);
        mListOption_th.setup();
        // Tab positions 0 to 3 carry the tags Favorites, Active, Chats and GECAccount, and the tag
        // is what the preference stores. Position 3 is the server search tab, which is why the
        // receiver refreshes only when the current tab is below 3.
        TabHost.TabSpec mListSpechFav=mListOption_th.newTabSpec("Favorites");
        mListSpechFav.setContent(R.id.ll_ls_listfavorites);
        mListSpechFav.setIndicator(getString(R.string.ls_favorites));
        mListOption_th.addTab(mListSpechFav);

        TabHost.TabSpec mListSpechActVis=mListOption_th.newTabSpec("Active");
        mListSpechActVis.setContent(R.id.ll_ls_listactives);
        mListSpechActVis.setIndicator(getString(R.string.ls_active));
        mListOption_th.addTab(mListSpechActVis);

        TabHost.TabSpec mListSpechChats=mListOption_th.newTabSpec("Chats");
        mListSpechChats.setContent(R.id.ll_ls_chats);
        mListSpechChats.setIndicator(getString(R.string.ls_chats));
        mListOption_th.addTab(mListSpechChats);

        TabHost.TabSpec mListSpechGEC=mListOption_th.newTabSpec("GECAccount");
        mListSpechGEC.setContent(R.id.ll_ls_listgec);
        mListSpechGEC.setIndicator(getString(R.string.search));
        mListOption_th.addTab(mListSpechGEC);

        // Share-file mode always opens on Chats, and any stored value other than the first three
        // tags opens position 3. Because the listener is attached later, this initial choice is
        // not written to the preference.
        String activeTab=mPrefs.getString("livesharing_listoption","Favorites");
        if (mCaller!=null && mCaller.equalsIgnoreCase(MODESHAREFILE)) activeTab="Chats";
        if (activeTab.equals("Favorites")) {
            mListOption_th.setCurrentTab(0);
        } else if (activeTab.equals("Active")) {
            mListOption_th.setCurrentTab(1);
        } else if (activeTab.equals("Chats")) {
            mListOption_th.setCurrentTab(2);
        } else {
            mListOption_th.setCurrentTab(3);
        }

        for (int i=0; i<mListOption_th.getTabWidget().getChildCount();i++) {
            mListOption_th.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
            TextView mTv=mListOption_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //tabs textview object
            mTv.setTextSize(12);
            mTv.setAllCaps(false);
            mTv.setMaxLines(1);
        }
        mListOption_th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Stores the tag before refreshing, because refreshUI and startSearch read the
                // list mode from the preference rather than from the tab host.
                mPrefs.edit().putString("livesharing_listoption",mListOption_th.getCurrentTabTag()).apply();
                refreshUI();
                // Switching to the server search tab runs the search again for the text in the box.
                if (mListOption_th.getCurrentTabTag().equalsIgnoreCase("GECAccount")) startSearch(mSearchText_et.getText().toString());
            }
        });

        // ============================= search option ========================================
        mSearchOption_ll=view.findViewById(R.id.ll_ls_listgec);
        mNbChats_bt=view.findViewById(R.id.bt_ls_nbmessages);

        mSearchFilters_bt=view.findViewById(R.id.bt_ls_searchfilter);

        mSearchFilters_bt=view.findViewById(R.id.bt_ls_searchfilter);
        // Toggles the filter panel. Closing it restores the label, turns the text red while any
        // filter is selected and reruns the search, so filter changes take effect then or at the
        // next keystroke; opening it shows the Done label.
        mSearchFilters_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchFiltersList_ll.getVisibility()==LinearLayout.VISIBLE) {
                    mSearchFiltersList_ll.setVisibility(LinearLayout.GONE);
                    mSearchFiltersAreOpen=false;
                    mSearchFilters_bt.setText(R.string.searchFilters);
                    if (mSeletctedInterestsFilters.size()>0) {
                        mSearchFilters_bt.setTextColor(getResources().getColor(R.color.red,null));
                    } else {
                        mSearchFilters_bt.setTextColor(getResources().getColor(mColorButtonsResID,null));
                    }
                    startSearch(mSearchText_et.getText().toString());
                } else {
                    mSearchFiltersList_ll.setVisibility(LinearLayout.VISIBLE);
                    mSearchFiltersAreOpen=true;
                    mSearchFilters_bt.setText(R.string.done);
                    mSearchFilters_bt.setTextColor(getResources().getColor(mColorButtonsResID,null));
                }
            }
        });

        mSearchFilters_ll=view.findViewById(R.id.ll_ls_searchfilter);
        mSearchFiltersList_ll=view.findViewById(R.id.ll_ls_searchfilterlist);
        mSearchFilters_rv=view.findViewById(R.id.rv_ls_searchfilterslist);
        mSearchFilters_lm= new LinearLayoutManager(getActivity());
        mSearchFilters_rv.setLayoutManager(mSearchFilters_lm);
                // --------------------- cella interesse -----------------------------------------------------
        initInterestsFiltersDataList();
        mSearchFiltersAdapter=new SearchFiltersAdapter(mInterestsFiltersList);
        mSearchFilters_rv.setAdapter(mSearchFiltersAdapter);

        // ================================ lista utenti ======================================
        mSearchingProgress_ll=view.findViewById(R.id.ll_progresssearching);

        mMessage_ll=view.findViewById(R.id.ll_noobject_msg);
        mMessage_tv=view.findViewById(R.id.tv_noobject_msg);

        mDataList_ll=view.findViewById(R.id.ll_ls_friendslist);
        mDataList_rv=view.findViewById(R.id.rv_ls_friends);
        mDataList_lm= new LinearLayoutManager(getActivity());
        mDataList_rv.setLayoutManager(mDataList_lm);
        // --------------------- cella amico -----------------------------------------------------
        initDataList();
        mDataListAdapter=new DataListAdapter(mDataList);
        mDataList_rv.setAdapter(mDataListAdapter);

        // Applies the enabled or disabled look that matches the stored sharing flag before the
        // first refresh.
        if (FriendsManager.get().getIsActive()) {
            enableUIWidgets();
        } else {
            disableUIWidgets();
        }
        refreshUI();
    }

    @Override
    public void onResume() {
        // While this screen is visible FriendsManager is asked to update all friends; onPause sets
        // the update status back to the drawing status. The scroll runs one second later and only
        // when the enable switch is on.
        super.onResume();

        FriendsManager.get().setUpdateStatus(Friend.FriendType.FriendsAll);
        Log.d("onResume","COmmunity layout size: "+mCommunity_ll.getWidth());

        if (mEnableSharing_sw.isChecked()) mScrollHaldler.postDelayed(mScrollRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume by limiting updates to whatever set of friends the show-on-map tabs
        // chose.
        FriendsManager.get().setUpdateStatus(FriendsManager.get().getDrawingStatus());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 0 comes only from showPrivacy(true), the privacy page opened from the
        // read-privacy dialogs; on return the approve dialog opens whatever the result code.
        // Independently, any result whose FriendIsCentered extra is true finishes the host
        // activity.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            showApprovePrivacyDialog();
        }
        if (data !=null) {
            boolean mFriendIsCentered = data.getBooleanExtra("com.ixvimex.livesharing.FriendIsCentered",false);
            if (mFriendIsCentered) {
                this.getActivity().finish();
            }
        }
    }

    // ================================ event update ==================================================
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Info and overlay changes refresh only the local list tabs, so server search results on
        // tab 3 are kept; a status change re-applies the enabled or disabled look before
        // refreshing; an import starting closes this screen toward the map.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "Gec_Event_LSInfoChanged":
                    if (mListOption_th.getCurrentTab() < 3) refreshUI();
                    break;

                case "Gec_Event_LSStatusChanged":
                    if (FriendsManager.get().getIsActive()) {
                        enableUIWidgets();
                    } else {
                        disableUIWidgets();
                    }
                    refreshUI();
                    break;

                case "Gec_Event_LSOverlayChanged":
                    if (mListOption_th.getCurrentTab() < 3) refreshUI();
                    break;

                case "Gec_Event_ImportFile_Starting":
                    closeMyFragment(true);
                    break;
            }
        }
    };


    /**
     * Brings the whole screen in line with FriendsManager and the stored list mode. For each of
     * the three tab hosts it resets every tab to the button colour and paints the current title
     * white; it then gates the symbol tabs, sets panel visibility for the mode, updates the unread
     * badge and own row, and rebuilds the list except in server search mode.
     */
    private void refreshUI() {
        for (int i=0; i<mShowOnMap_th.getTabWidget().getChildCount();i++) {
            mShowOnMap_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
            TextView mTv=(TextView) mShowOnMap_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //tabs textview object
            mTv.setTextColor(getResources().getColor(mColorButtonsResID,null));
        }
        mShowOnMap_th.getTabWidget().getChildAt(mShowOnMap_th.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
        TextView mTv=(TextView) mShowOnMap_th.getTabWidget().getChildAt(mShowOnMap_th.getCurrentTab()).findViewById(android.R.id.title); //tabs textview object
        mTv.setTextColor(Color.WHITE);

        for (int i=0; i<mMapSymbol_th.getTabWidget().getChildCount();i++) {
            mMapSymbol_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
            TextView mTvSymb=(TextView) mMapSymbol_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //tabs textview object
            mTvSymb.setTextColor(getResources().getColor(mColorButtonsResID,null));
        }
        mMapSymbol_th.getTabWidget().getChildAt(mMapSymbol_th.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
        TextView mTvSymb=(TextView) mMapSymbol_th.getTabWidget().getChildAt(mMapSymbol_th.getCurrentTab()).findViewById(android.R.id.title); //tabs textview object
        mTvSymb.setTextColor(Color.WHITE);

        for (int i=0; i<mListOption_th.getTabWidget().getChildCount();i++) {
            mListOption_th.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
            TextView mTvOption=(TextView) mListOption_th.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //tabs textview object
            mTvOption.setTextColor(getResources().getColor(mColorButtonsResID,null));
        }
        mListOption_th.getTabWidget().getChildAt(mListOption_th.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
        TextView mTvOption=(TextView) mListOption_th.getTabWidget().getChildAt(mListOption_th.getCurrentTab()).findViewById(android.R.id.title); //tabs textview object
        mTvOption.setTextColor(Color.WHITE);


        // map symbol options need a master or expert purchase, friends drawn on map and live sharing active
        if ((GECServer.get().isMasterPurchased() || GECServer.get().isExpertPurchased()) &&
                FriendsManager.get().getDrawingStatus() != Friend.FriendType.FriendsNone &&
                FriendsManager.get().getIsActive()) {
            enableSymbolWidgets();
        } else {
            disableSymbolWidgets();
        }

        // Favorites hides the search box and filters; Active and Chats show the search box without
        // filters; server search shows both and leaves list and message visibility to startSearch
        // and the loader callbacks.
        if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Favorites")) {
            mSearch_ll.setVisibility(LinearLayout.GONE);
            mDataList_rv.setVisibility(RecyclerView.VISIBLE);
            mMessage_ll.setVisibility(LinearLayout.GONE);

            mSearchFilters_ll.setVisibility(LinearLayout.GONE);
            mSearchFiltersList_ll.setVisibility(LinearLayout.GONE);
        } else if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Active")) {
            mSearch_ll.setVisibility(LinearLayout.VISIBLE);
            mDataList_rv.setVisibility(RecyclerView.VISIBLE);
            mMessage_ll.setVisibility(LinearLayout.GONE);

            mSearchFilters_ll.setVisibility(LinearLayout.GONE);
            mSearchFiltersList_ll.setVisibility(LinearLayout.GONE);
        } else if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Chats")) {
            mSearch_ll.setVisibility(LinearLayout.VISIBLE);
            mDataList_rv.setVisibility(RecyclerView.VISIBLE);
            mMessage_ll.setVisibility(LinearLayout.GONE);

            mSearchFilters_ll.setVisibility(LinearLayout.GONE);
            mSearchFiltersList_ll.setVisibility(LinearLayout.GONE);
        } else {
            mSearch_ll.setVisibility(LinearLayout.VISIBLE);

            mSearchFilters_ll.setVisibility(LinearLayout.VISIBLE);
            // Restoring from the flag keeps an open filter panel open, with its Done label, across
            // any refresh.
            if (mSearchFiltersAreOpen) {
                mSearchFilters_bt.setText(R.string.done);
                mSearchFilters_bt.setTextColor(getResources().getColor(mColorButtonsResID,null));
                mSearchFiltersList_ll.setVisibility(LinearLayout.VISIBLE);
            } else {
                mSearchFiltersList_ll.setVisibility(LinearLayout.GONE);
                mSearchFilters_bt.setText(R.string.searchFilters);
                if (mSeletctedInterestsFilters.size()>0) {
                    mSearchFilters_bt.setTextColor(getResources().getColor(R.color.red,null));
                } else {
                    mSearchFilters_bt.setTextColor(getResources().getColor(mColorButtonsResID,null));
                }
            }
        }

        // Badge shows how many friends have pending messages, for example "3" for three such
        // friends; at 0 it becomes INVISIBLE rather than GONE.
        int totChat=FriendsManager.get().totFriendsWithPendingMessages();
        if (totChat>0) {
            mNbChats_bt.setVisibility(Button.VISIBLE);
            mNbChats_bt.setText(String.valueOf(totChat));
        } else {
            mNbChats_bt.setVisibility(Button.INVISIBLE);
        }

        // With sharing off the own picture and info button are hidden, while the name keeps its
        // last text.
        if (FriendsManager.get().getIsActive()) {
            mMyselfInfo_ib.setVisibility(ImageButton.VISIBLE);
            mMyselfImage_iv.setVisibility(ImageView.VISIBLE);
            mMyselfImage_iv.setImageDrawable(Friend.mySelf(getContext()).menuIcon());
            mMyselfName_tv.setText(Friend.mySelf(getContext()).getNameMarker());
        } else {
            mMyselfInfo_ib.setVisibility(ImageButton.INVISIBLE);
            mMyselfImage_iv.setVisibility(ImageView.INVISIBLE);
        }
        // Server search keeps the loader's results; every other mode rebuilds the list from
        // FriendsManager and notifies the adapter.
        if (!mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("GECAccount")) {
            initDataList();
            mDataListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restores full opacity and the normal text colour on the controls that depend on sharing. The
     * enable switch itself is never changed here or in disableUIWidgets, so it stays usable in
     * both states.
     */
    private void enableUIWidgets() {
        mHelp_ib.setEnabled(true);
        mHelp_ib.setAlpha(1.0f);
        mShowOnMap_tv.setTextColor(this.getResources().getColor(mColorTextResID));
        mShowOnMap_th.setEnabled(true);
        mShowOnMap_th.setAlpha(1.0f);
        mMapSymbol_tv.setTextColor(this.getResources().getColor(mColorTextResID));
        mMapSymbol_th.setEnabled(true);
        mMapSymbol_th.setAlpha(1.0f);
        mMasterIcon_iv.setAlpha(1.0f);
        mSendBackground_tv.setTextColor(this.getResources().getColor(mColorTextResID));
        mSendBackground_sw.setEnabled(true);
        mSendBackground_sw.setAlpha(1.0f);
        mCommunity_tv.setTextColor(this.getResources().getColor(mColorTextResID));
        mMyself_ll.setAlpha(1.0f);
        mListOption_th.setEnabled(true);
        mListOption_th.setAlpha(1.0f);
        mClearSearch_ib.setEnabled(true);
        mClearSearch_ib.setAlpha(1.0f);
        mMessage_tv.setTextColor(this.getResources().getColor(mColorTextResID));
    }

    /**
     * Dims the same controls: the help button to 0.2 alpha, the others to 0.5, and grey text on
     * the labels. The search field and friend list keep their look.
     */
    private void disableUIWidgets() {
        mHelp_ib.setEnabled(false);
        mHelp_ib.setAlpha(0.2f);
        mShowOnMap_tv.setTextColor(Color.GRAY);
        mShowOnMap_th.setEnabled(false);
        mShowOnMap_th.setAlpha(0.5f);
        mMapSymbol_tv.setTextColor(Color.GRAY);
        mMapSymbol_th.setEnabled(false);
        mMapSymbol_th.setAlpha(0.5f);
        mMasterIcon_iv.setAlpha(0.5f);
        mSendBackground_tv.setTextColor(Color.GRAY);
        mSendBackground_sw.setEnabled(false);
        mSendBackground_sw.setAlpha(0.5f);
        mCommunity_tv.setTextColor(Color.GRAY);
        mMyself_ll.setAlpha(0.5f);
        mListOption_th.setEnabled(false);
        mListOption_th.setAlpha(0.5f);
        mClearSearch_ib.setEnabled(false);
        mClearSearch_ib.setAlpha(0.5f);
        mMessage_tv.setTextColor(Color.GRAY);


    }

    /**
     * Dims only the symbol group; refreshUI calls it when no qualifying purchase exists, friends
     * are not drawn, or sharing is off.
     */
    private void disableSymbolWidgets() {
        mMapSymbol_tv.setTextColor(Color.GRAY);
        mMapSymbol_th.setEnabled(false);
        mMapSymbol_th.setAlpha(0.5f);
        mMasterIcon_iv.setAlpha(0.5f);
    }

    private void enableSymbolWidgets() {
        mMapSymbol_tv.setTextColor(this.getResources().getColor(mColorTextResID));
        mMapSymbol_th.setEnabled(true);
        mMapSymbol_th.setAlpha(1.0f);
        mMasterIcon_iv.setAlpha(1.0f);
    }

    //================================ gestione dei dialogs =======================================
    private void closeMyFragment(boolean gotoMapFragment) {
        // Removes this fragment first, then either broadcasts that the main menu closed so the map
        // screen can take over, or pops the back stack.
        FragmentManager fm= this.getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        if (gotoMapFragment) {
            sendMainMenuClosedAction();
        } else {
            this.getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void sendMainMenuClosedAction() {
        Intent intent = new Intent("Gec_Event_Mainmenuclosed");
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Asks FriendsManager whether the server reports sharing as already active, away from the main
     * thread, and then chooses the next dialog on the main thread.
     */
    private class EnableLiveSharingTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isActive=false;
            try {
                synchronized (this) {
                    isActive=FriendsManager.get().isServerActive();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isActive;
        }

        @Override
        protected void onPostExecute(Boolean active) {
            // Traced: server true gives the already-active warning; server false with privacy
            // never approved gives showReadPrivacyDialog, whose only ways out are reading the page
            // or cancelling; server false with approval gives showPrivacyDialog, where either
            // button activates.
            if (active) {
                showAlreadyActiveDialog();
            } else {
                if (!FriendsManager.get().isPrivacyApproved()) {
                    showReadPrivacyDialog();
                } else {
                    showPrivacyDialog();
                }
            }
        }
    }

    private void showNotLoggedDialog() {
        // Shown when the switch is turned on without a logged-in server account; the caller
        // reverts the switch, so the single button only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getActivity().getResources().getString(R.string.ls_noaccount_wrn))
                .setTitle(getActivity().getResources().getString(R.string.gec_account_label))
                .setIcon(R.drawable.icon);

        alert.setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        Log.i("Live sharing", "user want to go ahead");
                    }
                });

        alert.setCancelable(false);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void showAlreadyActiveDialog() {
        // onPostExecute can arrive after the screen has gone, hence the guard. "Enable" moves on
        // to the read-privacy dialog; cancel unchecks the switch, which FriendsManager never saw
        // turned on.
        if (getActivity()==null || getActivity().isFinishing()) return;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getActivity().getResources().getString(R.string.live_sharing_alreadyactive))
                .setTitle(getActivity().getResources().getString(R.string.attenzione))
                .setIcon(R.drawable.icon);

        alert.setPositiveButton(R.string.ls_enable,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        Log.i("Live sharing", "user want to read privacy");
                        showReadPrivacyDialog();
                    }
                });

        alert.setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        Log.i("Live sharing", "user want to go ahead");
                        mEnableSharing_sw.setChecked(false);
                    }
                });

        alert.setCancelable(false);

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void showApprovePrivacyDialog() {
        // Follows the return from the privacy page. Reading again reopens the page with a result
        // request, which leads back here; cancel unchecks the switch; the neutral button records
        // approval and turns sharing on. The dialog cannot be dismissed without a choice.
        if (getActivity()!=null && !getActivity().isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            String strMsg;
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                strMsg=getActivity().getResources().getString(R.string.live_sharing_privacywarning_terra) + "\n" + getActivity().getResources().getString(R.string.ls_readprivacy_mustapprove);
            } else {
                strMsg=getActivity().getResources().getString(R.string.live_sharing_privacywarning) + "\n" + getActivity().getResources().getString(R.string.ls_readprivacy_mustapprove);
            }
            alert.setMessage(strMsg)
                    .setTitle(getActivity().getResources().getString(R.string.live_sharing_label))
                    .setIcon(R.drawable.icon);

            alert.setPositiveButton(R.string.ls_readprivacy_short,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            showPrivacy(true);
                            Log.i("Live sharing", "user want to read privacy");
                        }
                    });

            alert.setNegativeButton(R.string.cancel_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            Log.i("Live sharing", "user want to go ahead");
                            mEnableSharing_sw.setChecked(false);
                        }
                    });

            alert.setNeutralButton(R.string.ls_doapproveprivacy,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            Log.i("Live sharing", "user want to go ahead");
                            FriendsManager.get().setIsPrivacyApproved(true);
                            FriendsManager.get().setIsActive(true);
                            enableUIWidgets();
                        }
                    });

            alert.setCancelable(false);

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    private void showReadPrivacyDialog() {
        // Path for privacy not yet approved: the user must open the page, which leads to
        // showApprovePrivacyDialog on return, or cancel and have the switch unchecked. The message
        // matches the approve dialog, but there is no approve button here.
        if (getActivity()!=null && !getActivity().isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            String strMsg;
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                strMsg=getActivity().getResources().getString(R.string.live_sharing_privacywarning_terra) + "\n" + getActivity().getResources().getString(R.string.ls_readprivacy_mustapprove);
            } else {
                strMsg=getActivity().getResources().getString(R.string.live_sharing_privacywarning) + "\n" + getActivity().getResources().getString(R.string.ls_readprivacy_mustapprove);
            }
            alert.setMessage(strMsg)
                    .setTitle(getActivity().getResources().getString(R.string.live_sharing_label))
                    .setIcon(R.drawable.icon);

            alert.setPositiveButton(R.string.ls_readprivacy,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            showPrivacy(true);
                            Log.i("Live sharing", "user want to read privacy");
                        }
                    });

            alert.setNegativeButton(R.string.cancel_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            Log.i("Live sharing", "user want to go ahead");
                            mEnableSharing_sw.setChecked(false);
                        }
                    });

            alert.setCancelable(false);

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    private void showPrivacyDialog() {
        // Both buttons record approval and turn sharing on; the read button also opens the page
        // without waiting for a result. The help button opens this dialog too, and it is enabled
        // only while sharing is on.
        if (getActivity()!=null && !getActivity().isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            String strMsg;
            if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                strMsg=getActivity().getResources().getString(R.string.live_sharing_privacywarning_terra);
            } else {
                strMsg=getActivity().getResources().getString(R.string.live_sharing_privacywarning);
            }
            alert.setMessage(strMsg)
                    .setTitle(getActivity().getResources().getString(R.string.live_sharing_label))
                    .setIcon(R.drawable.icon);

            alert.setPositiveButton(R.string.ls_readprivacy,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            showPrivacy(false);

                            FriendsManager.get().setIsActive(true);
                            FriendsManager.get().setIsPrivacyApproved(true);
                            enableUIWidgets();
                            Log.i("Live sharing", "user want to read privacy");
                        }
                    });

            alert.setNegativeButton(R.string.ls_approveprivacy,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            Log.i("Live sharing", "user want to go ahead");
                            FriendsManager.get().setIsActive(true);
                            FriendsManager.get().setIsPrivacyApproved(true);
                            enableUIWidgets();
                        }
                    });

            alert.setCancelable(false);

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }


    /**
     * The link is the string resource named "app_privacy_path", a path on the app's server, as in
     * GlobalSettingsFragment.pushPrivacy. With waitingForResult,
     * request code 0 sends the return to onActivityResult and so to the approve dialog.
     */
    private void showPrivacy(boolean waitingForResult) {

            // The link is MobileAppConstants.SERVER followed by the resolved path. getIdentifier
            // returns 0 when no string has that name, and getString then throws.
            int resID = getResources().getIdentifier("app_privacy_path", "string", getActivity().getPackageName());

            String strLink=getResources().getString(resID);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MobileAppConstants.SERVER + strLink));
            if (!waitingForResult ) startActivity(intent);
            else startActivityForResult(intent,0);

    }

    // =====================================================================================
    private void initDataList() {
        // Rebuilds mDataList in place for the stored mode; with sharing off, or in server search
        // mode, the list stays empty after the clear. Active searches by name when text is present
        // and otherwise lists every friend, while Chats always passes the text, possibly empty, to
        // getFriendsWithMessagesByName.
        mDataList.clear();

        if (FriendsManager.get().getIsActive()) {
            ArrayList<Friend> friends=null;

            //caso favoriti
            if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Favorites")) {
                friends = FriendsManager.get().getAllFavoriteFriends(false);
                //caso online
            } else if (mPrefs.getString("livesharing_listoption", "Favorites").equalsIgnoreCase("Active")) {
                String searchText = mSearchText_et.getText().toString();
                if (searchText!=null && !searchText.equalsIgnoreCase("")) {
                    friends = FriendsManager.get().getFriendsByName(searchText,Friend.FriendType.FriendsAll,true);
                } else {
                    friends = FriendsManager.get().getAllFriends(true);
                }

                //caso messaggi
            } else if (mPrefs.getString("livesharing_listoption", "Favorites").equalsIgnoreCase("Chats")) {
                String searchText = mSearchText_et.getText().toString();
                friends = FriendsManager.get().getFriendsWithMessagesByName(searchText);
            }

            // A null or empty result adds nothing; lists with more than one entry are then sorted
            // by orderDataList.
            if (friends != null && friends.size() > 0) {
                for (Friend frd : friends) {
                    mDataList.add(frd);
                }
            }

            if (mDataList.size()>1) orderDataList();
        }
    }

    private void showTargetInfoByName(Friend item) {
        // In Chats mode the info button opens a chat, except on one's own entry, which shows
        // target info as in every other mode.
        if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Chats") && !item.isMySelf()) {
            startChat(item);
        } else {
            FriendsManager.get().showTargetInfo(item,true);
        }
    }

    public void showPOISonMap(Friend item) {
        // Chats mode or a share-file caller turns the tap into a chat that carries the file path.
        // Otherwise only a friend with valid coordinates triggers two broadcasts, map-centred
        // first and then the point-of-interest search with a fixed type code, the getMmsi() value
        // and the user name; invalid coordinates do nothing.
        if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Chats") ||
                (mCaller != null && mCaller.equalsIgnoreCase(MODESHAREFILE))) {
            startChat(item);
            return;
        }

        if (myGeometryMath.areValidCoordinates(item.getLatitude(), item.getLongitude())) {
            sendActionMapCentered();

            Intent POIsearchIntent = new Intent("Gec_Event_POISSearch");
            POIsearchIntent.putExtra("Gec_Message_PoisType", 69);
            POIsearchIntent.putExtra("Gec_Message_PoisID", item.getMmsi());
            POIsearchIntent.putExtra("Gec_Message_PoisName",item.getUserName());

            LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(POIsearchIntent);
        }
    }

    public void sendActionMapCentered() {
        Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
    }

    private void startChat(Friend item) {
        // mFileSharePath stays null outside share-file mode.
        FriendsManager.get().startChat(item,true,mFileSharePath);
    }

    private void orderDataList() {
        // Active and Favorites sort by distance and server results by name, both using Friend's
        // own comparators; Chats keep the order FriendsManager returned.
        if ( mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Active") ||
                mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Favorites") ) {
            Collections.sort(mDataList, new Friend.DistanceComparator());
        } else {
            if ( mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("GECAccount")) {
                Collections.sort(mDataList, new Friend.NameComparator());
            } else {
                return;
            }
        }
    }

    //--------------------------------- ORDINAMENti ----------------------------------------------
    private class DistanceComparator implements Comparator<Friend> {
        /**
         * Ascending by getDistanceFromGPS: a friend at 120 comes before one at 450. Equal
         * distances give 0, and because Collections.sort is stable they keep their relative order.
         */
        @Override
        public int compare(Friend lhs, Friend rhs) {
            if (lhs.getDistanceFromGPS()<rhs.getDistanceFromGPS()) {
                return -1;
            } else if (lhs.getDistanceFromGPS()>rhs.getDistanceFromGPS()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private class NameComparator implements Comparator<Friend> {
        @Override
        public int compare(Friend lhs, Friend rhs) {
            // Case-insensitive name order: "anna" and "Anna" compare equal, and "Bob" sorts after
            // both.
            return lhs.getNameMarker().compareToIgnoreCase(rhs.getNameMarker());
        }
    }

    // ============================= interests =======================================================================
    public class Interest {
        /**
         * One filter row: display text, interest code and whether its switch is on; the row's
         * switch listener updates selected in place.
         */
        String description;
        Integer interest;
        Boolean selected;
    }

    private void initInterestsFiltersDataList() {
        // Codes run from 1 through FRIENDSTOTALINTERESTS inclusive, with descriptions from the own
        // Friend object. Sorting by description means a row's position no longer equals its code
        // minus one: with codes 1, 2 and 3 described "Sail", "Dive" and "Fish", the rows read
        // Dive, Fish, Sail with codes 2, 3 and 1, so bindings use the stored code.
        mInterestsFiltersList.clear();

        for (int interestCode=1;interestCode<=MobileAppConstants.FRIENDSTOTALINTERESTS;interestCode++) {
            Interest curInterest= new Interest();
            curInterest.description=Friend.mySelf(getContext()).getInterestDescription(interestCode);
            curInterest.interest=interestCode;
            curInterest.selected=mSeletctedInterestsFilters.contains(interestCode);
            mInterestsFiltersList.add(curInterest);
        }
        Collections.sort(mInterestsFiltersList,new Comparator<Interest>() {
            @Override
            public int compare(final Interest object1, final Interest object2) {
                return object1.description.compareToIgnoreCase(object2.description);
            }
        });
    }

    private class SearchFiltersAdapter extends RecyclerView.Adapter<LiveSharingSettingsFragment.SearchFiltersAdapter.MyViewHolder> {

        public SearchFiltersAdapter(ArrayList<Interest> interests) {
            // Assigns the argument to the shared field; onViewCreated passes that same list, so
            // the adapter and initInterestsFiltersDataList work on one object.
            mInterestsFiltersList=interests;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // mi preparo a gestire un pannello grafico da inserire per la visualizzazione del singolo elemento.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return new MyViewHolder(inflater.inflate(R.layout.cella_data_interest, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // riempie i dati grafici con i dati conseguenti al caso di utilizzo
            final Interest curInterest=mInterestsFiltersList.get(position);
            // Fills a recycled row with the description, the icon for the stored interest code and
            // the switch state.
            LinearLayout mMainLayout=holder.itemView.findViewById(R.id.tr_wp_elem);

            TextView mDescription_tv=holder.itemView.findViewById(R.id.tv_description);
            mDescription_tv.setText(curInterest.description);

            ImageButton mIcon_ib=holder.itemView.findViewById(R.id.ib_icon);
            mIcon_ib.setImageDrawable(getResources().getDrawable(Friend.mySelf(getActivity()).getInterestImage(curInterest.interest),null));

            Switch interestActive_sw=holder.itemView.findViewById(R.id.sw_isactive);
            interestActive_sw.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb_night,null));
            interestActive_sw.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track_night,null));
            // Cleared before setChecked because a recycled row still holds the previous interest's
            // listener, which would otherwise record this row's state under that other interest.
            interestActive_sw.setOnCheckedChangeListener(null);
            interestActive_sw.setChecked(curInterest.selected);
            interestActive_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    curInterest.selected=isChecked;
                    // Updates the selection set only; the server search reruns when the panel is
                    // closed or the text changes.
                    interestFilterChange(buttonView,isChecked,curInterest);

                }
            });

        }

        @Override
        public int getItemCount() {
            // specifica il numero di elementi da gestire o visualizzare.
            return mInterestsFiltersList.size();
        }


        public class MyViewHolder extends RecyclerView.ViewHolder {
            // trova la maniera per legare il layout (i widget della cella individuale) al Recycler View.
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Adds or removes the code; a HashSet keeps one entry when the same code is added twice, and
     * removing an absent code changes nothing.
     */
    private void interestFilterChange(CompoundButton buttonView,boolean isChecked,Interest curInterest) {
        if (isChecked) {
            if (mSeletctedInterestsFilters==null) mSeletctedInterestsFilters=new HashSet<>();
            mSeletctedInterestsFilters.add(curInterest.interest);
        } else {
            mSeletctedInterestsFilters.remove(curInterest.interest);
        }
    }


    // =================== ricerca online ===================================================
    private class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<Friend>> {
        /**
         * Connects the LoaderManager to the friend list; a new instance is passed each time
         * startSearch starts or restarts the loader.
         */
        @Override
        public Loader<ArrayList<Friend>> onCreateLoader(int id, Bundle args) {
            // The loader receives the current text and a snapshot of the filter set, not the live
            // set itself.
            return new SearchLoader(getContext(),mSearchText_et.getText().toString(),new HashSet<>(mSeletctedInterestsFilters));
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<Friend>> loader, ArrayList<Friend> items) {
            // Always hides the spinner first. A null or empty result shows the no-result message;
            // otherwise the field now points at the loader's list, so later calls to initDataList
            // or startSearch clear and refill that list.
            mSearchingProgress_ll.setVisibility(ProgressBar.GONE);

            if (items==null || items.isEmpty()) {
                mDataList_rv.setVisibility(RecyclerView.GONE);
                mMessage_ll.setVisibility(LinearLayout.VISIBLE);
                mMessage_tv.setText(R.string.no_object_search);
            } else {
                mDataList_rv.setVisibility(RecyclerView.VISIBLE);
                mMessage_ll.setVisibility(LinearLayout.GONE);
                mDataList = items;
                mDataListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<Friend>> loader) {
        }
    }

    private void startSearch(String pName) {
        // Active and Chats filter locally and at once, an empty text falling back to initDataList;
        // Favorites does nothing here.
        ArrayList<Friend> items=new ArrayList<>();

        if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Active")) {
            if (pName==null || pName.equalsIgnoreCase("")) {
                initDataList();
                mDataListAdapter.notifyDataSetChanged();
            } else {
                items = FriendsManager.get().getFriendsByName(pName,Friend.FriendType.FriendsAll, true);
                mDataList.clear();
                mDataList.addAll(items);
                mDataListAdapter.notifyDataSetChanged();
            }
        } else if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Chats")) {
            if (pName==null || pName.equalsIgnoreCase("")) {
                initDataList();
                mDataListAdapter.notifyDataSetChanged();
            } else {
                items = FriendsManager.get().getFriendsWithMessagesByName(pName);
                mDataList.clear();
                mDataList.addAll(items);
                mDataListAdapter.notifyDataSetChanged();
            }
        } else if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("GECAccount")) {
            // Server search needs at least three characters or one selected filter: "ab" with no
            // filters shows the three-character hint, while "ab" with one filter starts a search.
            // The length test also covers the empty text.
            if ((pName==null || pName.equalsIgnoreCase("")|| pName.length()<3) && mSeletctedInterestsFilters.size()==0) {
                mDataList_rv.setVisibility(RecyclerView.GONE);
                mMessage_ll.setVisibility(LinearLayout.VISIBLE);
                mMessage_tv.setText(R.string.insert_three_character2);
            } else {
                // The spinner shows and the list hides until onLoadFinished swaps them back.
                mSearchingProgress_ll.setVisibility(ProgressBar.VISIBLE);
                mDataList_rv.setVisibility(RecyclerView.GONE);
                mMessage_ll.setVisibility(LinearLayout.GONE);
                LoaderManager lm = LoaderManager.getInstance(this);
                Loader<ArrayList<Friend>> loader = lm.getLoader(SEARCH_LOADER_TASK);
                // initLoader creates the loader the first time; later searches use restartLoader,
                // which drops the current loader so the new text and filters are the ones
                // searched.
                if (loader == null) {
                    LoaderManager.LoaderCallbacks<ArrayList<Friend>> callbacks = new SearchLoaderCallbacks();
                    lm.initLoader(SEARCH_LOADER_TASK, null, callbacks);
                } else {
                    LoaderManager.LoaderCallbacks<ArrayList<Friend>> callbacks = new SearchLoaderCallbacks();
                    lm.restartLoader(SEARCH_LOADER_TASK, null, callbacks);
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps only the search text and the
     * filter snapshot from onCreateLoader and passes both to searchFriendsFromServer in
     * loadInBackground.
     */
    private static class SearchLoader extends DataLoader<ArrayList<Friend>> {
        String theSearchText;
        private HashSet<Integer> seletctedInterestsFilters;

        public SearchLoader(@NonNull Context context,String Text,HashSet<Integer> seletctedInterestsFilters) {
            super(context);
            this.theSearchText=Text;
            this.seletctedInterestsFilters=seletctedInterestsFilters;
        }

        @Override
        public ArrayList<Friend> loadInBackground() {
            return FriendsManager.get().searchFriendsFromServer(theSearchText,seletctedInterestsFilters);
        }
    }

    //=============================== lista amici ====================================================
    private class DataListAdapter extends RecyclerView.Adapter<LiveSharingSettingsFragment.DataListAdapter.MyViewHolder> {

        public DataListAdapter(ArrayList<Friend> friends) {
            // Assigns the argument to the shared field; onViewCreated passes mDataList itself, so
            // the adapter and the fragment share one list reference.
            mDataList=friends;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // mi preparo a gestire un pannello grafico da inserire per la visualizzazione del singolo elemento.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return new MyViewHolder(inflater.inflate(R.layout.cella_data_friend, parent, false));
        }

        /**
         * Each bind reads the stored list mode, so a mode change followed by notifyDataSetChanged
         * redraws every row in the new style.
         */
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder friendHolder, @SuppressLint("RecyclerView") int position) {
            // riempie i dati grafici con i dati conseguenti al caso di utilizzo
            final Friend curFriend=mDataList.get(position);
            TableRow mMainLayout=friendHolder.itemView.findViewById(R.id.tr_wp_elem);

            TextView name_tv=friendHolder.itemView.findViewById(R.id.textViewUserDataName);
            name_tv.setText(curFriend.getNameMarker());

            TextView description_tv=friendHolder.itemView.findViewById(R.id.textViewUserDataDescription);
            if (mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Chats")) {
                String message="";
                // Chats rows show the first unread message, or the last message when all are read;
                // the last-message branch needs a non-empty message list.
                int pendingMessageIndex=curFriend.firstMessageNotReadIndex();
                if (pendingMessageIndex!=-1) {
                    FriendMessage friendMessage=curFriend.getMessages().get(pendingMessageIndex);
                    message=friendMessage.getDescription();
                } else {
                    FriendMessage friendMessage=curFriend.getMessages().get(curFriend.getMessages().size()-1);
                    message=friendMessage.getDescription();
                }
                description_tv.setText(message);
            } else {
                // Other modes show the distance string and the description marker joined by " | ".
                String txtDescription = Utility.distanceString(curFriend.getDistanceFromGPS(), false) + " | " + curFriend.getDescriptionMarker();
                description_tv.setText(txtDescription);
            }
            Button pendingmsg_bt=friendHolder.itemView.findViewById(R.id.pendingmsg_lsfriendelem);
            int notReadMessages=curFriend.notReadMessages();
            // The unread count appears only in Chats mode; other modes hide the badge even for
            // friends with unread messages.
            if (notReadMessages>0 && mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Chats")) {
                pendingmsg_bt.setVisibility(Button.VISIBLE);
                pendingmsg_bt.setText(String.valueOf(notReadMessages));
            } else {
                pendingmsg_bt.setVisibility(Button.INVISIBLE);
            }


            LinearLayout mInfoLayout = friendHolder.itemView.findViewById(R.id.infoLayout);
            LinearLayout mLLNameDescription = friendHolder.itemView.findViewById(R.id.ll_textarea_friendcell);
            LinearLayout mSelectController = friendHolder.itemView.findViewById(R.id.selectController);

            ImageButton userIcon_ib=friendHolder.itemView.findViewById(R.id.ib_user_icon);
            ImageButton mIsFriend_ib=friendHolder.itemView.findViewById(R.id.ib_isfriend_icon);
            ImageButton userInfo_ib=friendHolder.itemView.findViewById(R.id.imageButtonUserDataInfo);

            LinearLayout mShowControllerBis_ll=friendHolder.itemView.findViewById(R.id.showControllerBis);
            LinearLayout mShowController_ll=friendHolder.itemView.findViewById(R.id.showController);

            LinearLayout mInterestsLine_ll=friendHolder.itemView.findViewById(R.id.ll_interestsiconsline_friendcell);
            LinearLayout mInterestsIcons_ll=friendHolder.itemView.findViewById(R.id.ll_interestsicons_friendcell);

            ImageView info_iv=friendHolder.itemView.findViewById(R.id.iv_pf_targetinfo);

            // Chats mode, or a friend with neither interests nor a public folder, hides the whole
            // interests line. Otherwise the container is emptied first, because a recycled row may
            // still hold another friend's icons, and one icon is added per interest code.
            if ((!curFriend.hasInterests() && !curFriend.hasPublicFolder()) || mPrefs.getString("livesharing_listoption","Favorites").equalsIgnoreCase("Chats")) {
                mInterestsLine_ll.setVisibility(LinearLayout.GONE);
            } else {
                mInterestsIcons_ll.removeAllViews();
                mInterestsLine_ll.setVisibility(LinearLayout.VISIBLE);

                for (int interestCode : curFriend.getInterests()) {
                    ImageView imgIcon=new ImageView(getContext());
                    imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    int ml=PictureUtility.dp2px(getContext(),4);
                    imgIcon.setPadding(ml,ml,ml,ml);
                    // Layout params exist only once the view has been added, so the 30 dp square
                    // size is set after addView; each icon also gets 4 dp of padding on every
                    // side.
                    mInterestsIcons_ll.addView(imgIcon);
                    imgIcon.requestLayout();
                    int pixels = PictureUtility.dp2px(getContext(), 30);
                    imgIcon.getLayoutParams().height = pixels;
                    imgIcon.getLayoutParams().width = pixels;
                    imgIcon.setImageResource(curFriend.getInterestImage(interestCode));
                }
                if (curFriend.hasPublicFolder()) {
                    info_iv.setVisibility(ImageView.VISIBLE);
                } else {
                    info_iv.setVisibility(ImageView.GONE);
                }
            }

            // icona se l'utente è un amico.
            mIsFriend_ib.setBackgroundColor(Color.TRANSPARENT);

            // Icon priority: the own entry gets none, then highlighted, then favorite, then not
            // favorite.
            if (curFriend.isMySelf()) {
                mIsFriend_ib.setImageDrawable(null);
            } else if (curFriend.getIsHighlighted()) {
                mIsFriend_ib.setImageDrawable(getResources().getDrawable(R.drawable.highlight_yes,null));
            } else if (curFriend.getIsFavorite()) {
                mIsFriend_ib.setImageDrawable(getResources().getDrawable(R.drawable.favorite_yes,null));
            } else {
                mIsFriend_ib.setImageDrawable(getResources().getDrawable(R.drawable.favorite_no,null));
            }
            mIsFriend_ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap first clears a highlight; only a friend who is not highlighted has the
                    // favorite flag toggled. refreshUI then rebuilds the list, so in Favorites
                    // mode a friend just un-favourited drops out at once.
                    if (curFriend.getIsHighlighted()) curFriend.setIsHighlighted(false);
                    else curFriend.setIsFavorite(!curFriend.getIsFavorite(),true);
                    refreshUI();
                }
            });

            userIcon_ib.setBackgroundColor(Color.TRANSPARENT);
            // The menu icon is shown only when realIcon() is non-null; otherwise the button is
            // left blank.
            if (curFriend.realIcon()!=null) {
                userIcon_ib.setImageDrawable(curFriend.menuIcon());
            } else {
                userIcon_ib.setImageDrawable(null);
            }
            userIcon_ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPOISonMap(curFriend);
                }
            });

            mLLNameDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPOISonMap(curFriend);
                }
            });

            name_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPOISonMap(curFriend);
                }
            });

            description_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPOISonMap(curFriend);
                }
            });


            mInfoLayout.setVisibility(View.VISIBLE);
            // Share-file mode hides the info button; in Chats it shows the go icon, because
            // showTargetInfoByName opens a chat there, and the exclamation icon otherwise.
            if (mCaller != null && mCaller.equalsIgnoreCase(MODESHAREFILE)) {
                userInfo_ib.setVisibility(ImageButton.GONE);
            } else {
                if (mPrefs.getString("livesharing_listoption", "Favorites").equalsIgnoreCase("Chats")) {
                    userInfo_ib.setImageResource(R.drawable.go_icon);
                } else {
                    userInfo_ib.setImageResource(R.drawable.circle_exclamation);
                }
            }
            userInfo_ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTargetInfoByName(curFriend);
                }
            });
        }

        @Override
        public int getItemCount() {
            // specifica il numero di elementi da gestire o visualizzare.
            return mDataList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            // trova la maniera per legare il layout (i widget della cella individuale) al Recycler View.
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }



}
