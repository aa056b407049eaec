package com.ixvimex;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ExternalUserDataFile;
import com.ixvimex.data.QuickSearch;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.MapObject;
import java.util.ArrayList;
import org.json.JSONException;

/**
 * Lists the user's saved data with filters, sorting, selection and edit mode, and reacts to local
 * broadcasts and coordinate results.
 */
public class UserDataListFragment extends Fragment implements MobileAppConstants {
	private static final String TAG = "UserDataListFragment";
	public static final String EXTRA_CALLER_USERDATA = "com.ixvimex.userdatalist.caller";
	public static final String EXTRA_EDIT_CALLER = "com.ixvimex.EditFragment";
	public static final String EXTRA_FILETOSHARE_PATH = "com.ixvimex.userdatalist.filetosharepath";
	public static final String EXTRA_FILETOSHARE_NAME = "com.ixvimex.userdatalist.filetosharename";
    private RecyclerView mDataList_rv;
    private RecyclerView.LayoutManager mDataList_lm;
    private RecyclerView.Adapter mDataListAdapter;
    private Button showFilterButton;
	private TabHost tabs;
	private TabHost poisOrder;
	private TabHost dataOrder, mRoutesOptions_th;
	myGeoPoint mMapCenter;
	private SharedPreferences mPrefs;

	private LinearLayout worldWideAdvice, gecImportLayout, objectBar; 
	private ImageButton ib_ImportGecAccount;
	private ImageView mGecShare;
	private TextView acFilterText, onlineFilterText, mmFilterText, tideFilterText, wgFilterText, lakeFilterText, mWeatherBuoys_tv, mLNMFilter_tv;
	private Switch mACfilter, mOnlineLocfilter, mMileMarkerFilter, mTCfilter, mWGfilter, mLakeFilter, mWeatherBuoysFilter_sw, mLNMFilter_sw;
	private FrameLayout mFramePage;
    private int mColorButtonsResID;
	private int mColorTextResID;
	private Drawable checked;
	private Drawable unchecked;
	private boolean acFilterStatus, mmStatus, lakesStatus, placeNameStatus, mSail250Status, mWeatherBuoysStatus, wgFilterStatus, uscgStatus, tidesStatus, mOSMRoutesStatus;
	static final int POIS_LOADER_TASK = 0;
	public static boolean mEditCaller = false;
	private ProgressBar mProgBar;
	private double coordinate[];
	private String mInProgressSearchedText;

    private String mCaller;
	private ArrayList<QuickSearch> mDataList = new ArrayList<QuickSearch>();
	private LinearLayout mTablayout, mItemLayout, mObjectLayout, ll_title_princiapl, ll_title_secondary,
	mRoutesOptions_ll;
	private TableLayout tl;
	private ImageButton m_Back_ib, m_bacKEdit, mEditButton, mSortButton, mPreferencesFiltersButton, mLatLongSearch;
	private TextView mTitle, mMessageNoObjects_tv, tv_results;

	private LinearLayout  multiObjectLayout, noObjectLayout, progressLayout, recyclerLayout;
	private View mNoResultAlert;
	private TextView edit, select, search, show;
	private LinearLayout showFilterButtonLayout, switchContainer;

	private String hideLabel, selectAllLabel, unselectAllLabel, showLabel;

	private boolean editMode = false;
	private boolean allTurn = true;
	private boolean showTurn = true;

	private boolean mSort = false;

	private ArrayList<Long> selectList = new ArrayList<Long>();
	private ArrayList<Long> onviewList = new ArrayList<Long>();
	private ArrayList<Long> idExternalFiles = new ArrayList<Long>();
	private ArrayList<ExternalUserDataFile> mExternalFiles;

	private TabHost data;

	private UserDatabaseHelper.UserDataCursor mCursor;
	private String mExportedFilePath;
	private String mExportedFileName;
	public static Boolean mEditCallActivity = false;

