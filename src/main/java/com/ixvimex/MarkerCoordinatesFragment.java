/*
 * Lets the user view and edit one marker's latitude and longitude, either as decimal text or on
 * scroll wheels. The wheels come in two sets: degrees, minutes, seconds and hundredths, or
 * degrees, minutes and four single decimal digits. onCreate picks the marker from the fragment
 * arguments, and onCreateView wires the text fields, tabs and wheels. The text fields and the
 * active wheel set stay in step through the working fields mCurLat and mCurLong: a text edit
 * resyncs the wheels, and a finished wheel scroll rewrites the text. The confirm handlers copy
 * those values into the marker or route stop, then closeMyFragment hands control back by fragment
 * result or local broadcast. The shared preference "Seconds" picks the wheel set and is rewritten
 * on every tab change.
 */
package com.ixvimex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Keeps its editing state in the working fields and writes to the marker only on confirm. Leaving
 * by the back button pops the back stack without touching mMarkerData, so the marker keeps its
 * stored position.
 */
public class MarkerCoordinatesFragment extends Fragment {

	private static final String TAG = "MarkerCoordinatesFrag";

	/**
	 * The marker being edited, chosen once in onCreate. Its latitude and longitude seed the
	 * fields, and the confirm handlers write the new name and position back into it.
	 */
	private GCMarkerData mMarkerData;
	private MarkerManager mMarkerManager;
	private ImageButton mBackButton, mConfirmButton;
	/**
	 * Set to true only when a confirm handler has written valid coordinates. onPause reads it to
	 * decide whether to broadcast a settings change, and closeMyFragment reads it to decide
	 * whether to pass the touched point back.
	 */
	private boolean mConfirmedChanges;
	/**
	 * Holds the "Seconds" key, whose value "Second" or "Minute" picks the wheel set and the text
	 * format. The code reads it again at every decision point instead of caching it, so a tab
	 * change takes effect at once.
	 */
	private SharedPreferences mPrefs;

	private EditText m_et_name;
	private LinearLayout m_ll_coordinates, m_ll_name, m_ll_utm, m_ll_namelabel, mShortFormatDegreeLayout, mDegreelayout;
	private TextView mLatitudeDegPrimeField, mLongitudeDegPrimeField, m_tv_title, mUtmField;
	private TabHost mCoordinate;

	private LinearLayout primeLat, primeLon, secondLat, secondLon, secondFormatLat;

	// degree, prime, second layout
	private WheelView mLatDegreesWheel, mLatMinutesWheel, mLatSecondsWheel, mLatFractSecondsWheel;
	private String[] wheelMenuLatDegrees, wheelMenuLatMinutes, wheelMenuLatSeconds, wheelMenuLatFractSeconds;

	// Prime wheels
	private WheelView mLatDegreesWheelPrime, mLatMinutesWheelPrime, mLatSecondsWheelPrime,
			mLatFractSecondsWheelPrime, mLatNSWheelPrime, mLatExtraPrimeOne, mLatExtraPrimeTwo;
	private String[] wheelMenuLatDegreesPrime, wheelMenuLatMinutesPrime, wheelMenuLatSecondsPrime,
			wheelMenuLatFractSecondsPrime, wheelMenuNSPrime, wheelMenuLatPrimeExtraOne, wheelMenuLatPrimeExtraTwo;

	private EditText mLatitudeField;
	private WheelView mLatNSWheel;
	private String[] wheelMenuNS;

	private EditText mLongitudeField;
	private WheelView mLongDegreesWheel, mLongMinutesWheel, mLongSecondsWheel, mLongFractSecondsWheel;
	private String[] wheelMenuLongDegrees, wheelMenuLongMinutes, wheelMenuLongSeconds, wheelMenuLongFractSeconds;

	// Prime wheels
	private WheelView mLongDegreesWheelPrime, mLongMinutesWheelPrime, mLongSecondsWheelPrime,
			mLongFractSecondsWheelPrime, mLongExtraPrimeOne, mLongExtraPrimeTwo, mLongWEWheelPrime;
	private String[] wheelMenuLongDegreesPrime, wheelMenuLongMinutesPrime, wheelMenuLongSecondsPrime,
			wheelMenuLongFractSecondsPrime, wheelMenuWEPrime, wheelMenuLongPrimeExtraOne, wheelMenuLongPrimeExtraTwo;

	private WheelView mLongWEWheel;
	private String[] wheelMenuWE;

	/**
	 * Set true when a wheel starts scrolling and false when it stops. In the shown code it is only
	 * read for log output.
	 */
	private boolean wheelScrolled = false;
	/**
	 * Working coordinates shared by both text fields and both wheel sets. They start at 0 and get
	 * the marker's values when onCreateView first calls an updateWheels method, which parses the
	 * field texts.
	 */
	private double mCurLat, mCurLong;
	/**
	 * Last accepted text of each field. It is saved when a field gains focus and put back when the
	 * typed value is empty or out of range.
	 */
	private String mCurLatString, mCurLongString;
	/**
	 * Wheel positions for the seconds layout. This object is replaced on every text-to-wheel sync
	 * and filled in place on every wheel-to-text sync.
	 */
	private Utility.splittedPosition mCurSplittedPosition = new Utility.splittedPosition();
	private Utility.splittedPositionPrime mCurSplittedPositionPrime = new Utility.splittedPositionPrime();

	// How we get data into fragment (edited or existing)
	private boolean mEditCaller = false;
	private int mColorButtonsResID, mColorTextResID;
	/**
	 * Route stop id from the "index" argument. When it is not null, confirming also moves that
	 * stop through refreshEditRoute.
	 */
	private String indexInRoute;
	/**
	 * String resource id for the title, or -1 to keep the layout's own title text.
	 */
	private int mTitleText = -1;
	private boolean mVisibleNameLayout = true;
	/**
	 * Key used both for a MapObject in the fragment arguments and for the extra the confirm
	 * handlers put on the hosting activity's intent.
	 */
	public static final String EXTRA_TOUCHED_POINT = "com.ixvimex.Cooridnates.TouchedPoint";

	/**
	 * False from onCreate until onPause, true otherwise. The receiver closes the screen only while
	 * this is true, so a broadcast that arrives while the fragment is resumed is ignored.
	 */
	private boolean isClosed = true;

