/*
 * Shows the details of one stored track. It reads the track id from the fragment arguments or the
 * host intent, loads the track and its points through TrackManager, and fills the layout from the
 * track's fields and from a JSON array saved with the track. calculateGraphsData runs in onCreate
 * and fills static series and bounds; onCreateView then hands them to the altitude chart through
 * resetViewportAltezza, so onCreate must finish before the view is built. Buttons open child
 * fragments in the shared container, share the track, start or stop navigation, or delete it, and
 * each outcome is announced by a local broadcast. When online, a background request fetches a
 * fresh rating; a changed value is patched into the JSON and written to the database in onDestroy.
 */
package com.ixvimex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;
import com.ixvimex.support.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryInfoFragment extends Fragment {
	/**
	 * Argument key for the track id, read as a long. A missing key yields -1, which onCreate
	 * treats as "no track".
	 */
	public static final String EXTRA_TRACK_ID = "com.ixvimex.TrackInfo.track_id";
	public static final String EXTRA_TRACK_CENTER_ONMAP = "com.ixvimex.TrackInfo.trackIsCentered";
	public static final String TAG = "TrackInfoFragment";
	private TextView mNameField, mDateField, mDescriptionField;
	private TextView mTotalDistanceField, mTotalTimeField, mMaxSpeedField, mMediumSpeedField;
	private TextView mMinAltitudeField, mMaxAltitudeField;
	/**
	 * Base of the rating query; onCreateView appends the tour id read from the track JSON and
	 * passes the result to GetNewRating.
	 */
	private String getRatingLink = com.ixvimex.constants.ServerBase.TRAILS + "/GetMediaRating.php?tourid=";
	private SharedPreferences mPrefs;
	private ImageButton mBack_ib, mOnMapButton, mShareButton, mPlayButton, mDeleteButton;

	private ImageView mTrackIconField;
	private Bundle mTrackInfo;
	private Context mAppContext;
	private TrackManager mTrackManager;
	private UserDatabaseHelper mHelper;
	private Track mTrack;
	private int mColorButtonsResID;
	/**
	 * Set only by the rating task's onPostExecute, on the UI thread, and read in onDestroy to
	 * decide whether newJsonString must be saved.
	 */
	private boolean needUpdateJson = false;
	private String newJsonString = "";
	/**
	 * These chart fields are static, so every instance shares them: each run of
	 * calculateGraphsData replaces the series and bounds seen by any other instance.
	 */
	public static LineChartView mAltitudeGraph, mSpeedGraph;
	public static int mAltitudeGraphTotalDistance;
	public static long mSpeedGraphMaxTime;
	public static long mSpeedGraphMinTime;
	public static LineChartData mAltitudeGraphData, mSpeedGraphData;
	public static List<Line> lines, linesVelocita;
	/**
	 * Sized to the point count. The altitude arrays are filled only for points whose altitude is
	 * non-zero, so their tail can stay at 0.
	 */
	static int[] arrayDistanza, arrayAltitudine, arraySecondi, arrayVelocita;
	public static int altitudineMassima, altitudideMinima;
	public static double velocitaMassima, velocitaMinima;
	public static Hashtable<Integer, Integer> dizionarioValoriAltitudine, dizionarioValoriVelocita;
	/**
	 * Counters start at 1, and each array write uses count - 1 as its index.
	 */
	static int contaRecordAltitudine, contaRecordVelocita;






	/**
	 * Fetches the URL given as the first argument on a background thread and returns the response
	 * body. It returns null when the status is not 200 or a URL or I/O exception is caught.
	 */
	public class GetNewRating extends AsyncTask<String, Void, String> {
		String server_response;

		@Override
		protected String doInBackground(String... strings) {

			URL url;
			HttpURLConnection urlConnection = null;
			try {
				url = new URL(strings[0]);

				urlConnection = (HttpURLConnection) url.openConnection();

				int responseCode = urlConnection.getResponseCode();

				// Any other status leaves server_response null, and that null is returned as the
				// result.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					server_response = readStream(urlConnection.getInputStream());
					Log.v("newrating", server_response);

				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return server_response;

		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The base handler only logs the result; onCreateView overrides it to compare the
			// result with the stored rating.
			Log.e("Response", "" + server_response);


		}
	}

	/**
	 * Joins all lines with no separators between them, so "a\nb" becomes "ab". An I/O error in
	 * mid-read returns whatever text was read up to that point.
	 */
	private String readStream(InputStream inputStream) {
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return response.toString();
	}

	/**
	 * Builds the URL by plain concatenation and blocks the calling thread through get() until the
	 * background request ends. It therefore waits on the network, and it passes on any
	 * ExecutionException or InterruptedException.
	 */
	public String getUpdateRating(String tourIdRate, String getRatingLink) throws ExecutionException, InterruptedException {
		String urlRate = getRatingLink + tourIdRate;
		String server_response = new ItineraryInfoFragment.GetNewRating().execute(urlRate).get();
		return server_response;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the color resource by name at run time; calculateGraphsData uses the id it gets
		// to color both chart lines.
		mColorButtonsResID = getActivity().getResources().getIdentifier("text_color", "color", getActivity().getPackageName());

		// The fragment arguments take precedence. The host activity's intent extras are used only
		// when no arguments were set.
		mTrackInfo = getArguments();
		if (mTrackInfo == null) {
			mTrackInfo = getActivity().getIntent().getExtras();
		}
		long settedTrackId = -1;
		if (mTrackInfo != null) {
			settedTrackId = mTrackInfo.getLong(EXTRA_TRACK_ID, -1);
		}

		mHelper = UserDatabaseHelper.get(mAppContext);
		mTrackManager = TrackManager.get();

		// With no id, mTrack stays null. onCreateView then returns the bare layout with only the
		// back button wired, and no graph data is computed.
		if (settedTrackId != -1) {
			mTrack = mTrackManager.getTrack(settedTrackId);
			calculateGraphsData();
			// TrackManager holds this single listener, and onDestroy clears it. The UI refreshes
			// only when the changed id matches the track shown here.
			mTrackManager.setTrackChangeListener(new TrackManager.TrackChangeListener() {
				@Override
				public void onTrackChanged(long trackId) {
					if (trackId == mTrack.getId()) {
						updateUI();
					}
				}
			});
		} else {
			Log.i(TAG, "Called info with unexisting ID");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Persists the patched JSON only when the rating task saw a value that differs from the
		// stored one; otherwise the database is left untouched.
		if (needUpdateJson) {
			mTrack.setJsonstring(newJsonString);
			mHelper.updateTrackDetails(mTrack);
		}
		mTrackManager.setTrackChangeListener(null);
	}

	@Override
	public void onDestroyView() {
		// Clears the static chart reference only if it still points at this view's chart, so a
		// chart set by a newer instance stays in place.
		if (getView() != null && mAltitudeGraph == getView().findViewById(R.id.chartAltitude)) {
			mAltitudeGraph = null;
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		View myView = inflater.inflate(R.layout.itinerary_info, parent, false);
		mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
		mBack_ib = (ImageButton) myView.findViewById(R.id.ib_itinerary_back);
		mBack_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMyFragment(false);
			}
		});
		// Without a track only the back button works; every other view keeps its layout defaults.
		if (mTrack == null) {
			return myView;
		}

		View nomeItinerario = myView.findViewById(R.id.ll_ItineraryInfoName);
		nomeItinerario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dettagliTracciaSettaggi();
			}
		});
		View btnItineraryInfoGoSettings = myView.findViewById(R.id.ib_ItineraryInfoGoSettings);
		btnItineraryInfoGoSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dettagliTracciaSettaggi();
			}
		});

		View altitudeButton = myView.findViewById(R.id.altitudeButton);
		altitudeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dettagliItinerariAltitudine();


			}
		});

		TextView difficultyLabel = (TextView) myView.findViewById(R.id.difficultyLabel);
		TextView lengthLabel = (TextView) myView.findViewById(R.id.lengthLabel);
		TextView timeLabel = (TextView) myView.findViewById(R.id.timeLabel);
		TextView sourceLabel = (TextView) myView.findViewById(R.id.sourceLabel);
		TextView evaluateLabel = (TextView) myView.findViewById(R.id.evalutateLabel);
		RatingBar myRatingBar = (RatingBar) myView.findViewById(R.id.ratingBarFH);
		// Parsing del file json salvato nei dati di traccia
		String json = mTrack.getJsonstring();
		JSONArray array = null;

		String urltracksource = "";
		String urlinformation = "";
		String ratingURLTrack = null;
		String tourId = "";
		String ratingTxt = "";
		final String urlOut;
		try {
			array = new JSONArray(json);

			JSONObject obj = array.getJSONObject(0);
			timeLabel.setText(Utility.spannableStringForTimeString(obj.getString("time"), getContext()));
			String diff = obj.getString("difficulty");
			// "0" shows a placeholder and "1" to "5" map to short difficulty strings; any other
			// value leaves the label as the layout set it.
			if (diff.equals("0")) {
				difficultyLabel.setText("???");
			} else if (diff.equals("1")) {
				difficultyLabel.setText(R.string.difficoltà_1_breve);
			} else if (diff.equals("2")) {
				difficultyLabel.setText(R.string.difficoltà_2_breve);
			} else if (diff.equals("3")) {
				difficultyLabel.setText(R.string.difficoltà_3_breve);
			} else if (diff.equals("4")) {
				difficultyLabel.setText(R.string.difficoltà_4_breve);
			} else if (diff.equals("5")) {
				difficultyLabel.setText(R.string.difficoltà_5_breve);
			}
			lengthLabel.setText(Utility.spannableStringForUnits(Utility.distanceString(mTrack.getTotalDistance(), true), getContext()));
			urltracksource = obj.getString("linksource");
			urlinformation = obj.getString("linkdetails");

			TextView startName = (TextView) myView.findViewById(R.id.startingFieldLabel);
			startName.setText(obj.getString("startlocation"));
			TextView endName = (TextView) myView.findViewById(R.id.endingFieldLabel);
			endName.setText(obj.getString("endlocation"));
			tourId = obj.getString("id");
			// Rating page for this tour; when a user is logged in, the account name is appended as
			// a second query parameter.
			ratingURLTrack = com.ixvimex.constants.ServerBase.TRAILS + "/RatingSentiero.html?ClickedID=" + tourId;
			if (GECServer.get().isUserLoggedIn()){
				ratingURLTrack+="&user="+GECServer.get().userGECAccountName();
			}
			sourceLabel.setText(obj.getString("sourcename"));
			ratingTxt = obj.getString("mediarating");
			// A decimal comma is swapped for a dot so Float.valueOf can parse it, e.g. "3,5"
			// becomes 3.5.
			String FriendRating = ratingTxt.replace(",", ".");
			// The literal text "null" means no rating yet: the bar is hidden and a prompt to rate
			// takes its place.
			if (ratingTxt.equals("null") == false) {
				evaluateLabel.setVisibility(View.GONE);
				myRatingBar.setVisibility(View.VISIBLE);
				myRatingBar.setRating(Float.valueOf(FriendRating));

			} else {
				myRatingBar.setVisibility(View.GONE);
				evaluateLabel.setVisibility(View.VISIBLE);
				evaluateLabel.setText(R.string.valuta_itinerario);
			}
			ImageView img = (ImageView) myView.findViewById(R.id.logoImage);
			// Only when logo is "1" is a logo loaded: the "images/" prefix is stripped and the
			// file is read from the local image directory, so "images/a.png" becomes that
			// directory plus "/a.png".
			if (obj.getString("logo").equals("1")) {
				String filename = obj.getString("sourcelogo").replace("images/", "");
				String mPath = MobileAppConstants.dirIMAGEFH + "/" + filename;
				BitmapFactory.decodeFile(mPath);
				img.setImageBitmap(BitmapFactory.decodeFile(mPath));
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
		// The details link is preferred. The source link is the fallback and may itself be empty
		// if parsing stopped early.
		if(urlinformation.equals("")==false) urlOut=urlinformation;
		else urlOut = urltracksource;
		mNameField = (TextView) myView.findViewById(R.id.textViewTrackInfoName);
		mNameField.setText(mTrack.getName());
		mDescriptionField = (TextView) myView.findViewById(R.id.textViewTrackInfoDescription);
		mDescriptionField.setText(mTrack.getDescription());
		ImageButton sourceButton = (ImageButton) myView.findViewById(R.id.sourceButton);
		sourceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no network, a warning dialog whose OK button does nothing is shown in place
				// of the web page.
				if(NetworkStatusReceiver.isNetworkAvailable()) {
					sourceSiteWebLaunch(urlOut);
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getContext().getString(R.string.avviso_internet))
								.setTitle(getContext().getString(R.string.attenzione));

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		// Copied to a final local so the listener can capture it; it is still null if parsing
		// failed before the id was read.
		final String reviewLink = ratingURLTrack;
		ImageButton commentButton = (ImageButton) myView.findViewById(R.id.commentButton);
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(NetworkStatusReceiver.isNetworkAvailable()) {
					sourceSiteWebLaunch(reviewLink);
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getContext().getString(R.string.avviso_internet))
							.setTitle(getContext().getString(R.string.attenzione));

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		ImageButton detailsInfoButton = (ImageButton) myView.findViewById(R.id.detailsInfoButton);
		detailsInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchIteneraryDetails(mTrack);
			}
		});
		mTrackIconField = (ImageView) myView.findViewById(R.id.imageViewTrackInfoIcon);
		int trackColor = mTrack.getColor();
		mTrackIconField.setImageResource(R.drawable.trackforlist);
		// Color codes 1 to 7 select fixed colors and any other code falls back to red; updateUI
		// repeats this mapping.
		switch (trackColor) {
			case 1:
				mTrackIconField.setBackgroundColor(Color.RED);
				break;
			case 2:
				mTrackIconField.setBackgroundColor(Color.YELLOW);
				break;
			case 3:
				mTrackIconField.setBackgroundColor(Color.GREEN);
				break;
			case 4:
				mTrackIconField.setBackgroundColor(Color.BLUE);
				break;
			case 5:
				mTrackIconField.setBackgroundColor(Color.MAGENTA);
				break;
			case 6:
				mTrackIconField.setBackgroundColor(Color.WHITE);
				break;
			case 7:
				mTrackIconField.setBackgroundColor(Color.BLACK);
				break;
			default:
				mTrackIconField.setBackgroundColor(Color.RED);
		}
		// The altitude block is made visible only for one app type, compared without regard to
		// case; otherwise it keeps the layout's visibility.
		if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
			myView.findViewById(R.id.layoutAltitudeInfo).setVisibility(View.VISIBLE);
		}
		mMinAltitudeField = (TextView) myView.findViewById(R.id.textViewTrackInfoMinAltitude);
		mMinAltitudeField.setText(Utility.spannableStringForUnits(Utility.altString(mTrack.getAltitudeMin()), getContext()));
		mMaxAltitudeField = (TextView) myView.findViewById(R.id.textViewTrackInfoMaxAltitude);
		mMaxAltitudeField.setText(Utility.spannableStringForUnits(Utility.altString(mTrack.getAltitudeMax()), getContext()));


		// The data was built in onCreate. Automatic viewport calculation is turned off so the
		// bounds set by resetViewportAltezza are not overwritten.
		mAltitudeGraph = (LineChartView) myView.findViewById(R.id.chartAltitude);
		mAltitudeGraph.setLineChartData(mAltitudeGraphData);
		mAltitudeGraph.setViewportCalculationEnabled(false);
		resetViewportAltezza();

		mOnMapButton = (ImageButton) myView.findViewById(R.id.imageButtonTrackInfoShowOnMap);

		mOnMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Centers the map on the track, passing 0 as the second argument, then tells
				// listeners the map was centered.
				mTrackManager.centerTrack(mTrack, 0);
				sendActionMapCentered();
			}
		});
		mShareButton = (ImageButton) myView.findViewById(R.id.imageButtonTrackInfoShare);
		mShareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				long selectedTrackId = mTrack.getId();
				Log.i("Want to share Track", "Selected track id: " + selectedTrackId);
				FragmentTransaction ft = getActivity().getFragmentManager()
						.beginTransaction();
				// 9: popup per la scelta della modalita' di condivisione
				DialogPopup dlgShare = DialogPopup.newInstanceRecPopup(9, view.getLeft(), view.getTop());

				// Popup choices 1, 2 and 3 map in reverse to modes 2, 1 and 0 passed to
				// downloadTrackForSharing; any other value does nothing.
				dlgShare.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
					@Override
					public void returnValue(int value) {
						// ogni scelta del popup corrisponde a una modalita' di condivisione della traccia
						if (value == 1)
							mTrackManager.downloadTrackForSharing(view, getActivity(), mTrack, 2);
						if (value == 2)
							mTrackManager.downloadTrackForSharing(view, getActivity(), mTrack, 1);
						if (value == 3)
							mTrackManager.downloadTrackForSharing(view, getActivity(), mTrack, 0);
					}
				});
				dlgShare.show(ft, "popup");
			}
		});

		mPlayButton = (ImageButton) myView.findViewById(R.id.imageButtonTrackInfoPlay);
		// Route mode 2 shows the start icon. Any other mode shows the stop icon tinted with the
		// ARGB value 0xFF0000FF, opaque blue.
		if (mTrack.getRouteMode() == 2) {
			mPlayButton.setImageResource(R.drawable.route_active_start);
		} else {
			mPlayButton.setImageResource(R.drawable.route_active_stop);

			int defaultColor = 0xFF0000FF;
			mPlayButton.setColorFilter((defaultColor));

		}
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Mode 2 offers to start navigation; any other mode stops it, finishes the host
				// activity, refreshes the UI and broadcasts the end.
				if (mTrack.getRouteMode() == 2) {
					FragmentTransaction ft = getActivity().getFragmentManager()
							.beginTransaction();
					// 16: popup di avvio navigazione (14 = ripercorri, 15 = percorri al contrario)
					final DialogPopup dlgStartNavigation = DialogPopup.newInstanceRecPopup(16, view.getLeft(), view.getTop());
					dlgStartNavigation.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
						@Override
						public void returnValue(int methodOfUse) {
							if (methodOfUse == 14) {
								mTrackManager.startNavigation(mTrack, false);
								updateUI();
								sendNavigationStarted();
							}
							if (methodOfUse == 15) {
								mTrackManager.startNavigation(mTrack, true);
								updateUI();
								sendNavigationStarted();
							}
						}
					});
					// When an anchor alarm is active, the user must confirm first. OK broadcasts a
					// finish-search event, turns the alarm off and only then shows the navigation
					// popup; the negative button leaves everything unchanged.
					if (AnchorAlarmManager.get().anchorActive()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getString(R.string.ancoraggio_rotta_conflitto))
									.setTitle(getString(R.string.attenzione))
									.setIcon(R.drawable.gec_share);

						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent("Gec_Event_FinishSearch");
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
								AnchorAlarmManager.get().setAnchorActive(false);
								// Reuses the transaction created before the confirmation dialog,
								// so the popup is shown with it only after the user agrees.
								dlgStartNavigation.show(ft, "popup");
							}
						});
						builder.setNegativeButton(R.string.visibility_off, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						dlgStartNavigation.show(ft, "popup");
					}


				} else {
					mTrackManager.stopNavigation(mTrack);
					((Activity) view.getContext()).finish();
					updateUI();
					sendNavigationEnded();
				}
			}
		});
		mDeleteButton = (ImageButton) myView.findViewById(R.id.imageButtonTrackInfoDelete);
		mDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				FragmentTransaction ft = getActivity().getFragmentManager()
						.beginTransaction();
				// 19: popup di conferma cancellazione (15 = confermata)
				DialogPopup dlgPopup = DialogPopup.newInstanceRecPopup(19, view.getLeft(), view.getTop());
				dlgPopup.setDialogReturnListener(new DialogPopup.dialogReturnListener() {
					@Override
					public void returnValue(int confirmed) {
						// Only 15 counts as confirmation: the track is deleted, this fragment
						// closes, and the deletion is broadcast in that order.
						if (confirmed == 15) {
							mTrackManager.deleteTrackById(mTrack.getId());
							closeMyFragment(false);
							sendActionTrackDeleted();
						}
					}
				});
				dlgPopup.show(ft, "popup");
			}
		});
		// The rating is refreshed only when a network is available. The override compares the
		// fetched value with the rating read from the JSON.
		if(NetworkStatusReceiver.isNetworkAvailable()) {
			final String oldRatingTxt = ratingTxt;
			new GetNewRating() {
				@Override
				protected void onPostExecute(String newRating) {
					super.onPostExecute(newRating);
					if (newRating != null && !newRating.equals("")) {
						if (!newRating.equals(oldRatingTxt)) {
							// Patches by plain text replacement of the exact "mediarating":"old"
							// pair. For example, old 4,5 and new 4.0 turn "mediarating":"4,5" into
							// "mediarating":"4.0"; if the text is not found, the string stays
							// equal to json but the flag is still set.
							newJsonString = json.replace("\"mediarating\":\"" + oldRatingTxt + "\"", "\"mediarating\":\"" + newRating + "\"");
							needUpdateJson = true;
						}
					}
				}
			}.execute(getRatingLink + tourId);
		}
		return myView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sent through the application-level context provider, not getActivity(), as are the
	 * navigation broadcasts below.
	 */
	private void sendMainMenuClosedAction() {
		Intent intent = new Intent("Gec_Event_Trackinfomenuclosed");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

	public void sendActionMapCentered() {
		Intent intent = new Intent("Gec_Event_MapCenteredOnUserData");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}



	public void sendActionTrackDeleted() {
		Intent intent = new Intent("Gec_Event_MarkerDeleted");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}



	/**
	 * Each child screen is added on top of this fragment in the same container and pushed on the
	 * back stack so Back returns here; each one receives the same mTrackInfo bundle.
	 */
	private void launchIteneraryDetails(Track selectedTrack) {
		FragmentManager fm = getActivity().getSupportFragmentManager();

		ItineraryDetailsFragment itinerarydetails = new ItineraryDetailsFragment();

		itinerarydetails.setArguments(mTrackInfo);
		fm.beginTransaction().add(R.id.fragmentContainer, itinerarydetails).addToBackStack("ItineraryDetails").commit();


	}

	private void sourceSiteWebLaunch(String urlsource) {
		FragmentManager fm = getActivity().getSupportFragmentManager();

		SourceWebFragment sourceweb = new SourceWebFragment();
		// The URL is written into mTrackInfo itself, which may be this fragment's own arguments
		// object, so the key stays there for later child fragments too.
		mTrackInfo.putString("urlToLoad", urlsource);
		sourceweb.setArguments(mTrackInfo);
		fm.beginTransaction().add(R.id.fragmentContainer, sourceweb).addToBackStack("SourceWeb").commit();


	}

	public void dettagliItinerariAltitudine() {
		FragmentManager fm = getActivity().getSupportFragmentManager();

		ItineraryAltitudeFragment altitudeTrack = new ItineraryAltitudeFragment();
		altitudeTrack.setArguments(mTrackInfo);
		fm.beginTransaction().add(R.id.fragmentContainer, altitudeTrack).addToBackStack("AltitudeTrack").commit();


	}

	/**
	 * Removes this fragment, then either finishes the activity in tutorial mode or pops the back
	 * stack and broadcasts that the menu closed. Every call shown here passes false.
	 */
	private void closeMyFragment(boolean tutorialmode) {
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(this).commit();
		if (tutorialmode)
			getActivity().finish();
		else {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			fragmentManager.popBackStack();
			sendMainMenuClosedAction();


		}
	}

	private void sendNavigationEnded() {
		Intent intent = new Intent("Gec_Event_NavigationEnded");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

	private void sendNavigationStarted() {
		Intent intent = new Intent("Gec_Event_NavigationStarted");
		LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
	}

	public void dettagliTracciaSettaggi() {
		FragmentManager fm = getActivity().getSupportFragmentManager();

		TrackSettingsFragment settingstrack = new TrackSettingsFragment();

		settingstrack.setArguments(mTrackInfo);
		fm.beginTransaction().add(R.id.fragmentContainer, settingstrack).addToBackStack("SettingsTrack").commit();


	}

	/**
	 * Refreshes the fields a track change can affect. The altitude texts here are plain strings,
	 * without the unit styling that onCreateView applies.
	 */
	public void updateUI() {
		mNameField.setText(mTrack.getName());
		mDescriptionField.setText(mTrack.getDescription());
		mMinAltitudeField.setText(Utility.altString(mTrack.getAltitudeMin()));
		mMaxAltitudeField.setText(Utility.altString(mTrack.getAltitudeMax()));
		int trackColor = mTrack.getColor();
		switch (trackColor) {
			case 1:
				mTrackIconField.setBackgroundColor(Color.RED);
				break;
			case 2:
				mTrackIconField.setBackgroundColor(Color.YELLOW);
				break;
			case 3:
				mTrackIconField.setBackgroundColor(Color.GREEN);
				break;
			case 4:
				mTrackIconField.setBackgroundColor(Color.BLUE);
				break;
			case 5:
				mTrackIconField.setBackgroundColor(Color.MAGENTA);
				break;
			case 6:
				mTrackIconField.setBackgroundColor(Color.WHITE);
				break;
			case 7:
				mTrackIconField.setBackgroundColor(Color.BLACK);
				break;
			default:
				mTrackIconField.setBackgroundColor(Color.RED);
		}
	}

	/**
	 * Makes one pass over the track's points to build two series: altitude against cumulative
	 * distance, and speed against seconds since the first point. Results go into the static
	 * fields.
	 */
	private void calculateGraphsData() {
		// Starting with max 0 and min 30000 lets the first altitude replace both. If no point has
		// a non-zero altitude, the min stays at 30000.
		altitudineMassima = 0;
		altitudideMinima = 30000;
		mAltitudeGraphTotalDistance = 0;
		dizionarioValoriAltitudine = new Hashtable<Integer, Integer>();
		lines = new ArrayList<Line>();
		List<PointValue> values = new ArrayList<PointValue>();

		// variabili per grafico velocita
		velocitaMassima = 0;
		velocitaMinima = 1000;
		dizionarioValoriVelocita = new Hashtable<Integer, Integer>();
		linesVelocita = new ArrayList<Line>();
		List<PointValue> valuesVelocita = new ArrayList<PointValue>();
		contaRecordAltitudine = 1;
		contaRecordVelocita = 1;
		mSpeedGraphMinTime = 0;
		mSpeedGraphMaxTime = 0;
		long startTime = 0;
		//fine variabili grafico velocita

		TrackPoint mPoint;

		UserDatabaseHelper.TrackPointCursor cursor = mTrackManager.getPointsCursorForTrack(mTrack);
		Log.d("PROVA", "Numero record: " + cursor.getCount());

		arrayDistanza = new int[cursor.getCount()];
		arrayAltitudine = new int[cursor.getCount()];
		arraySecondi = new int[cursor.getCount()];
		arrayVelocita = new int[cursor.getCount()];


		if (cursor.moveToFirst()) {
			int secondiDaInizio = 0;
			do {
				mPoint = cursor.getTrackPoint();
				int alt = (int) mPoint.getAltitude();
				// Zero-altitude points are left out of the altitude series, and their distance is
				// not added to the running total. Negative values pass this check and are then
				// clamped to 0.
				if (alt != 0) {
					if (alt < 0) alt = 0;                        //PRENDO SOLO LE ALTITUDINI POSITIVE
					int dist = (int) mPoint.getDistMod();
					mAltitudeGraphTotalDistance += dist;
					// Keyed by cumulative distance, so a point with zero distance overwrites the
					// previous entry in the table, while the arrays keep both points.
					dizionarioValoriAltitudine.put(mAltitudeGraphTotalDistance, alt);
					arrayDistanza[contaRecordAltitudine - 1] = mAltitudeGraphTotalDistance;
					arrayAltitudine[contaRecordAltitudine - 1] = alt;
					contaRecordAltitudine += 1;

					//inserisco anche le corrette unita' di misura
					if (Utility.getDistanceUnit() != Utility.lenghtUnitEnum.lenghtUnitKm) alt = (int) (alt * 3.280839895);
					if (alt > altitudineMassima) altitudineMassima = alt;
					if (alt < altitudideMinima) altitudideMinima = alt;

					values.add(new PointValue(mAltitudeGraphTotalDistance, alt));

				}

				//prendo la velocita Modificata del punto
				double velocitaumask = mPoint.getSpeedMod();
				if (velocitaumask < 0) {
					velocitaumask = 0;
				}
				double maxSpeed = mTrack.getMaxSpeed();
				if (velocitaumask > maxSpeed) {
					velocitaumask = mTrack.getMaxSpeed();
				}

				long timeUM = mPoint.getTime();

				// The first point fixes the start time and both time bounds, and its elapsed
				// seconds stay 0. Each later point stores whole seconds since the start, e.g.
				// 65500 ms later gives 65.
				if (contaRecordVelocita == 1) {
					mSpeedGraphMinTime = timeUM;
					mSpeedGraphMaxTime = timeUM;
					startTime = timeUM;

				} else {
					if (timeUM > mSpeedGraphMaxTime) {
						mSpeedGraphMaxTime = timeUM;
					}

					secondiDaInizio = (int) ((timeUM - startTime) / 1000);
				}


				// Stored values are rounded half up before unit conversion, e.g. 3.6 becomes 4.
				dizionarioValoriVelocita.put(secondiDaInizio, (int) (velocitaumask + 0.5));
				arraySecondi[contaRecordVelocita - 1] = secondiDaInizio;
				arrayVelocita[contaRecordVelocita - 1] = (int) (velocitaumask + 0.5);
				contaRecordVelocita += 1;

				// in questo punto devo inserire la conversione del dato per me in m/s con la misura desiderata dall'utente
				double fattoreConversione;
				// The conversion truncates to an integer, so the later + 0.5 has no effect: 2.5
				// with km gives 9. Any unit not listed leaves the value unconverted.
				if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitKm) {
					fattoreConversione = 3.6;
					velocitaumask = (int)(velocitaumask*fattoreConversione);
				} else if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitMi) {
					fattoreConversione = 2.2369362920532;
					velocitaumask = (int)(velocitaumask*fattoreConversione);
				} else if (Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNm || Utility.getDistanceUnit() == Utility.lenghtUnitEnum.lenghtUnitNmmt) {
					fattoreConversione = 1.9435611405359934;
					velocitaumask = (int)(velocitaumask*fattoreConversione);
				}
				if (velocitaumask > velocitaMassima) velocitaMassima = velocitaumask;
				if (velocitaumask < velocitaMinima) velocitaMinima = velocitaumask;

				valuesVelocita.add(new PointValue(secondiDaInizio, (int) (velocitaumask + 0.5)));


			}

			while (cursor.moveToNext());
		}
		cursor.close();
		Log.v(TAG, "clicca su scritta dettagli traccia");
		//inizio grafico altezza
		Line line = new Line(values);
		// Both lines share the resolved color, are filled and drawn with no points or labels, and
		// their chart data has no axes; the fill base is set to negative infinity.
		line.setColor(getResources().getColor(mColorButtonsResID));
		line.setShape(ValueShape.CIRCLE);
		line.setCubic(false);
		line.setFilled(true);
		line.setHasLabels(false);
		line.setHasLabelsOnlyForSelected(false);
		line.setHasLines(true);
		line.setHasPoints(false);
		lines.add(line);
		mAltitudeGraphData = new LineChartData(lines);
		mAltitudeGraphData.setAxisXBottom(null);
		mAltitudeGraphData.setAxisYLeft(null);
		mAltitudeGraphData.setBaseValue(Float.NEGATIVE_INFINITY);
		//fine grafico altezza

		//inizio grafico velocita
		Line lineVelocita = new Line(valuesVelocita);
		lineVelocita.setColor(getResources().getColor(mColorButtonsResID));
		lineVelocita.setShape(ValueShape.CIRCLE);
		lineVelocita.setCubic(false);
		lineVelocita.setFilled(true);
		lineVelocita.setHasLabels(false);
		lineVelocita.setHasLabelsOnlyForSelected(false);
		lineVelocita.setHasLines(true);
		lineVelocita.setHasPoints(false);
		linesVelocita.add(lineVelocita);
		mSpeedGraphData = new LineChartData(linesVelocita);
		mSpeedGraphData.setAxisXBottom(null);
		mSpeedGraphData.setAxisYLeft(null);
		mSpeedGraphData.setBaseValue(Float.NEGATIVE_INFINITY);
		// fine grafico velocita
	}

	/**
	 * Sets the altitude chart's bounds to at least 200 in altitude and 2000 in distance and aims
	 * for a 10:1 distance-to-altitude ratio. For example, min 100, max 250 and distance 5000 give
	 * a ratio of 25, so deltaAlt becomes 500, right becomes 5001 and top becomes 600.
	 */
	private void resetViewportAltezza() {

		Viewport mywiewport = new Viewport(mAltitudeGraph.getMaximumViewport());
		mywiewport.bottom = altitudideMinima;
		mywiewport.left = 0;
		int deltaAlt = altitudineMassima - altitudideMinima;
		int deltaDist = mAltitudeGraphTotalDistance;
		if (deltaAlt < 200) deltaAlt = 200;
		if (deltaDist < 2000) deltaDist = 2000;
		// Both operands are ints, so the quotient is truncated before it becomes a float: 2100 /
		// 200 gives 10, which takes the else branch.
		float rapporto = deltaDist / deltaAlt;
		if (rapporto > 10) {
			deltaAlt = deltaDist / 10;
			if (deltaAlt > 600) deltaAlt = 600;
		} else {
			// Example: min 0, max 1000 and distance 3000 give a ratio of 3, so deltaDist becomes
			// 10000, right becomes 10000 and top stays at 1000.
			deltaDist = deltaAlt * 10;
			if (deltaDist < 2000) deltaDist = 2000;
		}

		if (deltaDist > mAltitudeGraphTotalDistance) mywiewport.right = deltaDist;
		else mywiewport.right = mAltitudeGraphTotalDistance + 1;

		// if lowest alt is 600 and delta is 200, the top of the viewport is enforced to be at 800
		if (altitudideMinima + deltaAlt > altitudineMassima) mywiewport.top = altitudideMinima + deltaAlt;
		else mywiewport.top = altitudineMassima;

		mAltitudeGraph.setMaximumViewport(mywiewport);
		mAltitudeGraph.setCurrentViewport(mywiewport);
	}

	/**
	 * Sets the speed chart's bounds from 0 seconds. The y range runs from the rounded minimum
	 * speed to at least 11 above it, and the x span is at least 360 seconds; e.g. min 3.2, max 8
	 * and 200 s elapsed give bottom 3, top 14 and right 360.
	 */
	private void resetViewportVelocita() {

		Viewport VelocitaWiewport = new Viewport(mSpeedGraph.getMaximumViewport());
		VelocitaWiewport.bottom = (int) (velocitaMinima + 0.5);
		if ((velocitaMassima - velocitaMinima) < 11) VelocitaWiewport.top = ((int) (velocitaMinima + 0.5) + 11);
		else VelocitaWiewport.top = (int) (velocitaMassima + 0.5);
		VelocitaWiewport.left = 0;

		VelocitaWiewport.right = (int) ((mSpeedGraphMaxTime - mSpeedGraphMinTime) / 1000);
		if (VelocitaWiewport.right < 360) VelocitaWiewport.right = 360;
		mSpeedGraph.setMaximumViewport(VelocitaWiewport);
		mSpeedGraph.setCurrentViewport(VelocitaWiewport);
	}
}