	private boolean pointAdded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		// Inflated with no parent, so the view is not attached to any layout here.
		mNoResultAlert =  LayoutInflater.from(this.getContext()).inflate(R.layout.cella_no_result_alert, null, false);
		mCursor = UserDatabaseHelper.get(getContext()).queryUserDatas();
		// The colour is looked up by name at runtime; getIdentifier returns 0 if no such resource
		// exists.
		mColorButtonsResID = getActivity()
				.getResources().getIdentifier("blu_bottoni",
				"color", getActivity().getPackageName());
		mColorButtonsResID = getActivity()
				.getResources().getIdentifier("blu_bottoni",
						"color", getActivity().getPackageName());
		mColorTextResID = getActivity().getResources().getIdentifier("text_color",
				"color", getActivity().getPackageName());
		if (args != null){
			// mEditCaller is static, so the value is shared with every other instance of this
			// fragment.
			mEditCaller = args.getBoolean(UserDataListFragment.EXTRA_EDIT_CALLER, false);
			coordinate = args.getDoubleArray("Coordinate");
			// mEditCallActivity is static and shared by every instance; it is read from the
			// arguments only while it is false, so once true it stays true for later instances,
			// whatever their arguments say.
			if (mEditCallActivity != null && !mEditCallActivity){
				mEditCallActivity = args.getBoolean("CallActivity", false);
			}
		}
		if (coordinate != null){
			// The coordinate array must hold at least two values; index 0 and index 1 are passed
			// to myGeoPoint in that order. Without one, the centre comes from the map instead.
			mMapCenter = new myGeoPoint(coordinate[0], coordinate[1]);
		} else {
			mMapCenter = MapFragment.takeMapCenterLocation();
		}

		Log.v(TAG, "mEditcaller: " + mEditCaller + " CallActivity: " + mEditCallActivity);
		mCaller = getActivity().getIntent().getStringExtra(UserDataListFragment.EXTRA_CALLER_USERDATA);
		// One receiver is registered once per action; each registration is separate, so all four
		// actions reach mMessageReceiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_FinishSearch"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_MarkerDeleted"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_ItinenaryImported"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_EditActionMap"));

		FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
		// The listener is added to the activity's fragment manager and keeps a reference to this
		// fragment; the frame is hidden whenever no fragment is left in fm_coordinate.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				Fragment coordinateFragment = fragmentManager.findFragmentById(R.id.fm_coordinate);
				if (coordinateFragment == null){
					mFramePage.setVisibility(View.GONE);
				}
			}
		});

		// A "Coordinate" result either carries a touched point to add, or carries none and
		// triggers a reload around the map centre.
		getParentFragmentManager().setFragmentResultListener("Coordinate", this, new FragmentResultListener() {
			@Override
			public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
				mFramePage.setVisibility(View.GONE);
				if (result.getSerializable("com.ixvimex.Cooridnates.TouchedPoint") != null){
					MapObject markerFromCoordinate = (MapObject) result.getSerializable("com.ixvimex.Cooridnates.TouchedPoint");
					Log.v("markeredit", "marke pass qua2");
					addPoint(markerFromCoordinate);
				} else {
					final Handler handler = new Handler(Looper.getMainLooper());
					// The centre is read when this runnable runs on the main thread 500 ms later,
					// not when the result arrives.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							        try {
										mMapCenter = MapFragment.takeMapCenterLocation();
										setPois();
									} catch (JSONException e) {
										// Runnable.run cannot throw a checked exception, so a
										// JSONException from setPois is rethrown unchecked on the
										// main thread.
										throw new RuntimeException(e);
									}
						}
					}, 500);

				}
			}
		});
	}

	// Handles messages that come from the other classes using the LocalBroadcastManager class
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "Gec_Event_FinishSearch":
					// getActivity() is null once the fragment is detached; finishing is skipped
					// then.
					if (getActivity() != null) {
						getActivity().finish();
						break;
					}
					break;
				case "Gec_Event_MarkerDeleted":
				case "Gec_Event_ItinenaryImported":
					// onResume is called directly so the list refreshes without a lifecycle
					// change.
					UserDataListFragment.this.onResume();
					break;
				case "Gec_Event_EditActionMap":
					if (MapFragment.mEditingviewOpen) {
						closeEditSearchView();
					}
					break;
			}
		}
	};

}