	/**
	 * Listens for the map's edit action while the fragment is started. It closes this screen only
	 * if MapFragment reports its editing view open and the fragment has already paused.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
				case "Gec_Event_EditActionMap":
					// Both conditions are needed. Without the isClosed check, a broadcast during
					// normal use would close the screen under the user.
					if (MapFragment.mEditingviewOpen && isClosed) {
						closeMyFragment();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Registers the receiver for each start. onStop unregisters it, so the fragment gets the
	 * broadcast only while it is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("Gec_Event_EditActionMap"));

	}

	/**
	 * Chooses the marker to edit from the arguments, trying the sources in a fixed order.
	 * getArguments() must not be null, since it is used without a check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isClosed = false;
		long id;
		Bundle args = this.getArguments();
		// A missing id reads as -1, which sends control past the first branch.
		id = args.getLong("com.ixvimex.TrackInfo.marker_id", -1);
		indexInRoute = args.getString("index");
		mTitleText = args.getInt("title", -1);
		mVisibleNameLayout = args.getBoolean("name", true);
		mEditCaller = args.getBoolean("com.ixvimex.EditFragment", false);
		double[] coord = args.getDoubleArray("Coordinate");
		// The null second argument is passed as it stands; this fragment only needs the manager's
		// lookup and update methods.
		mMarkerManager = MarkerManager.get(getActivity(), null);
		// I get the marker in ct mode from GCRouteStop
		if (id != -1 && !mEditCaller) {
			// Existing marker, looked up by its stored id. It is used unless this fragment was
			// opened from the edit screen.
			mMarkerData = mMarkerManager.getMarkerData(id);
		} else if (mEditCaller) {
		 	new myGeoPoint(coord[0],coord[1]);
		 	RouteManager.get().getCurrentRoute().getRouteStopsRaw();
		 	// Edit-screen mode: the marker belongs to the current route's stop whose id matches
		 	// indexInRoute. A missing stop would throw here.
		 	mMarkerData = RouteManager.get().getCurrentRoute().getStopByGECId(indexInRoute).getMarkerData();
		} else if (args.getSerializable(EXTRA_TOUCHED_POINT) != null) {
			MapObject point = (MapObject) args.getSerializable(EXTRA_TOUCHED_POINT);
			// New marker placed at a point touched on the map. Its id stays -1, which is how the
			// confirm handler recognises a new marker.
			mMarkerData = new GCMarkerData(point.coord);
		} else if (RouteManager.get() != null && RouteManager.get().getCurrentRoute() != null && RouteManager.get().getCurrentRoute().getRouteStops().size() > 0) {
			// I took last point
			List<GCRouteStop> routeStops = RouteManager.get().getCurrentRoute().getRouteStops();
			// Without a touched point, the screen starts from the last stop of the current route,
			// if the route has any stops.
			mMarkerData = routeStops.get(routeStops.size() - 1).getMarkerData();
		} else {
			// I start from zero coordinate
			mMarkerData = new GCMarkerData();
		}
		// Looks up colour ids by resource name at runtime. Resources.getIdentifier returns 0 when
		// no such name exists.
		mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
		mColorTextResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());
	}

	/**
	 * Builds the view and wires every listener. The order matters: the text fields must hold the
	 * marker's values before the first updateWheels call parses them into mCurLat and mCurLong.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.marker_coordinate, parent, false);
		// Reset on each new view, so a confirm from an earlier view cannot cause a broadcast from
		// this one.
		mConfirmedChanges = false;

		mBackButton = (ImageButton) v.findViewById(R.id.imageButtonMarkerCoordinatesBack);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back leaves without writing anything to the marker and without a fragment
				// result.
				getParentFragmentManager().popBackStack();
			}
		});

		m_et_name = (EditText) v.findViewById(R.id.et_MarkerCoordinatesName);
		m_ll_name = (LinearLayout) v.findViewById(R.id.ll_MarkerCoordinatesName);
		m_ll_namelabel = (LinearLayout) v.findViewById(R.id.ll_MarkerCoordinatesNameLabel);
		m_tv_title = (TextView) v.findViewById(R.id.tv_MarkerCoordinatesName);

		// The name row appears only for waypoints or in edit-screen mode. These are the same two
		// cases in which the confirm handlers save the name.
		if (!mMarkerData.isWayPoint() && !mEditCaller) {
			m_ll_namelabel.setVisibility(View.GONE);
			m_ll_name.setVisibility(View.GONE);
		} else {
			m_ll_namelabel.setVisibility(View.VISIBLE);
			m_ll_name.setVisibility(View.VISIBLE);
			m_et_name.setText(mMarkerData.getName());
		}
		// The title comes from the "title" argument; -1 means the argument was absent.
		if (mTitleText != -1) {
			m_tv_title.setText(mTitleText);
		}
		// The "name" argument can hide the name label even when the name row itself is shown.
		if (!mVisibleNameLayout) {
			m_ll_namelabel.setVisibility(View.GONE);
		}

		mShortFormatDegreeLayout = (LinearLayout) v.findViewById(R.id.ll_short_format_degree);
		mDegreelayout = (LinearLayout) v.findViewById(R.id.ll_format_degree);
		
		mLatitudeField = v.findViewById(R.id.editTextMarkerCoordinatesLatitude);
		DecimalFormat df1 = new DecimalFormat("#.######");
		// DecimalFormat "#.######" keeps up to six decimals and drops trailing zeros, so
		// 45.1234567 shows as 45.123457 and 45.5 shows as 45.5.
		String latitude = df1.format(mMarkerData.getLatitude());
		mLatitudeField.setText(latitude);
		mUtmField = (TextView) v.findViewById(R.id.utmCoordinates);
		// The UTM text is computed once here, from the marker's stored position.
		myGeometryMath.Deg2UTM newUTM = new myGeometryMath.Deg2UTM(mMarkerData.getLatitude(), mMarkerData.getLongitude());
		mUtmField.setText(Utility.formatUTMCoordinate(newUTM.Northing, newUTM.Easting, newUTM.Zone, newUTM.Letter));

		// get global prefs
		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

		secondLat = v.findViewById(R.id.second_latitude);
		secondLon = v.findViewById(R.id.second_longitude);

		primeLat = v.findViewById(R.id.prime_latitude);
		primeLon = v.findViewById(R.id.prime_longitude);

		mLatitudeDegPrimeField = (TextView) v.findViewById(R.id.tvMarkerCoordinatesLatitude);

		mLongitudeDegPrimeField = (TextView) v.findViewById(R.id.tvMarkerCoordinatesLongitude);

		m_ll_coordinates = (LinearLayout) v.findViewById(R.id.ll_Coordinates);
		m_ll_utm = (LinearLayout) v.findViewById(R.id.ll_utm);

		// The app type picks which extra row is hidden: the TerraMap build hides the coordinates
		// row, and other builds hide the UTM row. In both builds the "Minute" preference also
		// shows the prime rows.
		if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
			if (mPrefs.getString("Seconds", "Second").equals("Second")) {
				// seconds
				mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mMarkerData.getLatitude()));
				mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mMarkerData.getLongitude()));
				m_ll_coordinates.setVisibility(View.GONE);
			} else {
				// minutes
				mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mMarkerData.getLatitude()));
				mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mMarkerData.getLongitude()));
				m_ll_coordinates.setVisibility(View.GONE);
				primeLat.setVisibility(View.VISIBLE);
				primeLon.setVisibility(View.VISIBLE);
			}
		} else {
			if (mPrefs.getString("Seconds", "Second").equals("Second")) {
				// seconds
				mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mMarkerData.getLatitude()));
				mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mMarkerData.getLongitude()));
				m_ll_utm.setVisibility(View.GONE);
			} else {
				// minutes
				mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mMarkerData.getLatitude()));
				mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mMarkerData.getLongitude()));
				m_ll_utm.setVisibility(View.GONE);
				primeLat.setVisibility(View.VISIBLE);
				primeLon.setVisibility(View.VISIBLE);
			}
		}

		// Latitude text commit on focus change. Gaining focus saves and clears the text so the
		// user types a fresh value; losing focus validates it.
		mLatitudeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mCurLatString = mLatitudeField.getText().toString();
					mLatitudeField.setText("");
				}
				if (!hasFocus) {
					// An empty field means nothing was typed, so the saved text is put back.
					if (mLatitudeField.getText().toString().length() > 0) {
						try {
							// Commas become points, so "45,5" parses as 45.5 for users whose
							// keyboard types a decimal comma.
							double inputVal = Double
									.parseDouble(mLatitudeField.getText().toString().replace(",", "."));
							// Only values strictly between -70 and 70 are accepted, which matches
							// the 70 entries (0 to 69) of the latitude degree wheels. For example,
							// 75 is rejected and the saved text comes back.
							if (inputVal > -70 && inputVal < 70) {
								mCurLat = inputVal;
								DecimalFormat df1 = new DecimalFormat("#.######");
								mCurLatString = df1.format(mCurLat);
								mLatitudeField.setText(mCurLatString);
								if (mPrefs.getString("Seconds", "Second").equals("Second")) {
									// seconds
									mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
								} else {
									// minutes
									mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
								}
							} else {
								mLatitudeField.setText(mCurLatString);
							}
						} catch (Exception e) {
							// On a parse failure the typed text stays in the field, and only a
							// short toast reports it.
							Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_SHORT).show();
						}
					} else {
						mLatitudeField.setText(mCurLatString);
					}
					// The wheels are resynced from the field text in all cases, even after a
					// rejected value, so they always match what the field shows.
					if (mPrefs.getString("Seconds", "Second").equals("Second")) {
						updateWheelsFromCoordinates();
					} else {
						updateWheelsFromCoordinatesPrime();
					}
				}
			}
		});

		// Builds two tabs whose tags "Second" and "Minute" are the same strings stored under the
		// "Seconds" preference. That lets setCurrentTabByTag open the saved layout directly.
		mCoordinate = v.findViewById(R.id.coordinate_tab);
		mCoordinate.setup();
		TabHost.TabSpec spec1 = mCoordinate.newTabSpec("Second");
		spec1.setContent(R.id.secondTab);
		spec1.setIndicator(this.getString(R.string.coordinates_second));
		mCoordinate.addTab(spec1);
		TabHost.TabSpec spec2 = mCoordinate.newTabSpec("Minute");
		spec2.setContent(R.id.minuteTab);
		spec2.setIndicator(this.getString(R.string.coordinates_minute));
		mCoordinate.addTab(spec2);

		mCoordinate.setCurrentTabByTag(mPrefs.getString("Seconds", "Second"));

		// Styles every tab the same way first. The lines after the loop then give the current tab
		// white text to mark it.
		for (int i = 0; i < mCoordinate.getTabWidget().getChildCount(); i++) {
			mCoordinate.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
			mCoordinate.getTabWidget().getChildAt(i).setPadding(0,0,0,0);
			TextView tv = (TextView) mCoordinate.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColor(mColorTextResID));
			tv.setTypeface(this.getContext().getResources().getFont(R.font.montserrat_medium));
			tv.setTextSize(14);
			tv.setAllCaps(false);
			tv.setMaxLines(1);
		}
		mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
		TextView tv = (TextView) mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).findViewById(android.R.id.title);
		tv.setTextColor(this.getResources().getColor(R.color.white));
		tv.setTypeface(this.getContext().getResources().getFont(R.font.montserrat_medium));
		tv.setTextSize(14);
		tv.setAllCaps(false);
		tv.setMaxLines(1);

		// Switching tabs saves the new format, shows the matching layout and wheel set, and
		// refreshes the display text. Each switch rebuilds the wheel set it shows and resyncs it
		// from the field texts through mCurLat and mCurLong.
		mCoordinate.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int tab = mCoordinate.getCurrentTab();
				TextView tv;

				for (int i = 0; i < mCoordinate.getTabWidget().getChildCount(); i++) {
					mCoordinate.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
					tv = (TextView) mCoordinate.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(MarkerCoordinatesFragment.this.getResources().getColor(mColorTextResID));
				}
				mCoordinate.getTabWidget().getChildAt(mCoordinate.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_bg_selector));
				tv = (TextView) mCoordinate.getTabWidget().getChildAt(tab).findViewById(android.R.id.title);
				tv.setTextColor(Color.WHITE);

				// Tab index 0 is the "Second" tab because it was added first.
				if (tab == 0) {
					// change coordinate format
					mPrefs.edit().putString("Seconds", "Second").apply();
					initWheels(v); // initialize second wheels
					mDegreelayout.setVisibility(View.GONE);
					mShortFormatDegreeLayout.setVisibility(View.VISIBLE);
					mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
					mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
					updateWheelsFromCoordinates();
				}
				else {
					// The preference must be written before the updateWheels call. The text
					// listeners read it later to choose the wheel set and the format.
					mPrefs.edit().putString("Seconds", "Minute").apply();
					mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
					mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
					mShortFormatDegreeLayout.setVisibility(View.GONE);
					mDegreelayout.setVisibility(View.VISIBLE);
					initWheelsPrime(v);
					updateWheelsFromCoordinatesPrime();
				}
			}
		});

		// Handles the keyboard action on the latitude field. The action id is compared with fixed
		// values, each with its own response.
		mLatitudeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				Log.i(TAG, "onEditorAction" + actionId);

				// Returning true consumes the action, so the system does not run its default
				// action for it.
				boolean handled = false;
				int imeId = 4;
				int imeId1 = 6;
				int imeId2 = 5;
				int imeId3 = 2;
				int imeId4 = 0;

				// This value is consumed without any other work.
				if (actionId == imeId) {
					handled = true;
				}
				// These three values run the same validation as losing focus: parse, range check,
				// reformat, then resync the wheels.
				if (actionId == imeId1 || actionId == imeId2 || actionId == imeId3) {
					Log.i(TAG, "onEditorAction Latitude : Here I would call update wheels");

					if (mLatitudeField.getText().toString().length() > 0) {
						try {
							double inputVal = Double
									.parseDouble(mLatitudeField.getText().toString().replace(",", "."));
							if (inputVal > -70 && inputVal < 70) {
								mCurLat = inputVal;
								DecimalFormat df1 = new DecimalFormat("#.######");
								mCurLatString = df1.format(mCurLat);
								mLatitudeField.setText(mCurLatString);
								if (mPrefs.getString("Seconds", "Second").equals("Second")) {
									// seconds
									mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
								} else {
									// minutes
									mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
								}
							} else {
								mLatitudeField.setText(mCurLatString);
							}
						} catch (Exception e) {
							Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_SHORT).show();
						}
					} else {
						mLatitudeField.setText(mCurLatString);
					}

					if (mPrefs.getString("Seconds", "Second").equals("Second")) {
						updateWheelsFromCoordinates();
					} else {
						updateWheelsFromCoordinatesPrime();
					}
					handled = true;
				}
				// This value resyncs the wheels from the current text without validating it first.
				if (actionId == imeId4) {
					Log.i(TAG, "onEditorAction Latitude: Here I would call update wheels");
					if (mPrefs.getString("Seconds", "Second").equals("Second")) {
						updateWheelsFromCoordinates();
					} else {
						updateWheelsFromCoordinatesPrime();
					}
					handled = true;
				}
				return handled;
			}
		});

		mLongitudeField = (EditText) v.findViewById(R.id.editTextMarkerCoordinatesLongitude);
		// Reuses the six-decimal format created for latitude.
		String longitude = df1.format(mMarkerData.getLongitude());
		mLongitudeField.setText(longitude);

		// Works like the latitude focus listener, but the range is strictly between -180 and 180,
		// which matches the 180 entries of the longitude degree wheels.
		mLongitudeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mCurLongString = mLongitudeField.getText().toString();
					mLongitudeField.setText("");
				}
				if (!hasFocus) {
					if (mLongitudeField.getText().toString().length() > 0) {
						try {
							double f = Double.parseDouble(mLongitudeField.getText().toString().replace(",", "."));
							// For example, 181 is rejected and the saved longitude text comes
							// back.
							if (f > -180 && f < 180) {
								mCurLong = f;
								DecimalFormat df1 = new DecimalFormat("#.######");
								mCurLongString = df1.format(mCurLong);
								mLongitudeField.setText(mCurLongString);
								if (mPrefs.getString("Seconds", "Second").equals("Second")) {
									// seconds
									mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
								} else {
									// minutes
									mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
								}
							} else {
								mLongitudeField.setText(mCurLongString);
							}
						} catch (Exception e) {
							Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_SHORT).show();
						}
					} else {
						// reset value
						mLongitudeField.setText(mCurLongString);
					}
					if (mPrefs.getString("Seconds", "Second").equals("Second")) {
						updateWheelsFromCoordinates();
					} else {
						updateWheelsFromCoordinatesPrime();
					}
				}
			}
		});

		// Works like the latitude editor-action listener, with the same fixed action values, but
		// applies the longitude range.
		mLongitudeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.i(TAG, "onEditorAction Longitude" + actionId);

				boolean handled = false;
				int imeId = 4;
				int imeId1 = 6;
				int imeId2 = 5;
				int imeId3 = 2;
				int imeId4 = 0;

				if (actionId == imeId) {
					handled = true;
				}
				if (actionId == imeId1 || actionId == imeId2 || actionId == imeId3) {
					if (mLongitudeField.getText().toString().length() > 0) {
						try {
							double inputVal = Double
									.parseDouble(mLongitudeField.getText().toString().replace(",", "."));
							if (inputVal > -180 && inputVal < 180) {
								mCurLong = inputVal;
								DecimalFormat df1 = new DecimalFormat("#.######");
								mCurLongString = df1.format(mCurLong);
								mLongitudeField.setText(mCurLongString);
								if (mPrefs.getString("Seconds", "Second").equals("Second")) {
									// seconds
									mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
								} else {
									// minutes
									mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
								}
							} else {
								mLongitudeField.setText(mCurLongString);
							}
						} catch (Exception e) {
							Toast.makeText(getContext(), getString(R.string.not_a_number), Toast.LENGTH_SHORT).show();
						}
					} else {
						// reset value
						mLongitudeField.setText(mCurLongString);
					}
					if (mPrefs.getString("Seconds", "Second").equals("Second")) {
						updateWheelsFromCoordinates();
					} else {
						updateWheelsFromCoordinatesPrime();
					}
					handled = true;
				}
				if (actionId == imeId4) {
					Log.i(TAG, "onEditorAction Longitude : Here I would call update wheels");
					if (mPrefs.getString("Seconds", "Second").equals("Second")) {
						updateWheelsFromCoordinates();
					} else {
						updateWheelsFromCoordinatesPrime();
					}
					handled = true;
				}
				return handled;
			}
		});

		// set placeholder
		if (mPrefs.getString("Seconds", "Second").equals("Second")) {
			// The seconds wheels must exist before updateWheelsFromCoordinates sets their items.
			// That call also loads mCurLat and mCurLong from the field texts, which the next two
			// lines display.
			initWheels(v); // initialize second wheels
			updateWheelsFromCoordinates();
			mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
			mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
			mShortFormatDegreeLayout.setVisibility(View.VISIBLE);
		} else {
			// Same order for the prime layout: create the wheels, parse the fields, then format
			// the display text.
			initWheelsPrime(v);
			updateWheelsFromCoordinatesPrime();
			mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
			mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
			mDegreelayout.setVisibility(View.VISIBLE);
		}
		
		mConfirmButton = (ImageButton) v.findViewById(R.id.buttonMarkerCoordinatesConfirm);
		mConfirmButton.setClickable(true);
		// Confirm: saves the name when the name row applies and moves the route stop if there is
		// one. Then, if mCurLat and mCurLong form valid coordinates, it writes them into the
		// marker. The screen closes whether or not they were valid.
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMarkerData.isWayPoint() || mEditCaller) {
					mMarkerData.setName(m_et_name.getText().toString());
					// refreshEditRoute reads mCurLat and mCurLong directly, so the stop moves
					// before the marker's own fields are updated below.
					if (indexInRoute != null) {
						refreshEditRoute();
					}
				}
				if (myGeometryMath.areValidCoordinates(mCurLat, mCurLong)) {
					mMarkerData.setLatitude(mCurLat);
					mMarkerData.setLongitude(mCurLong);
					// An id of -1 outside edit-screen mode means a marker that has not been stored
					// yet.
					if (mMarkerData.getId() == -1 && !mEditCaller){
						//new marker

						mMarkerManager.centerMarker(mMarkerData);
						MapObject temp = new MapObject("", "", "", new myGeoPoint(mMarkerData.getLatitude(), mMarkerData.getLongitude()), 0);
						// The point is kept on the activity's intent. On a confirmed close during
						// route editing, closeMyFragment reads it back into the fragment result.
						getActivity().getIntent().putExtra(EXTRA_TOUCHED_POINT, temp);
					}else if(!mEditCaller){	// existing marker
						mMarkerManager.updateMarker(mMarkerData);
						// Routes are refreshed only for markers that are not waypoints.
						if(!mMarkerData.isWayPoint()){
							RouteManager.get().refreshRoutesContainingMarker(mMarkerData);	
						}
					}
					// Set only when valid coordinates were written. An invalid pair leaves this
					// false, so onPause sends no settings broadcast.
					mConfirmedChanges = true;
				}
				closeMyFragment();
			}
		});
		// The container around the confirm button runs the same steps as the button, so a tap
		// anywhere in it confirms.
		v.findViewById(R.id.ll_buttonConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMarkerData.isWayPoint() || mEditCaller) {
					mMarkerData.setName(m_et_name.getText().toString());
					if (indexInRoute != null) {
						refreshEditRoute();
					}
				}
				if (myGeometryMath.areValidCoordinates(mCurLat, mCurLong)) {
					mMarkerData.setLatitude(mCurLat);
					mMarkerData.setLongitude(mCurLong);
					if (mMarkerData.getId() == -1 && !mEditCaller){
						//new marker

						mMarkerManager.centerMarker(mMarkerData);
						MapObject temp = new MapObject("", "", "", new myGeoPoint(mMarkerData.getLatitude(), mMarkerData.getLongitude()), 0);
						getActivity().getIntent().putExtra(EXTRA_TOUCHED_POINT, temp);
					}else if(!mEditCaller){	// existing marker
						mMarkerManager.updateMarker(mMarkerData);
						if(!mMarkerData.isWayPoint()){
							RouteManager.get().refreshRoutesContainingMarker(mMarkerData);	
						}
					}
					mConfirmedChanges = true;
				}
				closeMyFragment();
			}
		});
		return v;
	}

	/**
	 * Announces a confirmed change when the fragment pauses, then marks it closed so the receiver
	 * may act on later broadcasts.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mConfirmedChanges) {
			sendSettingsChanged();
		}
		isClosed = true;

	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Unregistering fails with IllegalArgumentException if the receiver is not registered, so
		// that case is only logged.
		try {
			LocalBroadcastManager.getInstance(this.requireContext()).unregisterReceiver(mMessageReceiver);
		}catch (IllegalArgumentException e) {
			Log.w("Receiver","Receiver already unregistered or never registered.");
		}
		
	}

	/**
	 * Moves the route stop indexInRoute to mCurLat and mCurLong, but only if the new point is more
	 * than 8.0 (as distanceTo measures) from the stop's current position. For example, a point 3.0
	 * away leaves the stop in place. The route info is refreshed in every case.
	 */
	private void refreshEditRoute() {
		myGeoPoint p = new myGeoPoint(mCurLat, mCurLong);
		GCRoute route = RouteManager.get().getCurrentRoute();
		route.getRouteStopsRaw();
		
		
		Log.v(TAG, "indice rotta: " + indexInRoute);
		// The stop is looked up again for each call instead of once. A stop without an id match or
		// without a position skips the move.
		if (route.getStopByGECId(indexInRoute) != null && route.getStopByGECId(indexInRoute).getPosition() != null) {
			if (route.getStopByGECId(indexInRoute).getPosition().distanceTo(p) > 8.0) {
				// move marker
				RouteManager.get().centerEditWayPoint(p);
				// The stop and its visible marker each take the new position and are updated one
				// after the other.
				route.getStopByGECId(indexInRoute).setPosition(p);
				route.getStopByGECId(indexInRoute).update();
				route.getStopByGECId(indexInRoute).getVisibleMarker().setPosition(p);
				route.getStopByGECId(indexInRoute).getVisibleMarker().update();
				// The moved stop is recorded as the dragged stop, which is the state
				// finalizeRouteAfterDrag later reads.
				route.setDraggedStop(route.getStopByGECId(indexInRoute));
				route.refreshDraggedStopInfo(route.getStopByGECId(indexInRoute));
				// Only in automatic editing mode, and when AutoEdit() returns true, is the route
				// finalized. It runs 200 ms later on this thread's looper, after the updates
				// above.
				if (RouteManager.get().isEditingModeAuto() && RouteManager.get().AutoEdit()){
					final GCRoute editRoute = route;
					Handler handler = new  Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							editRoute.finalizeRouteAfterDrag();
						}
					},200);
				}
			}
		}
		route.updateRouteInfo();
	}
	
	/**
	 * Tells listeners in the app that marker data changed. It is called from onPause only after a
	 * confirm.
	 */
	private void sendSettingsChanged() {
		Intent intent = new Intent("Gec_Event_MarkerSettingsChanged");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

	/**
	 * Listener for the seconds wheels. The coordinates are rebuilt once a scroll finishes, not on
	 * every tick.
	 */
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {

		public void onScrollingStarted(WheelView wheel) {
			Log.d(TAG, "onScrollingStarted, wheelScrolled = " + wheelScrolled);
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			Log.d(TAG, "onScroolling Finished, wheelScrolled = " + wheelScrolled);
			updateCoordinatesFromWheels();
		}
	};

	/**
	 * Only logs. Text fields change after the scroll ends, through scrolledListener.
	 */
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			Log.d(TAG, "onChanged, wheelScrolled = " + wheelScrolled);
		}
	};

	/**
	 * Sets a wheel's adapter, shows 4 items, sets the starting item and the background colour, and
	 * attaches the seconds listeners.
	 */
	private void initWheel(WheelView wheel, String[] menu) {
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), menu));
		wheel.setVisibleItems(4);
		wheel.setCurrentItem(90);
		wheel.setBackgroundColor(this.getResources().getColor(R.color.celeste_info_coordinate));
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
	}

	/**
	 * Builds the seconds wheel set. Each menu starts at 0, so an item's index equals its number
	 * (index 43 is "43°"). updateWheelsFromCoordinates relies on that when it passes component
	 * values straight to setCurrentItem.
	 */
	private void initWheels(View v) {

		mLatDegreesWheel = (WheelView) v.findViewById(R.id.wheelLatDegree);
		mLatMinutesWheel = (WheelView) v.findViewById(R.id.wheelLatPrime);
		mLatSecondsWheel = (WheelView) v.findViewById(R.id.wheelLatSeconds);
		mLatFractSecondsWheel = (WheelView) v.findViewById(R.id.wheelLatFractSeconds);
		mLatNSWheel = (WheelView) v.findViewById(R.id.wheelLatNS);

		mLongDegreesWheel = (WheelView) v.findViewById(R.id.wheelLongDegree);
		mLongMinutesWheel = (WheelView) v.findViewById(R.id.wheelLongPrime);
		mLongSecondsWheel = (WheelView) v.findViewById(R.id.wheelLongSeconds);
		mLongFractSecondsWheel = (WheelView) v.findViewById(R.id.wheelLongFractSeconds);
		mLongWEWheel = (WheelView) v.findViewById(R.id.wheelLongWE);

		// Latitude degrees
		wheelMenuLatDegrees = new String[70];
		// 0° to 69°, the degree range the latitude range check lets through.
		for (int i = 0; i <= 69; i++) {
			wheelMenuLatDegrees[i] = i + "°";
		}

		// Latitude minutes
		wheelMenuLatMinutes = new String[60];
		for (int i = 0; i <= 59; i++) {
			wheelMenuLatMinutes[i] = i + "'";
		}

		// Latitude seconds
		wheelMenuLatSeconds = new String[60];
		for (int i = 0; i <= 59; i++) {
			wheelMenuLatSeconds[i] = i + "''";
		}

		// Latitude seconds frac.
		wheelMenuLatFractSeconds = new String[100];
		// Hundredths of a second are padded to two digits, so index 5 shows ".05" and index 42
		// shows ".42".
		for (int i = 0; i <= 99; i++) {
			if (i < 10) {
				wheelMenuLatFractSeconds[i] = ".0" + i;
			} else {
				wheelMenuLatFractSeconds[i] = "." + i;
			}
		}

		// Latitude N or S
		wheelMenuNS = new String[2];
		// Index 0 is north and index 1 is south. updateCoordinatesFromWheels and
		// updateWheelsFromCoordinates use the same mapping.
		wheelMenuNS[0] = "N";
		wheelMenuNS[1] = "S";

		// Longitude degrees
		wheelMenuLongDegrees = new String[180];
		for (int i = 0; i <= 179; i++) {
			wheelMenuLongDegrees[i] = i + "°";
		}

		// Longitude minutes
		wheelMenuLongMinutes = new String[60];
		for (int i = 0; i <= 59; i++) {
			wheelMenuLongMinutes[i] = i + "'";
		}

		// Longitude seconds
		wheelMenuLongSeconds = new String[60];
		for (int i = 0; i <= 59; i++) {
			wheelMenuLongSeconds[i] = i + "''";
		}

		// Longitude seconds frac.
		wheelMenuLongFractSeconds = new String[100];
		for (int i = 0; i <= 99; i++) {
			if (i < 10) {
				wheelMenuLongFractSeconds[i] = ".0" + i;
			} else {
				wheelMenuLongFractSeconds[i] = "." + i;
			}
		}

		// Longitude W or E
		wheelMenuWE = new String[2];
		// Index 0 is west and index 1 is east, read as 'W' and 'E' when the wheels are converted.
		wheelMenuWE[0] = getString(R.string.west_short);
		wheelMenuWE[1] = getString(R.string.east_short);

		// Latitude degrees
		mLatDegreesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatDegrees));
		mLatDegreesWheel.setVisibleItems(4);
		// These starting items are replaced as soon as the caller runs
		// updateWheelsFromCoordinates.
		mLatDegreesWheel.setCurrentItem(43);
		mLatDegreesWheel.addChangingListener(changedListener);
		mLatDegreesWheel.addScrollingListener(scrolledListener);

		// Latitude minutes
		mLatMinutesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatMinutes));
		mLatMinutesWheel.setVisibleItems(4);
		mLatMinutesWheel.setCurrentItem(10);
		mLatMinutesWheel.addChangingListener(changedListener);
		mLatMinutesWheel.addScrollingListener(scrolledListener);

		// Latitude seconds
		mLatSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatSeconds));
		mLatSecondsWheel.setVisibleItems(4);
		mLatSecondsWheel.setCurrentItem(9);
		mLatSecondsWheel.addChangingListener(changedListener);
		mLatSecondsWheel.addScrollingListener(scrolledListener);

		// Latitude seconds frac.
		mLatFractSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatFractSeconds));
		mLatFractSecondsWheel.setVisibleItems(4);
		mLatFractSecondsWheel.setCurrentItem(0);
		mLatFractSecondsWheel.addChangingListener(changedListener);
		mLatFractSecondsWheel.addScrollingListener(scrolledListener);

		// Latitude NS
		mLatNSWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuNS));
		mLatNSWheel.setVisibleItems(2);
		mLatNSWheel.setCurrentItem(0);
		mLatNSWheel.addChangingListener(changedListener);
		mLatNSWheel.addScrollingListener(scrolledListener);

		// Longitude degrees
		mLongDegreesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongDegrees));
		mLongDegreesWheel.setVisibleItems(4);
		mLongDegreesWheel.setCurrentItem(10);
		mLongDegreesWheel.addChangingListener(changedListener);
		mLongDegreesWheel.addScrollingListener(scrolledListener);

		// Longitude minutes
		mLongMinutesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongMinutes));
		mLongMinutesWheel.setVisibleItems(4);
		mLongMinutesWheel.setCurrentItem(1);
		mLongMinutesWheel.addChangingListener(changedListener);
		mLongMinutesWheel.addScrollingListener(scrolledListener);

		// Longitude seconds
		mLongSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongSeconds));
		mLongSecondsWheel.setVisibleItems(4);
		mLongSecondsWheel.setCurrentItem(9);
		mLongSecondsWheel.addChangingListener(changedListener);
		mLongSecondsWheel.addScrollingListener(scrolledListener);

		// Longitude seconds frac.
		mLongFractSecondsWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongFractSeconds));
		mLongFractSecondsWheel.setVisibleItems(4);
		mLongFractSecondsWheel.setCurrentItem(0);
		mLongFractSecondsWheel.addChangingListener(changedListener);
		mLongFractSecondsWheel.addScrollingListener(scrolledListener);

		// Longitude WE
		mLongWEWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuWE));
		mLongWEWheel.setVisibleItems(2);
		mLongWEWheel.setCurrentItem(0);
		mLongWEWheel.addChangingListener(changedListener);
		mLongWEWheel.addScrollingListener(scrolledListener);
	}

	// Prime Format
	OnWheelScrollListener scrolledListenerPrime = new OnWheelScrollListener() {

		public void onScrollingStarted(WheelView wheel) {
			Log.d(TAG, "onScrollingStarted, wheelScrolled = " + wheelScrolled);
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			Log.d(TAG, "onScroolling Finished, wheelScrolled = " + wheelScrolled);
			updateCoordinatesFromWheelsPrime();
		}
	};

	private final OnWheelChangedListener changedListenerPrime = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			Log.d(TAG, "onChanged, wheelScrolled = " + wheelScrolled);
		}
	};

	/**
	 * Builds the prime wheel set: degrees, minutes, then four digit wheels that become
	 * LatDecimal1Prime to LatDecimal4Prime, and the same for longitude. All start at item 0 until
	 * updateWheelsFromCoordinatesPrime sets them.
	 */
	private void initWheelsPrime(View v) {
		mLatDegreesWheelPrime = (WheelView) v.findViewById(R.id.wheelLatDegreePrime);
		// The field names and view ids cross here: mLatMinutesWheelPrime is the
		// wheelLatSecondPrime view. The conversion methods use these fields, so the wheel that
		// matters is the one the field points to.
		mLatMinutesWheelPrime = (WheelView) v.findViewById(R.id.wheelLatSecondPrime);
		mLatSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLatMinutePrime);
		mLatExtraPrimeOne = (WheelView) v.findViewById(R.id.wheelLatExtraPrimeOne);
		mLatExtraPrimeTwo = (WheelView) v.findViewById(R.id.wheelLatExtraPrimeTwo);
		mLatFractSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLatFractPrimeLat);
		mLatNSWheelPrime = (WheelView) v.findViewById(R.id.wheelLatNSPrime);

		mLongDegreesWheelPrime = (WheelView) v.findViewById(R.id.wheelLongDegreePrime);
		mLongMinutesWheelPrime = (WheelView) v.findViewById(R.id.wheelLongPrimeLat);
		mLongSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLongSecondPrime);
		mLongExtraPrimeOne = (WheelView) v.findViewById(R.id.wheelLongFractExtraOnePrime);
		mLongExtraPrimeTwo = (WheelView) v.findViewById(R.id.wheelLongFractExtraTwoPrime);
		mLongFractSecondsWheelPrime = (WheelView) v.findViewById(R.id.wheelLongFractMinutePrime);
		mLongWEWheelPrime = (WheelView) v.findViewById(R.id.wheelLongWEPrime);

		// Latitude degrees
		wheelMenuLatDegreesPrime = new String[70];
		for (int i = 0; i <= 69; i++) {
			wheelMenuLatDegreesPrime[i] = i + "°";
		}

		// Latitude minutes
		wheelMenuLatMinutesPrime = new String[60];
		for (int i = 0; i <= 59; i++) {
			wheelMenuLatMinutesPrime[i] = i + "'";
		}

		// Latitude seconds
		wheelMenuLatSecondsPrime = new String[10];
		// The first digit wheel shows a leading point (".0" to ".9"). The other three show bare
		// digits, so together the four wheels read as one decimal string.
		for (int i = 0; i <= 9; i++) {
			wheelMenuLatSecondsPrime[i] = "." + i;
		}

		// Latitude seconds frac.
		wheelMenuLatFractSecondsPrime = new String[10];
		for (int i = 0; i <= 9; i++) {
			wheelMenuLatFractSecondsPrime[i] = i + "";
		}

		// Latitude Extra Prime One
		wheelMenuLatPrimeExtraOne = new String[10];
		for (int i = 0; i <= 9; i++) {
			wheelMenuLatPrimeExtraOne[i] = i + "";
		}

		// Latitude Extra Prime Two
		wheelMenuLatPrimeExtraTwo = new String[10];
		for (int i = 0; i <= 9; i++) {
			wheelMenuLatPrimeExtraTwo[i] = i + "";
		}

		// Latitude N or S
		wheelMenuNSPrime = new String[2];
		wheelMenuNSPrime[0] = "N";
		wheelMenuNSPrime[1] = "S";

		// Longitude degrees
		wheelMenuLongDegreesPrime = new String[180];
		for (int i = 0; i <= 179; i++) {
			wheelMenuLongDegreesPrime[i] = i + "°";
		}

		// Longitude minutes
		wheelMenuLongMinutesPrime = new String[60];
		for (int i = 0; i <= 59; i++) {
			wheelMenuLongMinutesPrime[i] = i + "'";
		}

		// Longitude seconds
		wheelMenuLongSecondsPrime = new String[10];
		for (int i = 0; i <= 9; i++) {
			wheelMenuLongSecondsPrime[i] = "." + i;
		}

		// Longitude seconds frac.
		wheelMenuLongFractSecondsPrime = new String[10];
		for (int i = 0; i <= 9; i++) {
			wheelMenuLongFractSecondsPrime[i] = String.valueOf(i);
		}

		// Longitude Extra One
		wheelMenuLongPrimeExtraOne = new String[10];
		for (int i = 0; i <= 9; i++) {
			wheelMenuLongPrimeExtraOne[i] = String.valueOf(i);
		}

		// Longitude Extra Two
		wheelMenuLongPrimeExtraTwo = new String[10];
		for (int i = 0; i <= 9; i++) {
			wheelMenuLongPrimeExtraTwo[i] = String.valueOf(i);
		}

		// Longitude W or E
		wheelMenuWEPrime = new String[2];
		wheelMenuWEPrime[0] = getString(R.string.west_short);
		wheelMenuWEPrime[1] = getString(R.string.east_short);

		// Latitude degrees
		mLatDegreesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatDegreesPrime));
		mLatDegreesWheelPrime.setVisibleItems(4);
		mLatDegreesWheelPrime.setCurrentItem(0);
		mLatDegreesWheelPrime.addChangingListener(changedListenerPrime);
		mLatDegreesWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Latitude minutes
		mLatMinutesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatMinutesPrime));
		mLatMinutesWheelPrime.setVisibleItems(4);
		mLatMinutesWheelPrime.setCurrentItem(0);
		mLatMinutesWheelPrime.addChangingListener(changedListenerPrime);
		mLatMinutesWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Latitude seconds
		mLatSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatSecondsPrime));
		mLatSecondsWheelPrime.setVisibleItems(4);
		mLatSecondsWheelPrime.setCurrentItem(0);
		mLatSecondsWheelPrime.addChangingListener(changedListenerPrime);
		mLatSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Latitude seconds frac.
		mLatFractSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatFractSecondsPrime));
		mLatFractSecondsWheelPrime.setVisibleItems(4);
		mLatFractSecondsWheelPrime.setCurrentItem(0);
		mLatFractSecondsWheelPrime.addChangingListener(changedListenerPrime);
		mLatFractSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Latitude Extra Prime One
		mLatExtraPrimeOne.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatPrimeExtraOne));
		mLatExtraPrimeOne.setVisibleItems(4);
		mLatExtraPrimeOne.setCurrentItem(0);
		mLatExtraPrimeOne.addChangingListener(changedListenerPrime);
		mLatExtraPrimeOne.addScrollingListener(scrolledListenerPrime);

		// Latitude Extra Prime Two
		mLatExtraPrimeTwo.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLatPrimeExtraTwo));
		mLatExtraPrimeTwo.setVisibleItems(4);
		mLatExtraPrimeTwo.setCurrentItem(0);
		mLatExtraPrimeTwo.addChangingListener(changedListenerPrime);
		mLatExtraPrimeTwo.addScrollingListener(scrolledListenerPrime);

		// Latitude NS
		mLatNSWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), wheelMenuNSPrime));
		mLatNSWheelPrime.setVisibleItems(2);
		mLatNSWheelPrime.setCurrentItem(0);
		mLatNSWheelPrime.addChangingListener(changedListenerPrime);
		mLatNSWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Longitude degrees
		mLongDegreesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongDegreesPrime));
		mLongDegreesWheelPrime.setVisibleItems(4);
		mLongDegreesWheelPrime.setCurrentItem(0);
		mLongDegreesWheelPrime.addChangingListener(changedListenerPrime);
		mLongDegreesWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Longitude minutes
		mLongMinutesWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongMinutesPrime));
		mLongMinutesWheelPrime.setVisibleItems(4);
		mLongMinutesWheelPrime.setCurrentItem(0);
		mLongMinutesWheelPrime.addChangingListener(changedListenerPrime);
		mLongMinutesWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Longitude seconds
		mLongSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongSecondsPrime));
		mLongSecondsWheelPrime.setVisibleItems(4);
		mLongSecondsWheelPrime.setCurrentItem(0);
		mLongSecondsWheelPrime.addChangingListener(changedListenerPrime);
		mLongSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Longitude seconds frac.
		mLongFractSecondsWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongFractSecondsPrime));
		mLongFractSecondsWheelPrime.setVisibleItems(4);
		mLongFractSecondsWheelPrime.setCurrentItem(0);
		mLongFractSecondsWheelPrime.addChangingListener(changedListenerPrime);
		mLongFractSecondsWheelPrime.addScrollingListener(scrolledListenerPrime);

		// Longitude extra prime 1
		mLongExtraPrimeOne.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongPrimeExtraOne));
		mLongExtraPrimeOne.setVisibleItems(4);
		mLongExtraPrimeOne.setCurrentItem(0);
		mLongExtraPrimeOne.addChangingListener(changedListenerPrime);
		mLongExtraPrimeOne.addScrollingListener(scrolledListenerPrime);

		// Longitude extra prime 2
		mLongExtraPrimeTwo.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuLongPrimeExtraTwo));
		mLongExtraPrimeTwo.setVisibleItems(4);
		mLongExtraPrimeTwo.setCurrentItem(0);
		mLongExtraPrimeTwo.addChangingListener(changedListenerPrime);
		mLongExtraPrimeTwo.addScrollingListener(scrolledListenerPrime);

		// Longitude WE
		mLongWEWheelPrime.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				wheelMenuWEPrime));
		mLongWEWheelPrime.setVisibleItems(2);
		mLongWEWheelPrime.setCurrentItem(0);
		mLongWEWheelPrime.addChangingListener(changedListenerPrime);
		mLongWEWheelPrime.addScrollingListener(scrolledListenerPrime);
	}

	/**
	 * Reads every seconds wheel into mCurSplittedPosition and converts it with
	 * Utility.makeLatLonFromComponents into mCurLat and mCurLong. It then rewrites both text
	 * fields and both display texts from the result.
	 */
	private void updateCoordinatesFromWheels() {

		// Get from wheels the default format.
		mCurSplittedPosition.LatDegrees = mLatDegreesWheel.getCurrentItem();
		mCurSplittedPosition.LatMinutes = mLatMinutesWheel.getCurrentItem();
		mCurSplittedPosition.LatSeconds = mLatSecondsWheel.getCurrentItem();
		mCurSplittedPosition.LatCents = mLatFractSecondsWheel.getCurrentItem();
		// Item 0 on the direction wheel means 'N'; any other item means 'S'.
		if (mLatNSWheel.getCurrentItem() == 0) {
			mCurSplittedPosition.LatDirection = 'N';
		} else {
			mCurSplittedPosition.LatDirection = 'S';
		}

		mCurSplittedPosition.LongDegrees = mLongDegreesWheel.getCurrentItem();
		mCurSplittedPosition.LongMinutes = mLongMinutesWheel.getCurrentItem();
		mCurSplittedPosition.LongSeconds = mLongSecondsWheel.getCurrentItem();
		mCurSplittedPosition.LongCents = mLongFractSecondsWheel.getCurrentItem();
		if (mLongWEWheel.getCurrentItem() == 0) {
			mCurSplittedPosition.LongDirection = 'W';
		} else {
			mCurSplittedPosition.LongDirection = 'E';
		}

		myGeoPoint temp = Utility.makeLatLonFromComponents(mCurSplittedPosition);
		mCurLat = temp.getLatitude();
		mCurLong = temp.getLongitude();

		// String.format uses the default locale and always prints six decimals, so 45.5 appears as
		// 45.500000. A later updateWheels call parses this text back with DecimalFormat.
		mLatitudeField.setText(String.format("%.6f", mCurLat));
		mLatitudeDegPrimeField.setText(Utility.shortformatCoordinateLatitude(mCurLat));
		mLongitudeField.setText(String.format("%.6f", mCurLong));
		mLongitudeDegPrimeField.setText(Utility.shortformatCoordinateLongitude(mCurLong));
	}

	/**
	 * Prime version of updateCoordinatesFromWheels. The digit wheels are read in order into
	 * Decimal1 to Decimal4, then Utility.makeLatLonFromComponentsPrime builds the point.
	 */
	private void updateCoordinatesFromWheelsPrime() {

		mCurSplittedPositionPrime.LatDegreesPrime = mLatDegreesWheelPrime.getCurrentItem();
		mCurSplittedPositionPrime.LatMinutesPrime = mLatMinutesWheelPrime.getCurrentItem();
		// The wheel in mLatSecondsWheelPrime, the one with the leading-point menu, supplies the
		// first decimal digit.
		mCurSplittedPositionPrime.LatDecimal1Prime = mLatSecondsWheelPrime.getCurrentItem();
		mCurSplittedPositionPrime.LatDecimal2Prime = mLatFractSecondsWheelPrime.getCurrentItem();
		mCurSplittedPositionPrime.LatDecimal3Prime = mLatExtraPrimeOne.getCurrentItem();
		mCurSplittedPositionPrime.LatDecimal4Prime = mLatExtraPrimeTwo.getCurrentItem();
		if (mLatNSWheelPrime.getCurrentItem() == 0) {
			mCurSplittedPositionPrime.LatDirectionPrime = 'N';
		} else {
			mCurSplittedPositionPrime.LatDirectionPrime = 'S';
		}

		mCurSplittedPositionPrime.LongDegreesPrime = mLongDegreesWheelPrime.getCurrentItem();
		mCurSplittedPositionPrime.LongMinutesPrime = mLongMinutesWheelPrime.getCurrentItem();
		mCurSplittedPositionPrime.LongDecimal1Prime = mLongSecondsWheelPrime.getCurrentItem();
		mCurSplittedPositionPrime.LongDecimal2Prime = mLongFractSecondsWheelPrime.getCurrentItem();
		mCurSplittedPositionPrime.LongDecimal3Prime = mLongExtraPrimeOne.getCurrentItem();
		mCurSplittedPositionPrime.LongDecimal4Prime = mLongExtraPrimeTwo.getCurrentItem();

		if (mLongWEWheelPrime.getCurrentItem() == 0) {
			mCurSplittedPositionPrime.LongDirectionPrime = 'W';
		} else {
			mCurSplittedPositionPrime.LongDirectionPrime = 'E';
		}

		myGeoPoint temp = Utility.makeLatLonFromComponentsPrime(mCurSplittedPositionPrime);
		mCurLat = temp.getLatitude();
		mCurLong = temp.getLongitude();

		mLatitudeField.setText(String.format("%.6f", mCurLat));
		mLatitudeDegPrimeField.setText(Utility.formatCoordinateLatitudeDegreeDecimalPrime(mCurLat));
		mLongitudeField.setText(String.format("%.6f", mCurLong));
		mLongitudeDegPrimeField.setText(Utility.formatCoordinateLongitudeDegreeDecimalPrime(mCurLong));
	}

	/**
	 * Parses both text fields into mCurLat and mCurLong, splits the point with
	 * Utility.splitLatLonInComponents, and sets each seconds wheel to the matching component. This
	 * is the only path from text to the seconds wheels.
	 */
	private void updateWheelsFromCoordinates() {

		// Get from editor the Decimal coordinates
		DecimalFormat df = new DecimalFormat("#.######");
		// If a field fails to parse, the exception is printed and the previous working value is
		// kept for that axis.
		try {
			mCurLat = df.parse(mLatitudeField.getText().toString()).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			mCurLong = df.parse(mLongitudeField.getText().toString()).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A new split object replaces the old one, so the next wheel-to-text conversion starts
		// from these values.
		mCurSplittedPosition = Utility.splitLatLonInComponents(new myGeoPoint(mCurLat, mCurLong));
		// The component values are used directly as item indexes, which is correct only because
		// each wheel menu starts at 0.
		mLatDegreesWheel.setCurrentItem(mCurSplittedPosition.LatDegrees);
		mLatMinutesWheel.setCurrentItem(mCurSplittedPosition.LatMinutes);
		mLatSecondsWheel.setCurrentItem(mCurSplittedPosition.LatSeconds);
		mLatFractSecondsWheel.setCurrentItem(mCurSplittedPosition.LatCents);
		// Any direction other than 'N' selects item 1, the south entry.
		if (mCurSplittedPosition.LatDirection == 'N') {
			mLatNSWheel.setCurrentItem(0);
		} else {
			mLatNSWheel.setCurrentItem(1);
		}

		mLongDegreesWheel.setCurrentItem(mCurSplittedPosition.LongDegrees);
		mLongMinutesWheel.setCurrentItem(mCurSplittedPosition.LongMinutes);
		mLongSecondsWheel.setCurrentItem(mCurSplittedPosition.LongSeconds);
		mLongFractSecondsWheel.setCurrentItem(mCurSplittedPosition.LongCents);
		if (mCurSplittedPosition.LongDirection == 'W') {
			mLongWEWheel.setCurrentItem(0);
		} else {
			mLongWEWheel.setCurrentItem(1);
		}
	}

	/**
	 * Prime counterpart of updateWheelsFromCoordinates. It parses the same two fields, splits the
	 * point with Utility.splitLatLonInComponentsPrime, and puts the four decimal digits on the
	 * four digit wheels in order.
	 */
	private void updateWheelsFromCoordinatesPrime() {

		// Get from editor the Decimal coordinates
		DecimalFormat df = new DecimalFormat("#.######");
		try {
			mCurLat = df.parse(mLatitudeField.getText().toString()).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			mCurLong = df.parse(mLongitudeField.getText().toString()).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// As in the seconds version, each digit value is used as a wheel index, since the digit
		// menus hold 0 to 9 at indexes 0 to 9.
		mCurSplittedPositionPrime = Utility.splitLatLonInComponentsPrime(new myGeoPoint(mCurLat, mCurLong));
		mLatDegreesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatDegreesPrime);
		mLatMinutesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatMinutesPrime);
		mLatSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatDecimal1Prime);
		mLatFractSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LatDecimal2Prime);
		mLatExtraPrimeOne.setCurrentItem(mCurSplittedPositionPrime.LatDecimal3Prime);
		mLatExtraPrimeTwo.setCurrentItem(mCurSplittedPositionPrime.LatDecimal4Prime);

		if (mCurSplittedPositionPrime.LatDirectionPrime == 'N') {
			mLatNSWheelPrime.setCurrentItem(0);
		} else {
			mLatNSWheelPrime.setCurrentItem(1);
		}

		mLongDegreesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongDegreesPrime);
		mLongMinutesWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongMinutesPrime);
		mLongSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongDecimal1Prime);
		mLongFractSecondsWheelPrime.setCurrentItem(mCurSplittedPositionPrime.LongDecimal2Prime);
		mLongExtraPrimeOne.setCurrentItem(mCurSplittedPositionPrime.LongDecimal3Prime);
		mLongExtraPrimeTwo.setCurrentItem(mCurSplittedPositionPrime.LongDecimal4Prime);
		if (mCurSplittedPositionPrime.LongDirectionPrime == 'W') {
			mLongWEWheelPrime.setCurrentItem(0);
		} else {
			mLongWEWheelPrime.setCurrentItem(1);
		}
	}

	/**
	 * Returns control in one of three ways. Edit-screen callers get a fragment result. During
	 * route editing the back stack is popped and a "Coordinate" result is sent. Otherwise the
	 * current coordinates are broadcast.
	 */
	private void closeMyFragment(){
		Bundle result = new Bundle();
		// In edit-screen mode this fragment does not pop itself; the result under
		// "com.ixvimex.EditFragment" only signals that the coordinates were handled.
		if(mEditCaller){
			//Singular mode for editing waypoints
			result.putBoolean("Coordinate", true);
			getParentFragmentManager().setFragmentResult("com.ixvimex.EditFragment", result);
		}else if(RouteManager.get() != null && RouteManager.get().isEditing()){
			// The touched point goes into the result only after a confirm, so a listener that
			// finds no EXTRA_TOUCHED_POINT in the bundle can tell that nothing changed.
			if(mConfirmedChanges){
				result.putSerializable(MarkerCoordinatesFragment.EXTRA_TOUCHED_POINT, getActivity().getIntent().getSerializableExtra(MarkerCoordinatesFragment.EXTRA_TOUCHED_POINT));
				getParentFragmentManager().popBackStack();
			} else {
				getParentFragmentManager().popBackStack();
			}
			// The result is sent after the pop in both cases. An unconfirmed close sends an empty
			// bundle.
			getParentFragmentManager().setFragmentResult("Coordinate", result);
		} else {
			// Outside route editing, this fragment only broadcasts; closing it is left to whoever
			// handles the broadcast.
			sendMainMenuClosedAction();
		}
	}
	
	private void sendMainMenuClosedAction(){
		Intent intent = new Intent("Gec_Event_Mainmenuclosed");
		// Sends the working values as shown on screen, in latitude then longitude order. They may
		// differ from the marker's stored position when nothing was confirmed.
		intent.putExtra("Coordinate", new double[]{mCurLat, mCurLong});
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);		
	}
	
	private void updateStatus() {
	}
}
