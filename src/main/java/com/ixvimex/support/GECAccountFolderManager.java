/*
 * Imports markers, tracks, tours and routes from KMZ, GPX and KML files (or a zip of them) into
 * the user database, and keeps files taken from other users' public folders in step with the
 * server. importDataFileFromUrl parses every file into one list per kind and applies the
 * free-version and size limits. It then either shows a confirmation dialog or stores at once.
 * storeImportedData inserts the objects and, for public-folder files, records their IDs in an
 * ExternalUserDataFile so a later copy of the same file can replace them. The sync path runs
 * checkAndUpdateAllFiles, then updateFolderForUser and checkListOfExternalFiles, then updateFiles
 * and processDataFileFromUrl, and finally importDataFileFromUrl again. Shared state is the single
 * instance, the static context, the user sets and update times in SharedPreferences, and the
 * progress counters and flags polled by the UI runnable.
 */
package com.ixvimex.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myBoundingBox;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.GCRoute;
import com.ixvimex.MapFragment;
import com.ixvimex.MarkerManager;
import com.ixvimex.NavManager;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.TrackManager;
import com.ixvimex.TrackOverlay;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.ExternalUserDataFile;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.livesharing.Friend;
import com.ixvimex.share.GpxManager;
import com.ixvimex.share.KmlManager;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GECAccountFolderManager {

	/**
	 * Overwrites the static context used by every caller of the singleton. The dialog, toast and
	 * runOnUiThread paths cast it to Activity, so imports that show UI need an Activity here.
	 */
	public static GECAccountFolderManager get(Context c) {
		mAppContext = c;

		return sGECAccountFolderManager;
	}

	public static GECAccountFolderManager get() {
		return sGECAccountFolderManager;
	}

	/**
	 * Loads the enabled and in-sync user sets from preferences, using an empty set when a key is
	 * absent. SharedPreferences forbids modifying the set returned by getStringSet, so each one is
	 * copied before later add/remove calls. The constructor does not load these sets, so this must
	 * run before isUserInSync or setUserForSync.
	 */
	public void init(Context appContext, myMapView mapView) {
		mAppContext = appContext;
		mMapView = mapView;
		mListOfUserEnabled = mPrefs.getStringSet(
				"Gec_preferences_enableduserlist", null);
		if (mListOfUserEnabled == null) {
			mListOfUserEnabled = new HashSet<String>();
		} else {
			mListOfUserEnabled = new HashSet<String>(mListOfUserEnabled);
		}
		mListOfUserInSync = mPrefs.getStringSet(
				"Gec_preferences_synceduserlist", null);
		if (mListOfUserInSync == null) {
			mListOfUserInSync = new HashSet<String>();
		} else {
			mListOfUserInSync = new HashSet<String>(mListOfUserInSync);
		}
	}

	/**
	 * Reports true while any of three things runs: a foreground import, a per-user folder update,
	 * or the background auto update.
	 */
	public boolean isBusy() {
		return (importInProgress || mUpdatingFolder || mAutoUpdating.get());
	}

	public boolean isUserInSync(String userName) {
		return mListOfUserInSync.contains(userName);
	}

	/**
	 * Null or empty names are ignored, and a call that asks for the state the user already has
	 * does nothing. The set is copied, changed and swapped into the volatile field rather than
	 * changed in place, so the loop over mListOfUserInSync in checkAndUpdateAllFiles keeps
	 * iterating the set it started with.
	 */
	public void setUserForSync(final String userForSync, boolean enabled) {
		if (userForSync != null && userForSync.length() != 0) {
			if (enabled) {
				if (!isUserInSync(userForSync)) {
					Set<String> updatedInSync = new HashSet<String>(mListOfUserInSync);
					updatedInSync.add(userForSync);
					mListOfUserInSync = updatedInSync;
					mPrefs.edit()
							.putStringSet("Gec_preferences_synceduserlist",
									mListOfUserInSync)
							.apply();

					// Adding a user at once fetches that user's folder on a one-off thread, with
					// doNotUpdate false so known files are also refreshed. shutdown lets the
					// queued task finish and then frees the thread.
					ExecutorService _asyncTask = Executors
							.newSingleThreadExecutor();
					_asyncTask.execute(new Runnable() {
						@Override
						public void run() {
							updateFolderForUser(userForSync, false);
						}

					});
					_asyncTask.shutdown();

				}
			} else {
				if (isUserInSync(userForSync)) {
					Set<String> updatedInSync = new HashSet<String>(mListOfUserInSync);
					updatedInSync.remove(userForSync);
					mListOfUserInSync = updatedInSync;

					mPrefs.edit()
							.putStringSet("Gec_preferences_synceduserlist",
									mListOfUserInSync)
							.apply();
				}
			}
		}
	}

	/**
	 * Calls init first, so the answer always comes from the stored preferences and any unsaved
	 * in-memory change to the sets is replaced.
	 */
	public boolean isUserEnabled(String userName) {
		init(mAppContext, mMapView);
		return mListOfUserEnabled.contains(userName);
	}

	/**
	 * Persists the enabled set, then switches every user-data ID listed in that user's external
	 * files on or off in one database call. If the user has no external files, only the preference
	 * is saved and no change broadcast is sent.
	 */
	public void setUserEnabled(String userName, boolean enabled) {
		if (userName != null && userName.length() != 0) {
			if (enabled) {
				if (!isUserEnabled(userName)) {
					mListOfUserEnabled.add(userName);
					mPrefs.edit()
							.putStringSet("Gec_preferences_enableduserlist",
									mListOfUserEnabled).apply();
					ArrayList<ExternalUserDataFile> mExternalFiles = UserDatabaseHelper
							.get(mAppContext).findExternalUserDataFileByUser(
									userName);
					ArrayList<Long> userDataIdsList = new ArrayList<Long>();
					if (mExternalFiles == null || mExternalFiles.size() <= 0) {
						return;
					}
					for (ExternalUserDataFile mFile : mExternalFiles) {
						userDataIdsList.addAll(mFile.getUserDataIdsList());
					}
					UserDatabaseHelper.get(mAppContext).enableUserDataList(
							userDataIdsList, true);

					sendStatusUserDataChanged();
				}
			} else {
				if (isUserEnabled(userName)) {
					mListOfUserEnabled.remove(userName);
					mPrefs.edit()
							.putStringSet("Gec_preferences_enableduserlist",
									mListOfUserEnabled).apply();
					ArrayList<ExternalUserDataFile> mExternalFiles = UserDatabaseHelper
							.get(mAppContext).findExternalUserDataFileByUser(
									userName);
					ArrayList<Long> userDataIdsList = new ArrayList<Long>();
					if (mExternalFiles == null || mExternalFiles.size() <= 0) {
						return;
					}
					for (ExternalUserDataFile mFile : mExternalFiles) {
						userDataIdsList.addAll(mFile.getUserDataIdsList());
					}
					UserDatabaseHelper.get(mAppContext).enableUserDataList(
							userDataIdsList, false);
					sendStatusUserDataChanged();
				}
			}
		}
	}

	/**
	 * Stored times are seconds, so they are multiplied by 1000. For example, 1200 gives a Date
	 * 1,200,000 ms after the epoch, and a user with no stored times gives the epoch itself.
	 */
	public Date userLastUpdate(String userName) {
		return new Date(getLastUpdateTimeForUser(userName) * 1000);
	}

	/**
	 * Local broadcast, so it reaches only receivers registered inside this app process.
	 */
	private void sendStatusUserDataChanged() {

		Log.d("sender", "Broadcasting message");

		Intent intent = new Intent("Gec_Event_pf_userdatachanged");

		LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

	}

	private static final String TAG = "GECAccountFolderManager";
	/**
	 * Built when the class loads, so the constructor runs on whichever thread first touches this
	 * class.
	 */
	private static final GECAccountFolderManager sGECAccountFolderManager = new GECAccountFolderManager();
	/**
	 * Static and shared by all callers; replaced by get(Context) and init.
	 */
	private static Context mAppContext;

	// counters for importing logic
	private int markerToImport = 0;
	/**
	 * The ToImport counters hold the totals of the current import, and the Imported counters grow
	 * only while bigArchive is true. updateStorageInfo reads both pairs to drive the progress bar.
	 */
	private int tracksToImport = 0;
	private int routeToImport = 0;
	private int markerImported = 0;
	private int tracksImported = 0;
	private int routeImported = 0;

	private Set<String> mListOfUserEnabled;
	/**
	 * Volatile and only ever replaced, never mutated, by setUserForSync, so a background reader
	 * sees either the old set or the new one.
	 */
	private volatile Set<String> mListOfUserInSync;

	/**
	 * Set whenever an import holds at least one object and cleared at the end of
	 * storeImportedData. While true, the progress layout is shown and the counters advance.
	 */
	boolean bigArchive = false;
	boolean importInProgress = false;
	boolean mUpdatingFolder = false;
	/**
	 * Progress, from 0 to 99, through the points of the track currently being stored. It is shown
	 * when the import holds a single track.
	 */
	int importedPercentage = 0;
	private Thread mInternalTaskImport = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the singleton, and
	 * the 200 ms polling runnable runs there.
	 */
	private final Handler mStoringDataHandler = new Handler();
	private LinearLayout mImportLayout;
	private TextView mImportTitle;
	private TextView mImportMessage;

	private ProgressBar mProgressTrack;

	private myMapView mMapView;

	// key points of the imported objects, used to center the map
	private ArrayList<myGeoPoint> KeyGeoList;

	/**
	 * The files parsed by the current import and deleted by clearUsedFile. A zip replaces this
	 * list with the files extracted from it.
	 */
	private ArrayList<String> mImportFilePaths = new ArrayList<String>();

	/**
	 * An empty user and path mean a plain import. Otherwise the path is the server-relative key of
	 * the ExternalUserDataFile that the import replaces.
	 */
	private String mPublicFolderUser = "";
	private String mPublicFolderFilePath = "";
	private SharedPreferences mPrefs;
	/**
	 * compareAndSet on this flag lets only one background auto update run at a time.
	 */
	private AtomicBoolean mAutoUpdating = new AtomicBoolean(false);

	/**
	 * Preferences are opened here from the application context, because mPrefs is used by every
	 * other method, including init.
	 */
	public GECAccountFolderManager() {
		mAppContext = ApplicationContextProvider.getContext();
		mPrefs = mAppContext
				.getSharedPreferences("com.ixvimex.mobileApp.prefs",
						Context.MODE_PRIVATE);
	}

	/**
	 * Must be called before a dialog-confirmed import, because initImportLayout writes to these
	 * views without null checks.
	 */
	public void initWidgets(LinearLayout importLayout, TextView title,
			TextView message, ProgressBar prBar) {
		mImportLayout = importLayout;
		mImportTitle = title;
		mImportMessage = message;
		mProgressTrack = prBar;
	}

	/**
	 * archiveUrl is a local file path; processDataFileFromUrl passes its downloaded temp file.
	 * publicFolderFilePath is the remote URL, and the part after the folders prefix becomes the
	 * sync key. The method parses the data, counts each kind, then follows one of three routes:
	 * over the free limit, under 3000 tracks/routes/tours, or over that number.
	 */
	public void importDataFileFromUrl(String archiveUrl, String publicFolder,
			String publicFolderFilePath, boolean showDialog) {

		boolean isPro = false;
		// Counts as pro when the server reports a pro version or anything other than the lite
		// version.
		if (GECServer.get().isProVersion() || !GECServer.get().isLiteVersion())
			isPro = true;

		// Resets the counters, so the progress of an earlier import does not carry into this one.
		markerImported = 0;
		markerToImport = 0;
		tracksImported = 0;
		tracksToImport = 0;
		routeImported = 0;
		routeToImport = 0;

		mImportFilePaths.clear();

		// Slots are marker, track, route and tour, the order checkUserdataStored returns. They
		// stay zero for pro users.
		int userDataInDocsCount[] = new int[4];

		// check if input comes from publicFolder
		if (publicFolder != null && publicFolder.length() > 0) {
			// set public folder user
			mPublicFolderUser = publicFolder;
			// Keeps the text after the public-folder server address and its "/".
			mPublicFolderFilePath = publicFolderFilePath.substring(publicFolderFilePath.indexOf(com.ixvimex.constants.ServerBase.FOLDERS + "/") + com.ixvimex.constants.ServerBase.FOLDERS.length() + 1);

			// Tells listeners that a public-folder import has started.
			sendNotificationStartExternalFileImport();

		} else {
			mPublicFolderUser = "";
			mPublicFolderFilePath = "";
		}

		if (isPro == false) {

			// count stored user data
			userDataInDocsCount = checkUserdataStored();
		
		}

		// Keeps the text from the last '/' onward, including the slash, so that it can give the
		// extension and the non-empty check below. For example, "/tmp/a/b.zip" gives "/b.zip" and
		// the extension "zip".
		String importFileName = archiveUrl
				.substring(archiveUrl.lastIndexOf("/"));
		// Temp name handed to the parser; each format branch sets its own.
		String TEMP_FILENAME = "extract.kmz";

		// The directory whose contents are listed after a zip has been unpacked.
		String path = MobileAppConstants.dirKMZTEMP + "/";

		// collected data to import
		Map<String, ArrayList> importListData = new HashMap<String, ArrayList>();

		// initiate objects lists

		ArrayList<Track> trackList = new ArrayList<Track>();
		ArrayList<GCMarkerData> markerList = new ArrayList<GCMarkerData>();
		ArrayList<RouteData> routeList = new ArrayList<RouteData>();

		// One accumulator per kind, shared by all files, so the files of a zip merge into a single
		// import and a single confirmation.
		Map<String, ArrayList> splitList = new HashMap<String, ArrayList>();

		splitList.put("marker", markerList);
		splitList.put("track", trackList);
		splitList.put("route", routeList);

		mImportFilePaths.add(archiveUrl);


		// uncompress for kmz/gpx/kml compressed and import inside a map
		String extension = importFileName
				.substring(importFileName.length() - 3);
		// A zip is unpacked, and the extracted files, not the zip, become the list to parse and
		// later delete.
		if (extension.equalsIgnoreCase("zip")) {
			MapFragment.unzipArchive(archiveUrl);
			mImportFilePaths = MapFragment.allPathInAfolder(path);
		}

		if (!importFileName.equals("")) {
			// Each path is split at its last '/'. For example, "/x/y/a.gpx" gives path "/x/y/" and
			// name "a.gpx". Files whose last three letters are not kmz, gpx or kml, in any case,
			// are skipped.
			for (int importFile = 0; importFile < mImportFilePaths.size(); importFile++) {
				importFileName = mImportFilePaths.get(importFile)
						.substring(
								mImportFilePaths.get(importFile).lastIndexOf(
										"/") + 1);
				path = mImportFilePaths.get(importFile).substring(0,
						mImportFilePaths.get(importFile).lastIndexOf("/") + 1);

				if (importFileName.substring(importFileName.length() - 3)
						.equalsIgnoreCase("kmz")) {
					TEMP_FILENAME = "extract.kmz";
					try {
						KmlManager kml = new KmlManager(mAppContext);
						Map<String, ArrayList> returnedDict = kml.importDataFromKmz(path + importFileName,
								TEMP_FILENAME);
						// The parser returns lists under the keys marker, track and route, or null
						// when the file cannot be read. In the null case a toast is posted to the
						// UI thread. Any exception while parsing or copying is logged and the loop
						// moves on to the next file.
						if (returnedDict != null) {
							if (returnedDict.get("marker")
									.size() > 0) {
								// Copies each parsed item into the shared list, cast to its
								// concrete type.
								for (int number = 0; number < returnedDict.get(
										"marker")
										.size(); number++) {
									splitList
											.get("marker")
											.add((GCMarkerData) returnedDict.get(
													"marker").get(
													number));
								}

							}
							if (returnedDict.get("track").size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"track").size(); number++) {
									splitList
											.get("track")
											.add((Track) returnedDict.get(
													"track").get(
													number));
								}
							}
							if (returnedDict.get("route").size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"route").size(); number++) {
									splitList
											.get("route")
											.add((RouteData) returnedDict.get(
													"route").get(
													number));
								}
							}
						} else {
							// inform the user that the kmz could not be read
							((Activity) mAppContext)
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													mAppContext
															.getApplicationContext(),
													mAppContext
															.getString(R.string.error_kmz),
													Toast.LENGTH_LONG).show();
										}
									});
						}

					} catch (Exception e) {
						Log.e("Error", "insert kmz data in importList");
					}
				} else if (importFileName.substring(
						importFileName.length() - 3).equalsIgnoreCase("gpx")) {
					TEMP_FILENAME = "extract.gpx";

					try {
						GpxManager gpx = new GpxManager(mAppContext);
						// Same merge as the KMZ branch, using the GPX parser and its own error
						// text.
						Map<String, ArrayList> returnedDict = gpx.importDataFromGpx(path + importFileName,
								TEMP_FILENAME);
						if (returnedDict != null) {
							if (returnedDict.get("marker")
									.size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"marker")
										.size(); number++) {
									splitList
											.get("marker")
											.add((GCMarkerData) returnedDict.get(
													"marker").get(
													number));
								}

							}
							if (returnedDict.get("track").size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"track").size(); number++) {
									splitList
											.get("track")
											.add((Track) returnedDict.get(
													"track").get(
													number));
								}
							}
							if (returnedDict.get("route").size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"route").size(); number++) {
									splitList
											.get("route")
											.add((RouteData) returnedDict.get(
													"route").get(
													number));
								}
							}
						} else {
							((Activity) mAppContext)
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													mAppContext
															.getApplicationContext(),
													mAppContext
															.getString(R.string.error_gpx),
													Toast.LENGTH_LONG).show();
										}
									});
						}
					} catch (Exception e) {
						Log.e("Error", "insert gpx data in importList");
					}
				} else if (importFileName.substring(
						importFileName.length() - 3).equalsIgnoreCase("kml")) {
					// import kml
					TEMP_FILENAME = "extract.kml";
					try {
						KmlManager kml = new KmlManager(mAppContext);
						// Same merge again for a plain KML file.
						Map<String, ArrayList> returnedDict = kml.importDataFromKml(path + importFileName,
								TEMP_FILENAME);
						if (returnedDict != null) {
							if (returnedDict.get("marker")
									.size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"marker")
										.size(); number++) {
									splitList
											.get("marker")
											.add((GCMarkerData) returnedDict.get(
													"marker").get(
													number));
								}
							}
							if (returnedDict.get("track").size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"track").size(); number++) {
									splitList
											.get("track")
											.add((Track) returnedDict.get(
													"track").get(
													number));
								}
							}
							if (returnedDict.get("route").size() > 0) {
								for (int number = 0; number < returnedDict.get(
										"route").size(); number++) {
									splitList
											.get("route")
											.add((RouteData) returnedDict.get(
													"route").get(
													number));
								}
							}
						} else {
							((Activity) mAppContext)
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													mAppContext
															.getApplicationContext(),
													mAppContext
															.getString(R.string.error_kml),
													Toast.LENGTH_LONG).show();
										}
									});
						}
					} catch (Exception e) {
						Log.e("Error", "insert kml data in importList");
					}
				}
			}
		}

		// importData is made final so that the dialog button listeners below can capture it.
		importListData.put("marker", splitList.get("marker"));
		importListData.put("track", splitList.get("track"));
		importListData.put("route", splitList.get("route"));

		final Map<String, ArrayList> importData = importListData;

		int trackCount = 0, tourCount = 0;

		// Tours and plain tracks both come from the track list and are told apart by getIsTour()
		// == 1.
		if (importData.containsKey("track")) {
			for (int track = 0; track < importData.get("track")
					.size(); track++) {
				if (((Track) importData.get("track").get(track))
						.getIsTour() == 1)
					tourCount++;
				else
					trackCount++;

			}
		}

		int markerCount = 0, routeCount = 0;

		if (importData.containsKey("marker"))
			markerCount = importData.get("marker").size();

		if (importData.containsKey("route"))
			routeCount = importData.get("route").size();

		// A free user may import only when each kind, new plus already stored, stays at 3 or
		// fewer. For example, 2 new markers and 1 stored give 3 and pass, while 2 new tracks and 2
		// stored give 4 and fail. Passing sets isPro, so the rest of the method treats the import
		// as allowed.
		if(isPro ==false && markerCount+userDataInDocsCount[0] <= 3 && trackCount + userDataInDocsCount[1] <= 3 && routeCount + userDataInDocsCount[2] <= 3 && tourCount + userDataInDocsCount[3] <= 3)
			isPro= true;
		
		// Over the limit, the dialog offers only the pro upgrade or cancel. The end broadcast and
		// the file deletion run at once on this thread, before the user answers.
		if (isPro == false) {
			// Inform the user that the free version limits are exceeded
			final AlertDialog.Builder importDialog = new AlertDialog.Builder(
					mAppContext);
			importDialog.setMessage(
					composeObjectsImportMessage(markerCount, trackCount,
							routeCount, tourCount, true)).setTitle(
					R.string.import_title);
			importDialog.setPositiveButton(R.string.proversion_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sendProLimitsExceeded();
						}
					});
			importDialog.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// DO NOTHING and dialog is closed
						}
					});

			((Activity) mAppContext).runOnUiThread(new Runnable() {
				public void run() {
					importDialog.create().show();
				}
			});
			sendNotificationEndExternalFileImport();
			clearUsedFile(mImportFilePaths);
		} else if (trackCount + routeCount + tourCount < 3000) {

			// The 3000 limit counts tracks, routes and tours but not markers. For example, 2999
			// tracks and any number of markers still reach this branch.
			if (showDialog) {
				final AlertDialog.Builder importDialog = new AlertDialog.Builder(
						mAppContext);
				importDialog.setMessage(composeObjectsImportMessage(markerCount,
						trackCount, routeCount, tourCount, false));

				if (mPublicFolderUser != null && mPublicFolderUser.length() > 0)
					importDialog.setTitle(R.string.import_title_pf);
				else
					importDialog.setTitle(R.string.import_title);

				// The import and keep-sync buttons appear only when something was found. Otherwise
				// the message is the import error text and only cancel remains.
				if (markerCount > 0 || trackCount > 0 || routeCount > 0
						|| tourCount > 0) {
					// A plain import passes an empty path, so the stored objects belong to no
					// external file and later syncs leave them alone.
					importDialog.setPositiveButton(R.string.import_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User clicked OK button
									dialog.dismiss();

									if (mPublicFolderUser != null
											&& mPublicFolderUser.length() > 0)
										sendNotificationEndExternalFileNormalImport();
									startImportProcess(importData, "");
								}
							});

					if (mPublicFolderUser != null && mPublicFolderUser.length() > 0) {
						// Keep-sync passes the server-relative path, so storeImportedData first
						// deletes the objects of any earlier copy of this file and then records
						// the new IDs under it.
						importDialog.setNeutralButton(R.string.import_keepsync,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										// User clicked keepsync button
										startImportProcess(importData,
												mPublicFolderFilePath);

									}
								});

					}
				}

				// Cancel deletes the downloaded or extracted files and, for a public-folder
				// import, sends the end broadcast.
				importDialog.setNegativeButton(R.string.cancel_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (mPublicFolderUser != null
										&& mPublicFolderUser.length() > 0)
									sendNotificationEndExternalFileImport();
								clearUsedFile(mImportFilePaths);
							}
						});

				((Activity) mAppContext).runOnUiThread(new Runnable() {
					public void run() {
						importDialog.create().show();
					}
				});
			} else {
				// start import data process

				// count tracks, markers and routes
				if (importData.containsKey("marker"))
					markerToImport = importData.get("marker").size();
				if (importData.containsKey("track"))
					tracksToImport = importData.get("track").size();
				if (importData.containsKey("route"))
					routeToImport = importData.get("route").size();

				// set bigArchive if needed
				if ((markerToImport + tracksToImport + routeToImport) >= 1) {
					bigArchive = true;
				}

				// Storage below runs on the calling thread without initImportLayout, so no
				// progress UI appears. isBusy reports true until it returns.
				importInProgress = true;

				// Without a dialog, a public-folder file is always stored with its sync key,
				// replacing its earlier copy.
				if (mPublicFolderUser != null && mPublicFolderUser.length() > 0)
					storeImportedData(importData, mPublicFolderFilePath);
				else
					storeImportedData(importData, "");
			}
		} else {

			// Over the count limit nothing is stored. The warning is optional, but the files are
			// deleted in both cases.
			if (showDialog) {
				final AlertDialog.Builder importDialog = new AlertDialog.Builder(
						mAppContext);
				importDialog
						.setMessage(
								mAppContext
										.getString(R.string.import_number_limit))
						.setTitle(R.string.attenzione);
				importDialog.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				((Activity) mAppContext).runOnUiThread(new Runnable() {
					public void run() {
						importDialog.create().show();
					}
				});

				// Delete files
				clearUsedFile(mImportFilePaths);
			} else
				clearUsedFile(mImportFilePaths);
		}
	}

	/**
	 * Counts the stored user data by kind for the free-version check. Each track row is loaded
	 * through TrackManager so that tours can be told apart from plain tracks.
	 */
	private int[] checkUserdataStored() {
		int trackStored = 0, markerStored = 0, routeStored = 0, tourStored = 0;

		UserDatabaseHelper.UserDataCursor cursor = UserDatabaseHelper.get(mAppContext)
				.queryUserDatas();

		cursor.moveToFirst();

		// entity types: 1 marker, 2 track, anything else route
		for (int object = 0; object < cursor.getCount(); object++) {
			GCUserData userData = cursor.getUserData();
			if (userData.getEntityType() == 1)
				markerStored++;
			else if (userData.getEntityType() == 2) {
				Track tmpUserdata = TrackManager.get().getTrack(
						userData.getId());
				if (tmpUserdata.getIsTour() == 0)
					trackStored++;
				else
					tourStored++;
			} else
				routeStored++;
			cursor.moveToNext();
		}
		cursor.close();
		// Order marker, track, route, tour matches the userDataInDocsCount slots.
		int[] userdataStored = { markerStored, trackStored, routeStored,
				tourStored };

		return userdataStored;
	}

	/**
	 * Names only the first non-zero kind in the order marker, track, route, tour, and joins the
	 * later track and route counts with an "and" text. Tours appear only when the other three
	 * counts are zero. For example, 2 markers and 1 track give the found text, "2 ", the plural
	 * marker word, the and text, "1 " and the singular track word. limit true appends the limit
	 * text instead of the import prompt.
	 */
	private String composeObjectsImportMessage(int markerCount, int trackCount,
			int routeCount, int tourCount, boolean limit) {

		String alertMessage = "";
		boolean error = false;

		if (markerCount > 0) {
			alertMessage = String.format(mAppContext
					.getString(R.string.import_found_objects)
					+ markerCount
					+ " ");
			if (markerCount == 1)
				alertMessage += mAppContext.getString(R.string.import_marker);
			else
				alertMessage += mAppContext.getString(R.string.import_markers);

			if (trackCount > 0) {
				alertMessage += mAppContext.getString(R.string.import_and)
						+ trackCount + " ";

				if (trackCount == 1)
					alertMessage += mAppContext
							.getString(R.string.import_track);
				else
					alertMessage += mAppContext
							.getString(R.string.import_tracks);
			}

			if (routeCount > 0) {
				alertMessage += mAppContext.getString(R.string.import_and)
						+ routeCount + " ";
				if (routeCount == 1)
					alertMessage += mAppContext
							.getString(R.string.import_route);
				else
					alertMessage += mAppContext
							.getString(R.string.import_routes);

			}

		} else if (trackCount > 0) {

			alertMessage = String.format(mAppContext
					.getString(R.string.import_found_objects)
					+ trackCount + " ");
			if (trackCount == 1)
				alertMessage += mAppContext.getString(R.string.import_track);
			else
				alertMessage += mAppContext.getString(R.string.import_tracks);

			if (routeCount > 0) {
				alertMessage += mAppContext.getString(R.string.import_and)
						+ routeCount + " ";
				if (routeCount == 1)
					alertMessage += mAppContext
							.getString(R.string.import_route);
				else
					alertMessage += mAppContext
							.getString(R.string.import_routes);

			}

		} else if (routeCount > 0) {
			alertMessage = String.format(mAppContext
					.getString(R.string.import_found_objects)
					+ routeCount
					+ " ");
			if (routeCount == 1)
				alertMessage += mAppContext.getString(R.string.import_route);
			else
				alertMessage += mAppContext.getString(R.string.import_routes);

		} else if (tourCount > 0) {
			alertMessage = String.format(mAppContext
					.getString(R.string.import_found_objects)
					+ tourCount
					+ " ");
			if (tourCount == 1)
				alertMessage += mAppContext
						.getString(R.string.import_itinerary);
			else
				alertMessage += mAppContext
						.getString(R.string.import_itineraries);

		} else {
			// All counts are zero, so the error text is used and the import prompt is not
			// appended.
			alertMessage = mAppContext.getString(R.string.import_error);
			error = true;
		}

		if (!error && !limit)
			if (mPublicFolderUser != null && mPublicFolderUser.length() > 0)
				alertMessage += mAppContext.getString(R.string.import_message_pf);
			else
				alertMessage += mAppContext.getString(R.string.import_message);

		if (limit)
			alertMessage += mAppContext.getString(R.string.limit_message);

		return alertMessage;
	}

	/**
	 * Sent from the pro button of the over-limit dialog, with an extra naming user data as the
	 * exceeded limit.
	 */
	private void sendProLimitsExceeded() {

		Log.d("sender", "Broadcasting message");
		Intent intent = new Intent("Gec_Event_ProlimitsExceeded");

		intent.putExtra("Gec_Message_proLimitExceeded",
				"Gec_Message_exceededUserdata");

		LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

	}

	/**
	 * Runs on the UI thread from the dialog's import or keep-sync button. It sets the totals and
	 * bigArchive, shows the progress layout, then stores on a new thread so the UI stays free.
	 * Exceptions thrown while setting up are only logged.
	 */
	private void startImportProcess(final Map<String, ArrayList> importData,
			final String externalFilePath) {

		try {

			// count tracks, markers and routes
			if (importData.containsKey("marker"))
				markerToImport = importData.get("marker").size();
			if (importData.containsKey("track"))
				tracksToImport = importData.get("track").size();
			if (importData.containsKey("route"))
				routeToImport = importData.get("route").size();

			// set bigArchive if needed
			if ((markerToImport + tracksToImport + routeToImport) >= 1) {
				bigArchive = true;
			}

			importInProgress = true;

			// init storage widget
			initImportLayout();

			// initiate storeData thread
			startImportThread(importData, externalFilePath);

		} catch (final Exception e) {
			Log.e("FAIL_DURING_STORAGE", e.getMessage());

		}
	}

	/**
	 * The thread is kept in mInternalTaskImport; storage then runs off the UI thread and posts its
	 * UI work back with runOnUiThread.
	 */
	private void startImportThread(final Map<String, ArrayList> importData, final String externalFilePath) {

		mInternalTaskImport = new Thread(new Runnable() {

			@Override
			public void run() {
				storeImportedData(importData, externalFilePath);
			}

		});
		mInternalTaskImport.start();
	}

	/**
	 * Inserts tracks, then routes, then markers. Markers come last so that, with a single track,
	 * they can be linked to that track's new ID. The end of the method clears the flags, deletes
	 * files, saves the external-file record, broadcasts the end and redraws every kind.
	 */
	private void storeImportedData(Map<String, ArrayList> importData, String filePathExternal) {

		//When this function is called with a non-empty filePathExternal replace all the objects
		//When empty just insert new objects
		boolean replacingExternalData = false;
		// A non-empty sync key first removes every object recorded for the earlier copy of this
		// file, along with its database row.
		if(filePathExternal != null && filePathExternal.length() > 0)
		{
			replacingExternalData = true;
			deleteExtFileAndUserData(filePathExternal);
		}
		long startTime = Calendar.getInstance().getTimeInMillis();
		Track importedTrack = null;

		ExternalUserDataFile externalUserDataFileForThisImport = null;

		// A new external-file record with the update flag off collects the IDs inserted below and
		// is saved only after all of them.
		if (replacingExternalData) {
			externalUserDataFileForThisImport = new ExternalUserDataFile();
			externalUserDataFileForThisImport.setPath(filePathExternal);
			externalUserDataFileForThisImport.setUser(mPublicFolderUser);
			externalUserDataFileForThisImport.setIsToUpdate(false);
		}
		// Reset for each import; updateStorageInfo reads it once importInProgress turns false, to
		// centre or zoom the map.
		KeyGeoList = new ArrayList<myGeoPoint>();

		/* TRACK IMPORT */
		boolean singleTrack = false;
		if (importData.containsKey("track")) {
			startTime = Calendar.getInstance().getTimeInMillis();
			// With exactly one track, the markers of the same import are attached to it further
			// down.
			if (importData.get("track").size() == 1)
				singleTrack = true;

			for (int trackN = 0; trackN < importData.get("track")
					.size(); trackN++) {

				importedTrack = (Track) importData.get("track").get(trackN);

				// Index of the last point, used to pick the last key point. For example, 5 points
				// give 4.
				int numberOfPointsForThisTrack = importedTrack.getImportedTrackPoints().size() - 1;

				/* check correspondence for name of track */
				String nameTrack = importedTrack.getName();
				// Tries the original name, then name#1, name#2 and so on, up to #999, while the
				// database already holds that name. For example, with "Hike" and "Hike#1" taken,
				// the track becomes "Hike#2". If all 999 are taken the last candidate is kept.
				for (int pos = 1; pos < 1000; pos++) {
					UserDatabaseHelper.TrackCursor cursorInDoc = UserDatabaseHelper.get(mAppContext).queryTrackByName(importedTrack.getName());
					if (cursorInDoc.getCount() <= 0) {
						cursorInDoc.close();
						break;
					} else {
						importedTrack.setName(nameTrack + "#" + pos);
						cursorInDoc.close();
					}
				}

				// Inserted before its points are handled, because the new ID is needed for the
				// external-file list and the marker links.
				Long trackId = UserDatabaseHelper.get(mAppContext).insertTrack(importedTrack);

				importedTrack.setId(trackId);

				if (replacingExternalData) {
					Log.d(TAG, "checkAndUpdateAllFiles  storeuserdata addinguserdataidtolist");
					externalUserDataFileForThisImport.addUserDataIdToList(trackId);
				}

				/* here we need to calculate missing point time */

				/*
				 * Creates an overlay layer and add all the records from the
				 * TrackPoint list (importedTrackPoints) to the Overlay list of
				 * trackpoint.
				 */
				TrackOverlay addTrack = new TrackOverlay(mMapView, importedTrack);
				addTrack.setStrokeColor(importedTrack.getColorAndroid());

				// The overlay's own point list; accepted points are appended to it and set back on
				// the overlay after the loop.
				List<myGeoPoint> todrawPoint = addTrack.getPoints();
				Timestamp startTimetest = importedTrack.getStartDate();
				Timestamp endTimetest = importedTrack.getEndDate();
				// Seed time for point repair: the track's start date when present, otherwise now.
				long timePointToCheck = Calendar.getInstance().getTimeInMillis();

				if (startTimetest != null)
					timePointToCheck = startTimetest.getTime();

				// Default step of 5000 ms. When start and end differ by more than 10 s, the span
				// is divided by the number of points. For example, 100,000 ms over 50 points gives
				// 2000 ms.
				int timedelta = 5000;
				if (startTimetest != null && endTimetest != null) {
					if (endTimetest.getTime() - startTimetest.getTime() > 10000)
						timedelta = (int) ((endTimetest.getTime() - startTimetest
								.getTime()) / importedTrack.getImportedTrackPoints().size());
				}
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
						DateFormat.MEDIUM);

				// Keeps point times from going backwards. The first point keeps its own time if
				// positive, otherwise it takes the seed. Each later point earlier than the running
				// time gets the running time plus timedelta. For example, times 1000, 0, 3000 with
				// a step of 5000 become 1000, 6000, 11000.
				for (int n = 0; n < importedTrack.getImportedTrackPoints()
						.size(); n++) {

					TrackPoint _pointToImport = (TrackPoint) importedTrack
							.getImportedTrackPoints().get(n);
					if (n == 0) {
						if (_pointToImport.getTime() > 0)
							timePointToCheck = _pointToImport
									.getTime();
						else
							_pointToImport.setTime(timePointToCheck);
					} else {

						Log.d(TAG, "TimeDebug: trackpointtime" + df.format(_pointToImport.getCreationDate()));

						if (_pointToImport.getTime() >= timePointToCheck) {
							timePointToCheck = _pointToImport
									.getTime();
						} else {
							timePointToCheck += timedelta;
							_pointToImport.setTime(timePointToCheck);

							Log.d(TAG, "TimeDebug: trackpointtime changed to " + df.format(_pointToImport.getCreationDate()));
						}
					}

					// Only points that the track accepts for import are drawn.
					boolean addPoint = importedTrack.addNewPointForImport(
							_pointToImport, true);
					if (addPoint == true)
						todrawPoint
								.add(new myGeoPoint(_pointToImport));

					// keep only the first and the last point as key points
					if (n == 0 || n == numberOfPointsForThisTrack) {
						// Degrees are scaled to integer microdegrees, so 45.5 becomes 45500000.
						KeyGeoList
								.add(new myGeoPoint(
										(int) (_pointToImport.getLatitude() * 1.E6),
										(int) (_pointToImport.getLongitude() * 1.E6)));
					}

					// Integer division gives 0 to 99. For example, point 49 of 100 gives 49, and a
					// one-point track stays at 0.
					importedPercentage = (n * 100)/importedTrack.getImportedTrackPoints().size();
				}

				// When the parser flagged the track, its recomputed details are written once and
				// the flag is cleared.
				if (importedTrack.getCalculateImportedData()) {
					UserDatabaseHelper.get(mAppContext).updateTrackDetails(importedTrack);
					importedTrack.setCalculateImportedData(false);
				}

				// counter for track
				if (bigArchive)
					tracksImported++;
				// Sets the overlay's points to the list that received the accepted points above.
				addTrack.setPoints(todrawPoint);
			}
		}

		/* ROUTE IMPORT */
		if (importData.containsKey("route")) {
			for (int routeN = 0; routeN < importData.get("route")
					.size(); routeN++) {
				RouteData myRoute = (RouteData) importData.get("route")
						.get(routeN);

				/* check correspondence for name of route */
				String nameRoute = myRoute.getName();
				// Same renaming rule as for tracks, using the route table.
				for (int pos = 1; pos < 1000; pos++) {
					UserDatabaseHelper.RouteDataCursor cursorInDoc = UserDatabaseHelper.get(mAppContext)
							.queryRouteDataByName(myRoute.getName());
					if (cursorInDoc.getCount() <= 0) {
						cursorInDoc.close();
						break;
					} else {
						myRoute.setName(nameRoute + "#" + pos);
						cursorInDoc.close();
					}
				}

				// Both averages are set to -1 before the insert, so whatever the parser set is not
				// stored.
				myRoute.setAverageSpeed(-1.0f);
				myRoute.setAverageFuel(-1.0f);
				Long routeId = UserDatabaseHelper.get(mAppContext).insertRouteData(myRoute);
				myRoute.setId(routeId);
				if(replacingExternalData)
				{
					Log.d(TAG, "checkAndUpdateAllFiles  storeuserdata addinguserdataidtolist route");
					externalUserDataFileForThisImport.addUserDataIdToList(routeId);
				}
				// Store the points in the route
				if (myRoute.getImportedRoutePoints() != null) {
					for (int n = 0; n < myRoute.getImportedRoutePoints()
							.size(); n++) {
						RouteTrackPoint _pointToImport = (RouteTrackPoint) myRoute
								.getImportedRoutePoints().get(n);
						GCMarkerData newMarker = MarkerManager.get().createNewRouteStopData(new myGeoPoint(_pointToImport.getLatitude(), _pointToImport.getLongitude(), _pointToImport.getAltitude()));
						newMarker.setColor(myRoute.getColor());
						newMarker.setName(_pointToImport.getName());
						// Node and connector types are copied only when they fall within the
						// enum's ordinal range, which keeps the values() index valid. Out-of-range
						// values keep the defaults set by createNewRouteStopData.
						if (_pointToImport.getNodeType() >= GCRouteStop.PointEditType.PointEditType_User.ordinal() &&
								_pointToImport.getNodeType() <= GCRouteStop.PointEditType.PointEditType_System.ordinal()) {
							newMarker.setEditType(GCRouteStop.PointEditType.values()[_pointToImport.getNodeType()]);
						}
						if (_pointToImport.getNodeConnType() >= GCRouteStop.ConnectorEditType.ConnectorLineType_User.ordinal() &&
								_pointToImport.getNodeConnType()<= GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath.ordinal()) {
							newMarker.setConnEditType(GCRouteStop.ConnectorEditType.values()[_pointToImport.getNodeConnType()]);
						}
						Long lastInsertedId = UserDatabaseHelper.get(mAppContext).insertMarker(newMarker);
						UserDatabaseHelper.get(mAppContext).insertMissingBelongTo(lastInsertedId, myRoute.getId());
						myRoute.addListOfItem(lastInsertedId);

						// Route stops count as key points for centring the map.
						KeyGeoList.add(new myGeoPoint((int) (_pointToImport.getLatitude() * 1.E6),
								(int) (_pointToImport.getLongitude() * 1.E6)));
					}
				}
				if (bigArchive)
					routeImported++;

				((Activity) mAppContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The route object is built and initialized on the UI thread with the map
						// view. When the parser flagged the route, its info is recomputed and
						// saved there, possibly after this loop has moved on.
						GCRoute route = new GCRoute(mAppContext, mMapView, myRoute);
						route.initialize();
						if (myRoute.getCalculateImportedData()) {
							route.updateRouteInfo();
							UserDatabaseHelper.get(mAppContext).updateRouteData(route.getRouteData());
							myRoute.setCalculateImportedData(false);
						}
					}
				});

			}
		}

		/* MARKER IMPORT */
		if (importData.containsKey("marker")) {
			for (int markerN = 0; markerN < importData.get("marker").size(); markerN++) {
				GCMarkerData myMarker = (GCMarkerData) importData.get("marker").get(markerN);

				/* check correspondence for name of marker */
				String nameMarker = myMarker.getName();
				// Same renaming rule as for tracks, using the marker table.
				for (int pos = 1; pos < 1000; pos++) {
					UserDatabaseHelper.MarkerCursor cursorInDoc = UserDatabaseHelper.get(mAppContext).queryMarkerByName(myMarker.getName());
					if (cursorInDoc.getCount() <= 0) {
						cursorInDoc.close();
						break;
					} else {
						myMarker.setName(nameMarker + "#" + pos);
						cursorInDoc.close();
					}
				}
				// get image
				String filename = myMarker.getImageName();
				// The image is copied from the extraction folder into the marker image folder only
				// when both canonical paths stay inside their folders. A name such as "../x.jpg"
				// resolves outside files/ and is skipped.
				if (filename != null) {
					String sourceFolder = MobileAppConstants.dirSHARING + "/extractFolder/files/";
					String destFolder = MobileAppConstants.dirMarkersImages + "/";
					String sourceFile = sourceFolder + filename;
					String destFile = destFolder + filename;
					if (isInsideFolder(sourceFolder, sourceFile) && isInsideFolder(destFolder, destFile)) {
						Utility.copyImageFile(sourceFile, destFile);
					}
				}

				// The link to the single track is added before the insert so it is stored with the
				// marker. The marker's new ID is added to the track's list after the insert.
				if (singleTrack) {
					myMarker.addBelongTo(importedTrack.getId());
				}

				Long markerId = (Long) UserDatabaseHelper.get(mAppContext).insertMarker(myMarker);

				myMarker.setId(markerId);

				if (singleTrack) {
					importedTrack.addListOfItem(markerId);
				}
				
				if(replacingExternalData)
				{
					externalUserDataFileForThisImport.addUserDataIdToList(myMarker.getId());
				}
				

				// counter for marker
				if (bigArchive)
					markerImported++;

				KeyGeoList.add(new myGeoPoint(
						(int) (myMarker.getLatitude() * 1.E6),
						(int) (myMarker.getLongitude() * 1.E6)));
			}
		}

		// Clearing these ends the progress display: on its next tick the polling runnable hides
		// the layout, centres the map and stops.
		bigArchive = false;
		importInProgress = false;


		// Files are deleted and the external record is saved only after every object has been
		// inserted, so the record lists all the new IDs.
		clearUsedFile(mImportFilePaths);
		if(replacingExternalData)
			saveExternalFile(externalUserDataFileForThisImport);

		Log.d(TAG, "checkAndUpdateAllFiles  storeuserdata sending notification end import");
		sendNotificationEndExternalFileImport();

		((Activity) mAppContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "checkAndUpdateAllFiles  storeuserdata start redrawing of objects");
				MarkerManager.get().drawAllMarkers();
				TrackManager.get().drawAllTracks();
				RouteManager.get().drawAllRoutes();
			}
		});
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended so that
	 * "/a/files2/x" is not taken as inside "/a/files". An IOException yields false.
	 */
	private static boolean isInsideFolder(String baseFolder, String filePath) {
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * After inserting the record, it is checked against the server with updateFirstDate true, so
	 * its date is set from the server's file time.
	 */
	private void saveExternalFile(ExternalUserDataFile externalUserDataFileForThisImport) {
		Long newExtFileId = UserDatabaseHelper.get(mAppContext).insertExternalFile(externalUserDataFileForThisImport);
		Log.d(TAG, "Inserted externalfile with id " + newExtFileId);

		ArrayList<ExternalUserDataFile> externalList = new ArrayList<ExternalUserDataFile>();
		externalList.add(externalUserDataFileForThisImport);
		checkListOfExternalFiles(externalList, true, null);
	}

	/**
	 * Finds the record by path and deletes each listed object through the manager for its entity
	 * type. IDs with no row, or with another type, are skipped, and the record row is deleted
	 * last. An unknown path changes nothing.
	 */
	public void deleteExtFileAndUserData(String filePath)
	{
		//delete database files
		ExternalUserDataFile extFileToDelete = UserDatabaseHelper.get(mAppContext).findExternalUserDataFileByPath(filePath);
		if(extFileToDelete != null)
		{
			ArrayList<Long> userdataIds = extFileToDelete.getUserDataIdsList();
			for(Long userdataId : userdataIds)
			{
				GCUserData userData = UserDatabaseHelper.get(mAppContext).findUserData(userdataId);

				if(userData != null)
				{
					// entity types: 1 marker, 2 track, 3 route
					switch (userData.getEntityType()) {
						case 1:
							MarkerManager.get().deleteMarkerById(userdataId);
							break;
						case 2:
							TrackManager.get().deleteTrackById(userdataId);
							break;
						case 3:
							RouteManager.get().deleteRouteById(userdataId);
							break;
					}
				}
			}
			UserDatabaseHelper.get(mAppContext).deleteExternalUserDataFile(extFileToDelete.getId());
		}
	}

	/**
	 * Deletes the listed import files, then every path found under the sharing extract folder. The
	 * parameter hides the field of the same name, and failed deletes are ignored.
	 */
	private void clearUsedFile(ArrayList<String> mImportFilePaths) {

		for (int i = 0; i < mImportFilePaths.size(); i++) {
			File fileToRemove = new File(mImportFilePaths.get(i));
			fileToRemove.delete();
		}

		String path = MobileAppConstants.dirSHARING + "/extractFolder/";

		ArrayList<String> filesToDelete = MapFragment.allPathInAfolder(path);

		if (filesToDelete != null) {
			for (int j = 0; j < filesToDelete.size(); j++) {
				File dirTodel = new File(filesToDelete.get(j));
				dirTodel.delete();
			}
		}

	}

	/**
	 * Runs on the UI thread. The bar's maximum is the number of objects, so it advances one step
	 * per stored object. With exactly one object the maximum is 100, so the bar can show a
	 * percentage instead.
	 */
	private void initImportLayout() {
		importedPercentage = 0;
		if (bigArchive) {

			mImportLayout.setVisibility(View.VISIBLE);
			mImportTitle.setText(mAppContext
					.getString(R.string.import_progress_title));
			mImportMessage.setText(mAppContext
					.getString(R.string.import_progress_message));

			mProgressTrack.setProgress(0);
			mProgressTrack.setMax(tracksToImport + markerToImport
					+ routeToImport);

			if ((tracksToImport + markerToImport + routeToImport) == 1)
				mProgressTrack.setMax(100);
		}

		// refresh the progress every 200 ms until the import ends
		Runnable updateStorageLayoutUI = new Runnable() {

			@Override
			public void run() {

				updateStorageInfo();
				// The runnable reposts itself before checking the flag, so the tick that sees the
				// import finished has already run updateStorageInfo once with importInProgress
				// false. That run hides the layout and centres the map; removeCallbacks then drops
				// the repost.
				mStoringDataHandler.postDelayed(this, 200);
				if (importInProgress == false) {
					mStoringDataHandler.removeCallbacks(this);
				}

			}
		};

		mStoringDataHandler.postDelayed(updateStorageLayoutUI, 200);
	}

	/**
	 * Shows the count of stored objects, for example 2 of a maximum of 5 after two tracks of an
	 * import of three tracks and two markers. A single track shows its point percentage, and any
	 * other single object shows 50. Once the import ends, one key point centres the map, and two
	 * or more zoom to their bounding box.
	 */
	private void updateStorageInfo() {

		if (!bigArchive) {
			mImportLayout.setVisibility(View.GONE);
			tracksImported = 0;
			markerImported = 0;
			routeImported = 0;
		} else {
			mProgressTrack.setProgress(tracksImported + markerImported
					+ routeImported);
			
			
			if ((markerToImport + tracksToImport + routeToImport) == 1)
			{
				if(tracksToImport == 1)
					mProgressTrack.setProgress(importedPercentage);
				else
					mProgressTrack.setProgress(50);				
			}
		}

		if (importInProgress == false) {
			if (KeyGeoList != null && KeyGeoList.size() == 1) {

				mMapView.setMapCenter(KeyGeoList.get(0), true);
			} else if (KeyGeoList != null && KeyGeoList.size() > 1) {

				calcoulateBoundingFromKeyPoints(true);
			}
		}
	}

	/**
	 * Finds the bounds of the key points. The first point sets all four bounds, so the else-if
	 * branches can only widen one side at a time. For example, (10,20), (12,18) and (9,25) give
	 * latitude 9 to 12 and longitude 18 to 25. zoompls false computes the bounds without moving
	 * the map.
	 */
	private void calcoulateBoundingFromKeyPoints(boolean zoompls) {

		double highLat = 0, highLong = 0, lowLat = 0, lowLong = 0;

		for (int x = 0; x < KeyGeoList.size(); x++) {
			myGeoPoint importKeyGeoPoint = KeyGeoList.get(x);

			if (x == 0) {
				highLat = importKeyGeoPoint.getLatitude();
				lowLat = importKeyGeoPoint.getLatitude();
				lowLong = importKeyGeoPoint.getLongitude();
				highLong = importKeyGeoPoint.getLongitude();
			} else {

				if (importKeyGeoPoint.getLatitude() > highLat)
					highLat = importKeyGeoPoint.getLatitude();
				else if (importKeyGeoPoint.getLatitude() < lowLat)
					lowLat = importKeyGeoPoint.getLatitude();

				if (importKeyGeoPoint.getLongitude() < lowLong)
					lowLong = importKeyGeoPoint.getLongitude();
				else if (importKeyGeoPoint.getLongitude() > highLong)
					highLong = importKeyGeoPoint.getLongitude();
			}
		}

		if (zoompls) {
			myBoundingBox boundingBox = new myBoundingBox(highLat, highLong,
					lowLat, lowLong);
			mMapView.zoomToBoundingBox(boundingBox);
		}
	}

	/**
	 * Sends the paths of the given files, or of all stored files when none are given, to the
	 * server in one request. Each reply item either deletes a file gone from the server or
	 * compares the server time with the stored date and sets or clears the update flag. Runs under
	 * the instance lock, so concurrent checks take turns. Returns true when any status row changed
	 * or any file is newer on the server.
	 */
	public boolean checkListOfExternalFiles(ArrayList<ExternalUserDataFile> extFilesToCheck, Boolean updateFirstDate, String notificationUser) {

		if (!pfEnable())
			return false;

		Log.d(TAG, "checkAndUpdateAllFiles - Started checkListOfExternal File");

		boolean resultCheck = false;
		boolean dateChanges = false;
		boolean removedFiles = false;

		synchronized (this) {

			if(extFilesToCheck == null || extFilesToCheck.size() == 0) {
				Log.d(TAG, "checkAndUpdateAllFiles - checkListOfExternal access database");
				extFilesToCheck = UserDatabaseHelper.get(mAppContext).findAllExternalUserDataFiles();
			}

			if (extFilesToCheck != null && extFilesToCheck.size() > 0) {
				JSONObject filesToCheck = new JSONObject();

				JSONArray fileList = new JSONArray();
				try {

					for (ExternalUserDataFile externalFile : extFilesToCheck) {
						// Null entries are left out of the request.
						if (externalFile == null)
							continue;

						JSONObject file = new JSONObject();
						String path = externalFile.getPath();
						file.put(Friend.FRIENDS_PATH_KEY, path);
						fileList.put(file);
					}

					filesToCheck.put(Friend.FRIENDS_PATHS_KEY, fileList);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.d(TAG, "checkAndUpdateAllFiles - checkListOfExternal Call server for checkfileexists");
				JSONObject reply = GECServer.get().friendsSynchronousRequest(
						filesToCheck, null, "CheckFileExists.php");

				// An empty reply or an error code leaves every file as it was.
				if (reply != null && reply.length() > 0) {
					String error = reply.optString(Friend.FRIENDS_ERROR_KEY);
					if (error == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(error)) {
						// All is good
						Log.i(TAG, reply.toString());
						JSONArray jsonList = reply.optJSONArray(Friend.FRIENDS_FILES_KEY);

						for (int i = 0; i < jsonList.length(); i++) {
							try {
								JSONObject item = jsonList.getJSONObject(i);
								if (item == null)
									continue;

								String path = item.optString(Friend.FRIENDS_PATH_KEY);
								if (path == null)
									continue;

								// 1. find the associated ExternalUserDataFile
								ExternalUserDataFile externalFile = findExtFileWithPath(path, extFilesToCheck);
								if (externalFile == null)
									continue;

								// 2. find out whether the file should be removed
								String flagStr = item.optString(Friend.FRIENDS_EXIST_KEY, "0");
								if (!flagStr.equals("1")) {
									// external file should be removed from db, as well as all of it's userdata ids
									deleteExtFileAndUserData(externalFile.getPath());
									removedFiles = true;
									continue;
								}

								// 3. file still exists on the server, check it's date
								long date;

								// -999 marks a missing time, and such items are skipped. The
								// server time is in seconds, so 1200 becomes 1,200,000 ms.
								Long dateLong = item.optLong(Friend.FRIENDS_TIME_KEY, -999);
								if (dateLong != -999) {
									date = dateLong * 1000;
								} else {
									continue;
								}

								// A file with no stored date takes the server time only when
								// updateFirstDate is true, as it is in saveExternalFile.
								if (externalFile.getDate() == null) {
									if (updateFirstDate)
										externalFile.setDate(new Timestamp(date));
									if (UserDatabaseHelper.get(mAppContext).updateExternalFileStatusValuesByPath(externalFile) > 0)
										dateChanges = true;
								}

								// A newer server copy sets the update flag once and makes the
								// result true. An equal or older copy clears a flag set earlier.
								if (date > externalFile.getDate().getTime()) {
									if (!externalFile.isToUpdate()) {
										externalFile.setIsToUpdate(true);

										if (UserDatabaseHelper.get(mAppContext).updateExternalFileStatusValuesByPath(externalFile) > 0)
											dateChanges = true;
									}
									resultCheck = true;

								} else if (externalFile.isToUpdate()) {
									externalFile.setIsToUpdate(false);
									// update
									if (UserDatabaseHelper.get(mAppContext)
											.updateExternalFileStatusValuesByPath(
													externalFile) > 0)
										dateChanges = true;
								}

							} catch (final JSONException e) {
								Log.d(TAG, "Updating the users position: " + e.getMessage());
							}

						}

					}
				}

				if(dateChanges)
				{
					sendNotificationSyncFilesChanged();
				}
				// Removing files counts as an update of the named user's folder.
				if(removedFiles && notificationUser != null)
				{
					setLastUpdateTimeForUser(notificationUser, (new Date()).getTime()/1000);
				}
			}
		}
		Log.d(TAG, "checkAndUpdateAllFiles - checkListOfExternal end");

		return (dateChanges || resultCheck);

	}

	private void sendNotificationSyncFilesChanged() {
	}

	/**
	 * Listeners are told a public-folder import has begun; processDataFileFromUrl and
	 * importDataFileFromUrl send it.
	 */
	private void sendNotificationStartExternalFileImport() {
		    Intent intent = new Intent("Gec_Event_ExternalFileImportStarted");

		    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
	}

	/**
	 * Sent when storage finishes, when an import is cancelled or refused, and when a download
	 * fails.
	 */
	private void sendNotificationEndExternalFileImport() {
		Intent intent = new Intent("Gec_Event_ExternalFileImportEnded");

		LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
	}

	/**
	 * Sent when a public-folder file is imported as a plain copy, without keep-sync.
	 */
	private void sendNotificationEndExternalFileNormalImport() {
		Intent intent = new Intent("Gec_Event_ExternalFileNormalImport");

		LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
	}

	/**
	 * Exact string match on the stored path; the first match wins, and null means no match.
	 */
	private ExternalUserDataFile findExtFileWithPath(String path, ArrayList<ExternalUserDataFile> extFiles)
	{
		for(ExternalUserDataFile file : extFiles)
		{
			if(file.getPath().equals(path))
				return file;
		}
		return null;
	}

	/**
	 * Downloads and re-imports every file whose update flag is set. A flagged file with an active
	 * element is downloaded only if the user chooses to stop navigating in a dialog. This method
	 * must run off the UI thread, because it waits for that dialog. Returns true when at least one
	 * file was downloaded.
	 */
	public boolean updateFiles(ArrayList<ExternalUserDataFile> listOfFiles)
	{

		Log.d(TAG, "checkAndUpdateAllFiles - Started updatefiles");

		if (!pfEnable())
			return false;

		boolean atLeastOneFileToUpdate = false;
		final Semaphore processLock = new Semaphore(1, true);

		// The buttons notify the calling thread on this same monitor, which must be held around
		// wait and notify.
		synchronized(processLock) {

			if(listOfFiles == null || listOfFiles.size() == 0) {
				listOfFiles = UserDatabaseHelper.get(mAppContext).findAllExternalUserDataFiles();
			}

			final ArrayList<ExternalUserDataFile> modifiedFiles= new ArrayList<ExternalUserDataFile>();
			ExternalUserDataFile activeObjFile = null;

			// select only the files flagged for update
			for (ExternalUserDataFile externalFile : listOfFiles) {

				if(externalFile.isToUpdate() == false)
					continue;

				if (externalFile.hasAnActiveElem()) {
					activeObjFile = externalFile;
				} else {
					modifiedFiles.add(externalFile);
				}
			}

			if (activeObjFile != null) {
				try {
					final ExternalUserDataFile file = activeObjFile;
					((Activity) mAppContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);
							builder.setMessage(mAppContext.getString(R.string.msg_activeobject_toupdate)).setTitle(R.string.attenzione);
							// Add the buttons
							builder.setPositiveButton(R.string.stop_navigating, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User clicked stop navigation button
									synchronized (processLock){
										// Stopping navigation adds the active file to the download
										// list before waking the waiting thread.
										modifiedFiles.add(file);
										NavManager.get().stopNavigation();
										processLock.notify();
									}
								}
							});
							// Don't-sync wakes the waiting thread without adding the active file,
							// so that file keeps its flag and is not downloaded.
							builder.setNegativeButton(R.string.dont_sync, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User cancelled the dialog
									synchronized(processLock)
									{
										Log.d(TAG, "TestSemaphore - notifying release");
										processLock.notify();
									}
								}
							});

							// Create the AlertDialog
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});

					Log.d(TAG, "TestSemaphore - calling lock wait");
					// Blocks this thread until either dialog button calls notify.
					processLock.wait(); //released by the dialog buttons

				}catch(InterruptedException exc){
					processLock.notify();
					Log.d(TAG, "TestSemaphore - Exception during active object warning " + exc.getMessage());
				}
			}

			Log.d(TAG, "TestSemaphore - moved on instruction after lock wait");

			if(modifiedFiles.size()>0) {
				for(ExternalUserDataFile file :modifiedFiles)
				{
					// The download URL is the folders base plus the stored relative path. Each
					// download and import runs one after another on this thread.
					String fileUrl = com.ixvimex.constants.ServerBase.FOLDERS + "/" + file.getPath();
					Log.d(TAG, "checkAndUpdateAllFiles - update file " + file.getFileName());

					processDataFileFromUrl(fileUrl, file.getUser(), false);

					atLeastOneFileToUpdate = true;
				}

				modifiedFiles.clear();
			}
		}

		Log.d(TAG, "Public folder update: COMPLETED");

		return atLeastOneFileToUpdate;
	}

	/**
	 * Downloads the file into the temp directory under the last segment of its URL. It then
	 * imports it, passing the local path as the archive and the URL as the source of the sync key,
	 * and records the user's update time. A failed download only sends the end broadcast.
	 */
	public void processDataFileFromUrl(String fileUrl, String publicFolderUser, boolean dialogNeeded)
	{

		sendNotificationStartExternalFileImport();

		String importFileName = MobileAppConstants.mobileAppTmpDir + fileUrl.substring(fileUrl.lastIndexOf("/"));
		File toSaveImportFile = new File(importFileName);
		
		FileDownloader fileDwnLoader = new FileDownloader(fileUrl, toSaveImportFile, new String(MobileAppConstants.encodedAuthMapServer), null);
		boolean fileDownloaded = fileDwnLoader.downloadFile();

		if (fileDownloaded && toSaveImportFile.exists()) {
			
			importDataFileFromUrl(importFileName, publicFolderUser, fileUrl, dialogNeeded);
			setLastUpdateTimeForUser(publicFolderUser, (new Date()).getTime()/1000);
		}
		else
		{
			sendNotificationEndExternalFileImport();
		}
	}

	public boolean pfEnable()
	{
		return true;
	}


	/**
	 * Checks three gates before starting. The mode must not be "Never". More than 24 hours must
	 * have passed since the last recorded update, unless showDialog forces it. The mode must match
	 * the network: "WiFi" with Wi-Fi available, or "Always" with any network. For example, mode
	 * "WiFi" on mobile data returns here. The work then runs on a single background thread.
	 */
	public void checkAndUpdateAllFiles(final boolean showDialog )
	{

		// Seconds since the epoch, the unit used for every pf_time value.
		long now = Calendar.getInstance().getTime().getTime() / 1000;
		long lastUpdatePF = mPrefs.getLong("pf_time", 0);

		Log.i(TAG, String.format("checkAndUpdateAllFiles now: : %d, lastupdatePF : %d",now, lastUpdatePF));

		// off
		if(mPrefs.getString("pf_update", "Never").equals("Never"))
			return;

		// at most once a day unless forced
		if ( Calendar.getInstance().getTime().getTime() / 1000 - mPrefs.getLong("pf_time", 0) <= 24*3600 && !showDialog)
			return;

		// no suitable network for the chosen update mode
		if ((!mPrefs.getString("pf_update","Never").equals("WiFi")
				|| !NetworkStatusReceiver.isWifiAvailable(mAppContext)) &&
				(!mPrefs.getString("pf_update", "Never").equals("Always")
				|| !NetworkStatusReceiver.isNetworkAvailable()))
			return;
		
		// Only one auto update may run; a call made while another is running returns here.
		if (!mAutoUpdating.compareAndSet(false, true))
			return;


		Log.i(TAG, String.format("checkAndUpdateAllFiles starting update: : %d, latupdatePF : %d",now, lastUpdatePF));
		ExecutorService _asyncTask = Executors.newSingleThreadExecutor();
		final long nowsec = now;

		_asyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// Users in sync only get their new files downloaded here (doNotUpdate true);
				// changed known files are handled by the check below.
				for (String userInSync : mListOfUserInSync)
					updateFolderForUser(userInSync, true);

				// The global update time is stored only when the check found changed or newer
				// files. The busy flag is cleared in both branches.
				if (GECAccountFolderManager.get().checkListOfExternalFiles(null, false, null)) {
					GECAccountFolderManager.get().updateFiles(null);
					mAutoUpdating.set(false);
					setLastUpdateTime(nowsec);					
				} else {
					mAutoUpdating.set(false);
				}

			}
		});

		_asyncTask.shutdown();
	}

	/**
	 * Global last-update time in seconds; checkAndUpdateAllFiles compares it with now to throttle.
	 */
	private void setLastUpdateTime(long timestamp)
	{
		mPrefs.edit()
		.putLong("pf_time", timestamp)
				.apply();
	}

	/**
	 * Per-user key is "pf_time_" plus the user name, for example "pf_time_u1"; the value is in
	 * seconds.
	 */
	public void setLastUpdateTimeForUser(String user, long timestamp)
	{
		String propname = "pf_time";
		propname += "_";
		propname += user;
		mPrefs.edit()
				.putLong(propname, timestamp)
				.apply();

	}

	/**
	 * Returns the later of the user's time and the global time. For example, a user time of 500
	 * and a global time of 800 give 800, and a user who was never set gives the global time.
	 */
	private long getLastUpdateTimeForUser(String user)
	{
		long lastWGFileUpdate, lastUserUpdate;
		String propname = "pf_time";
		propname += "_";
		propname += user;

		lastUserUpdate =  mPrefs.getLong(propname, 0);
		lastWGFileUpdate = mPrefs.getLong("pf_time", 0);

		if(lastUserUpdate != 0 && lastUserUpdate > lastWGFileUpdate)
			return lastUserUpdate;
		else
			return lastWGFileUpdate;
	}

	public void setUpdateMode(String updateMode)
	{
		mPrefs.edit()
				.putString("pf_update", updateMode)
				.apply();

		if(updateMode != "Never")
		{
			// showDialog true skips the once-a-day throttle in checkAndUpdateAllFiles, but the
			// mode and network gates still apply.
			checkAndUpdateAllFiles(true);
		}
	}

	/**
	 * Asks the server for the user's public file list and downloads and imports each path not yet
	 * stored as an external file. Unless doNotUpdate is set, it then refreshes the flagged files
	 * among those known before this call. mUpdatingFolder makes isBusy true for the whole call.
	 * Runs synchronously, so callers use a background thread.
	 */
	public void updateFolderForUser(String user, boolean doNotUpdate)
	{
		final String userName = user;
		mUpdatingFolder = true;
		Log.d(TAG, "Public folder: updateFolderForuserName START");

		ArrayList<ExternalUserDataFile> externalUserDataFiles = UserDatabaseHelper.get(mAppContext).findExternalUserDataFileByUser(userName);

		JSONObject fileRequest = new JSONObject();
		JSONArray fileList = new JSONArray();

		try {

			fileRequest.put(Friend.FRIENDS_USERSHARE_KEY, userName);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "checkAndUpdateAllFiles - checkListOfExternal Call server for checkfileexists");
		// A null or empty reply skips both the downloads and the refresh of known files.
		JSONObject filesInfo = GECServer.get().friendsSynchronousRequest(fileRequest, null, "GetUserPublicFiles.php");

		boolean updateAtLeast1File = false;
		if (filesInfo != null && filesInfo.length() > 0) {
			String error = filesInfo.optString(Friend.FRIENDS_ERROR_KEY);
			if (error == null || Friend.FRIENDS_ERROR_NO_ERROR.equals(error)) {
				// All is good
				Log.i(TAG, filesInfo.toString());
				JSONArray jsonList = filesInfo.optJSONArray(Friend.FRIENDS_FILES_KEY);
				if (jsonList != null)
				{
					for (int i = 0; i < jsonList.length(); i++) {
						try {
							JSONObject item = jsonList.getJSONObject(i);
							if (item == null)
								continue;

							String path = item.optString(Friend.FRIENDS_PATH_KEY);
							item.optLong(Friend.FRIENDS_TIME_KEY, -999);
							
							boolean exists = false;
							// A path counts as known only on an exact string match with a stored
							// file of this user.
							for(ExternalUserDataFile file : externalUserDataFiles)
							{
								if(file.getPath().equals(path))
									exists = true;
							}
							
							if(exists == false)
							{
								// download the files not yet known locally
								String fileUrl = com.ixvimex.constants.ServerBase.FOLDERS + "/" + path;
								processDataFileFromUrl(fileUrl, userName, false);
							}


						} catch (final JSONException e) {
							Log.d(TAG, "Updating the users position: " + e.getMessage());
						}

					}
				}

			}
			// then update the files already known
			if(!doNotUpdate) {
				// An empty list here makes updateFiles load every external file in the database,
				// not only this user's.
				updateAtLeast1File = updateFiles(externalUserDataFiles);
			}
		}
		mUpdatingFolder = false;
		// The user's time is recorded here only when known files were refreshed; new downloads
		// already recorded it in processDataFileFromUrl.
		if(updateAtLeast1File)
			setLastUpdateTimeForUser(userName, (new Date()).getTime()/1000);
	}

}
