/*
 * Keeps one shared read-only handle on a SQLite tile catalogue and answers per-tile questions
 * about it. It reports whether a tile's files on disk are missing, current, outdated or blocked by
 * purchases, which layers a tile has (vector, raster, mandatory raster, SL3D), and which purchase
 * identifiers apply to it. initializeDatabase must run first, since getDatabase returns null until
 * then. Each per-tile query takes the one-permit semaphore dbLock and looks up the row whose name
 * equals the tile name after rotName shifts it. It then decodes the inapp column with rotInApp,
 * keyed by that shifted name. changeDB swaps in a new catalogue file under the same lock.
 */
package com.ixvimex.tileprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.AppsListDatabaseHelper;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class TilesDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The Constant DB_NAME.
	 */
	public static final String DB_NAME = "/TilesDB.GECE";
	/**
	 * Set once by initializeDatabase and null until then; getDatabase hands out this instance.
	 */
	private static TilesDatabaseHelper singleton = null;
	/**
	 * Read by tileStatus for the "Sail250EnabledOnce" flag; assigned only on the first
	 * initializeDatabase call.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * onCreate and onUpgrade are empty, so the helper never builds or migrates the tiles table and
	 * the file must already contain it.
	 */
	private static final int VERSION = 1;

	/**
	 * Table and column names used by every query; the name column holds tile names as rotName
	 * produces them, and inapp holds a comma-separated list shifted by rotInApp.
	 */
	private final String TABLE_NAME = "tiles";
	private final String COLUMN_NAME = "name";
	private final String COLUMN_INAPP = "inapp";
	private final String COLUMN_VERSION = "version";
	private final String COLUMN_ADDITIONAL = "additional";
	private final String COLUMN_USACEVER = "usacever";
	private final String COLUMN_RASTER = "raster";
	private final String COLUMN_VECTOR = "vector";

	private final String COLUMN_MANDATORY = "mandatory";
	private final String COLUMN_SL3D = "sl3d";
	private final String COLUMN_SL3DVER = "sl3dver";

	/**
	 * Shared by all queries; null when opening failed. After a query error it is closed but not
	 * nulled, which is why tileStatus also checks isOpen.
	 */
	private SQLiteDatabase mDB = null;
	private File mPath = null;

	private Context mContext;

	/**
	 * A single fair permit serialises the queries with changeDB, so no query runs while the file
	 * is being replaced and the handle reopened.
	 */
	protected Semaphore dbLock = new Semaphore(1, true);

	/**
	 * The database file is the given directory plus DB_NAME, which starts with a slash; if opening
	 * throws, mDB stays null and the queries return their defaults.
	 */
	private TilesDatabaseHelper(Context context, File path) {
		super(context, path.getAbsolutePath() + DB_NAME, null, VERSION);

		try {
			mDB = this.getReadableDatabase();
		} catch (SQLiteException e) {
			if (mDB != null)
				mDB.close();
			mDB = null;
		}
	}

	public static void initializeDatabase(Context context, File path) {
		// Only the first call opens the database; later calls just replace the context used for
		// broadcasts and preferences, and their path is ignored.
		if (singleton == null) {
			singleton = new TilesDatabaseHelper(context, path);
			singleton.setPath(path);
			singleton.mContext = context;
			mPrefs = context.getSharedPreferences("com.ixvimex.mobileApp.prefs",
					Context.MODE_PRIVATE);
			// Passes true when the database could not be opened, the same flag the query error
			// handlers pass.
			TListToDownload.checkAndUpdateDbTiles(singleton.mDB == null);
		} else
			singleton.mContext = context;

	}

	public static TilesDatabaseHelper getDatabase() {
		return singleton;
	}

	public File getPath() {
		return mPath;
	}

	public void setPath(File path) {
		this.mPath = path;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Takes the lock, closes the current handle, and deletes the file TilesDB.GECE under
	 * mobileAssetDir. It moves newTileDB into that place and, when newAppsDB exists and
	 * AppsListDatabaseHelper is set up, hands that file over too. It then reopens through
	 * getReadableDatabase with the helper's own path. Returns true only after the reopen succeeds
	 * and the broadcast is sent; an SQLite error releases the lock and returns false.
	 */
	public boolean changeDB(File newTileDB, File newAppsDB) {
		try {
			dbLock.acquire();
			if (mDB != null) mDB.close();
			Log.d("TILE2.0", "changeDB ");
			File oTileDB = new File(MobileAppConstants.mobileAssetDir
					+ "/TilesDB.GECE");
			oTileDB.delete();
			newTileDB.renameTo(oTileDB);
			if (newAppsDB.exists()
					&& AppsListDatabaseHelper.get() != null) {
				AppsListDatabaseHelper.get().updateDBApplist(newAppsDB);
			}
			// Reopening before releasing the lock means no waiting query can run against the
			// closed handle.
			mDB = getReadableDatabase();
			dbLock.release();
			Log.d("TILE2.0", "changeDB DONE");
			// Sent only on success and after the lock is released, so listeners may query the new
			// catalogue.
			Intent intent = new Intent("Gec_Event_TDBChanged");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return true;
		} catch (InterruptedException e) { // no permit was taken
		} catch (SQLiteException e) {
			dbLock.release();
		}
		return false;
	}
	/**
	 * Reversible per-position byte shift: encoding subtracts 2*i and adds 13 at index i, and
	 * decoding does the opposite. For example, index 0 moves by +13, index 5 by +3 and index 10 by
	 * -7. Strings longer than 64 characters give null, which also keeps the byte loop counter
	 * within its range, since its highest index is 63.
	 */
	private String rotName(String toRot, boolean enc) {
		int toRotSize = toRot.length();
		if (toRotSize > 64) {
			return null;
		}
		byte[] rot = toRot.getBytes();
		
		for (byte i = 0; i < toRotSize; i++) {
			if(enc){
				rot[i] = (byte) (rot[i] - 2*i +13);
			}else{
				rot[i] = (byte) (rot[i] + 2*i - 13);
			}
			
		}
		
		return new String(rot);
	}
	
	
	/**
	 * Reversible shift keyed by tName: encoding adds 38 minus the key byte at i modulo the key
	 * length, and decoding subtracts it. With a key byte of 65, for example, encoding moves the
	 * value byte by -27. Values over 1024 characters or keys over 64 give null. Callers pass the
	 * shifted tile name as the key, because that is what the name column stores.
	 */
	private String rotInApp(String toRot, String tName, boolean enc) {
		int toRotSize = toRot.length();
		int tSize = tName.length();
		if (toRotSize > 1024 || tSize > 64) {
			return null;
		}
		byte[] rot = toRot.getBytes();
		byte[] t = tName.getBytes();
		
		
		for (int i = 0; i < toRotSize; i++) {
			if(enc){
	
				rot[i] = (byte) (rot[i] + 38 - t[i%tSize]);
			}else{
				rot[i] = (byte) (rot[i]  - 38 + t[i%tSize]);
			}
			
		}
		
		return new String(rot);
	}
	
	


	// ---------------------------------------------------------------------
	// Interface for the local tile section
	// ---------------------------------------------------------------------

	// get local tile status
	public GECTile.Status tileStatus(MapTileGEC tName) {
		// Returned unchanged when myMapView.size is below 1024, when there is no open handle, or
		// when the catalogue has no row for the tile.
		GECTile.Status status = GECTile.Status.IS_NOT_PRESENT;

		if (myMapView.size < 1024 || mDB == null || !mDB.isOpen())
			return status;

		Cursor cursor = null;

		try {

			dbLock.acquire();

			String toQuery = rotName(tName.toString(), true);
			// TerraMap rows are read only for inapp and version; other app types also need the
			// layer, mandatory and SL3D columns used below.
			if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {

				cursor = this.mDB.query(TABLE_NAME, new String[] { COLUMN_INAPP,
						COLUMN_VERSION }, COLUMN_NAME + " = ?",
						new String[] { toQuery }, null, null, null, "1");
			} else {

				cursor = this.mDB.query(TABLE_NAME, new String[] { COLUMN_INAPP,
						COLUMN_VERSION, COLUMN_USACEVER, COLUMN_RASTER, COLUMN_VECTOR, COLUMN_MANDATORY, COLUMN_SL3D,COLUMN_SL3DVER },
						COLUMN_NAME + " = ?", new String[] { toQuery }, null,
						null, null, "1");
			}

			if (cursor != null && cursor.getCount() > 0) {
				File locToFull = new File(tName.toFullPath());
				// raster, mandatory raster and SL3D files of this tile
				File rasterFull = new File(tName.toRasterFullPath(false));
				File rasterMandatoryFull = new File(tName.toRasterFullPath(true));
				File rasterSL3DFull = new File(tName.toRasterExtraFullPath("SL3D"));

				cursor.moveToFirst();
				boolean hasRaster = false;
				boolean hasVector = false;
				boolean hasMandatory = false;
				boolean hasSL3D = false;

				// For TerraMap every catalogued tile counts as vector-only, so only the vector
				// file is checked for age.
				if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
					hasVector = true;
				} else {
					if (cursor.getLong(cursor.getColumnIndex(COLUMN_RASTER)) > 0) {
						hasRaster = true;
					}
					if (cursor.getInt(cursor.getColumnIndex(COLUMN_VECTOR)) > 0) {
						hasVector = true;
					}

					// flag is set for a raster that is not mandatory
					if (hasRaster && cursor.getInt(cursor.getColumnIndex(COLUMN_MANDATORY)) <= 0) {
						hasMandatory = true;
					}

					// SL3D counts only when the SL3D purchase is active, the row's sl3d value is
					// positive, and the server accepts the tile's decoded inapp list in
					// listOfActiveInAppsContainsSl3dAmong.
					if (GECServer.get() != null && GECServer.get().listOfActiveInAppsContains("SL3D")
							&& cursor.getLong(cursor.getColumnIndex(COLUMN_SL3D)) > 0) {
						hasSL3D = true;
						// check if SL3D is included in inapp
						String inApp = rotInApp(
								cursor.getString(cursor
										.getColumnIndex(COLUMN_INAPP)), toQuery, false);

						if (GECServer.get() == null || !GECServer.get().listOfActiveInAppsContainsSl3dAmong(inApp)) {
							hasSL3D = false;
						}
					}
				}

				if (!locToFull.exists() && !rasterFull.exists()
						&& !rasterMandatoryFull.exists() && !rasterSL3DFull.exists()) {
					// nothing of this tile is on the device yet
					status = GECTile.Status.CAN_BE_DOWNLOADED;
				} else {
					int verColumn = cursor.getColumnIndex(COLUMN_VERSION);

					if (verColumn >= 0) {
						// if version exists, compare it with the timestamp of
						// the files
						long dbVersion;
						// Outside TerraMap, the usaceDownloadOn preference switches the reference
						// version to the usacever column; the preference is read fresh on each
						// call.
						if (!MobileAppConstants.APPTYPE
								.equalsIgnoreCase("TerraMap")
								&& mContext.getSharedPreferences(
										"com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE)
										.getBoolean("usaceDownloadOn", false)) {
							dbVersion = cursor.getLong(cursor.getColumnIndex(COLUMN_USACEVER));
						} else {
							dbVersion = cursor.getLong(verColumn);
						}

						long vectorTime = 0;
						long rasterTime = 0;
						long mandatoryTime = 0;
						long sl3dTime = 0;

						// lastModified is in milliseconds and is divided by 1000 to get seconds
						// for comparison with the catalogue version values.
						if (locToFull.exists() && hasVector) {
							// get timestamp only if the file exists
							vectorTime = locToFull.lastModified() / 1000;
						}
						// Zero means "no timestamp", so a zero oldest is replaced at each later
						// step. For vector 0, raster 1000, mandatory 900 and sl3d 0, oldest goes 0
						// → 1000 → 900 and stays 900.
						long oldest = vectorTime;

						if (rasterFull.exists() && hasRaster) {
							// same for the raster
							rasterTime = rasterFull.lastModified() / 1000;
						}

						// keep the oldest timestamp
						if (oldest == 0 || (rasterTime > 0 && rasterTime < oldest)) {
							oldest = rasterTime;
						}

						if (rasterMandatoryFull.exists() && hasMandatory) {
							mandatoryTime = rasterMandatoryFull.lastModified() / 1000;
						}

						// keep the oldest timestamp
						if (oldest == 0 || (mandatoryTime > 0 && mandatoryTime < oldest)) {
							oldest = mandatoryTime;
						}

						if (rasterSL3DFull.exists() && hasSL3D) {
							sl3dTime = rasterSL3DFull.lastModified() / 1000;
						}

						// keep the oldest timestamp
						if (oldest == 0 || (sl3dTime > 0 && sl3dTime < oldest)) {
							oldest = sl3dTime;
						}

						// checks if we are updated
						if (oldest < dbVersion || (vectorTime == 0 && hasVector)
								|| (rasterTime == 0 && hasRaster && !hasMandatory)
								|| (mandatoryTime == 0 && hasMandatory)
								|| (sl3dTime == 0 && hasSL3D)) {

							status = GECTile.Status.SHALL_BE_UPDATED;

						} else if (hasSL3D
								&& sl3dTime < cursor.getLong(cursor.getColumnIndex(COLUMN_SL3DVER))) {

							status = GECTile.Status.SHALL_BE_UPDATED;

						} else {

							status = GECTile.Status.IS_ALREADY_DOWNLOADED;
						}
					} else {
						// column COLUMN_VERSION does not exist in a very old
						// version of the DB, the tile counts as downloaded
						status = GECTile.Status.IS_ALREADY_DOWNLOADED;
					}
				}

				// Only CAN_BE_DOWNLOADED reaches the purchase checks, because every branch above
				// sets one of three statuses.
				if (status != GECTile.Status.IS_ALREADY_DOWNLOADED
						&& status != GECTile.Status.SHALL_BE_UPDATED) {
					// tile is not yet downloaded, check if it is
					// blocked by in app purchase

					String inApp = rotInApp(
							cursor.getString(cursor
									.getColumnIndex(COLUMN_INAPP)), toQuery, false);

					// Splitting on commas with surrounding whitespace turns "A , BRaster" into A
					// and BRaster; with HAS_OVERLAY set, the loop below turns BRaster into B.
					// Arrays.asList allows set but not add or remove.
					List<String> inAppList = new ArrayList<>();
					if (inApp != null)
						inAppList = Arrays.asList(inApp.split("\\s*,\\s*"));
					// remove Raster from String
					if (MobileAppConstants.HAS_OVERLAY.equals("True")) {
						for (int i = 0; i < inAppList.size(); i++) {
							if (inAppList.get(i).endsWith("Raster")) {
								inAppList.set(i, inAppList.get(i)
										.replace("Raster", ""));
							}
						}
					}

					// A null inapp value means the tile is free and stays CAN_BE_DOWNLOADED.
					// Otherwise the tile is gated when its list lacks this app's bundleID, or
					// whenever the app is the lite app.
					if (inApp != null
							&& (!inAppList
									.contains(MobileAppConstants.bundleID) || MobileAppConstants.IS_LITE_APP
										.equals("True"))) {
						// this region is not free and it is not part of
						// bundle
						if (MobileAppConstants.ISINAPP.equals("True")) {
							// this app suppors in app purchase, see if it is
							// updated (=> enabled) in the purchased list
							if (!GECServer.get()
									.listOfActiveInAppsInclude(inApp)&&!Utility.isDemoActive()) {

								// this is a case where the interim
								// blockade is suspended
								if (inApp.toLowerCase().contains(
										"worldviewer")
										&& (GECServer.get()
												.isSail250Enableble() && mPrefs
												.getBoolean(
														"Sail250EnabledOnce",
														false))) {
									// WorldViewer tiles may be downloaded without the purchase
									// once the server allows Sail250 and the preference shows it
									// was enabled before.
									status = GECTile.Status.CAN_BE_DOWNLOADED;

								} else if (GECServer.get()
										.listOfInAppsByLoginContains(inApp)
										&& !GECServer.get()
												.isUserLoggedIn()) {

									// The tile's purchase is granted by login, so it is blocked
									// only until the user logs in.
									status = GECTile.Status.IS_BLOCKED_FOR_LOGIN;
								} else {

									// this one should not be in app list,
									// delete directly if it is present

									if (MobileAppConstants.IS_LITE_APP
											.equals("True")
											&& inAppList
													.contains(MobileAppConstants.bundleID)) {
										// A lite app may see tiles bundled with the full app, but
										// they need the pro version.
										status = GECTile.Status.IS_BLOCKED_FOR_PRO;

									} else {
										// for other apps delete no matter
										// what
										status = GECTile.Status.IS_BLOCKED_FOR_INAPP;
									}

									// For both blocked statuses, any vector file already on disk
									// is removed; raster and SL3D files are left alone.
									if (locToFull.exists()
											) {
										locToFull.delete();
									}
								}
							}
						} else {
							// a free app has no business in blockade
							status = GECTile.Status.IS_NOT_PRESENT;
						}
					}
				}
				
				// In the lite app, a downloaded tile that belongs to the bundle but is neither
				// purchased nor granted by login is reported as IS_ALREADY_DOWNLOADED_FORPRO.
				if ((status == GECTile.Status.IS_ALREADY_DOWNLOADED)
						&& MobileAppConstants.IS_LITE_APP
						.equals("True")) {
				String inApp = rotInApp(
						cursor.getString(cursor
								.getColumnIndex(COLUMN_INAPP)), toQuery, false);

				if (inApp != null) {

					List<String> inAppList = Arrays
							.asList(inApp.split("\\s*,\\s*"));
					if (!GECServer.get().listOfActiveInAppsContains(inApp) &&
							!GECServer.get().listOfInAppsByLoginContains(inApp)
							&& inAppList.contains(MobileAppConstants.bundleID)) {
						status = GECTile.Status.IS_ALREADY_DOWNLOADED_FORPRO;
					}
				}
			}
			}

			// The normal path closes the cursor and returns the permit; the finally block closes
			// it again, which also covers the interrupted path.
			if (cursor != null)
				cursor.close();
			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			// On a database error the handle is closed and TListToDownload is told the catalogue
			// is unusable; later tileStatus calls return IS_NOT_PRESENT at the isOpen check.
			dbLock.release();
			if (mDB != null)
				mDB.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return status;
	}

	// does the tile contain vectors
	public Boolean tileHasVector(MapTileGEC tName) {
		// True only outside TerraMap when the row's vector value is positive; a missing row, a
		// null handle or a caught error gives false.
		Boolean hasVector = false;

		try {

			dbLock.acquire();

			String toQuery = rotName(tName.toString(), true);
			Cursor cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME,
					new String[] { COLUMN_VECTOR }, COLUMN_NAME + " = ?",
					new String[] { toQuery }, null, null, null, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
						hasVector = false;
					} else {
						long mls = cursor.getLong(cursor.getColumnIndex(COLUMN_VECTOR));
						if (mls > 0) {
							hasVector = true;
						}

					}
				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			dbLock.release();
			if (mDB != null)
				mDB.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		}
		return hasVector;
	}

	// does the tile contain a raster
	public Boolean tileHasOverlay(MapTileGEC tName) {
		// Same lookup as tileHasVector but on the raster column; TerraMap always gets false.
		Boolean hasOverlay = false;

		try {

			dbLock.acquire();

			String toQuery = rotName(tName.toString(), true);
			Cursor cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME,
					new String[] { COLUMN_RASTER }, COLUMN_NAME + " = ?",
					new String[] { toQuery }, null, null, null, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
						hasOverlay = false;
					} else {
						long mls = cursor.getLong(cursor
								.getColumnIndex(COLUMN_RASTER));
						if (mls > 0) {
							hasOverlay = true;
						}

					}
				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			dbLock.release();
			if (mDB != null)
				mDB.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		}
		return hasOverlay;
	}

	// does the tile contain a mandatory raster
	public Boolean tileHasMandatoryOverlay(MapTileGEC tName) {
		// Reads the mandatory column directly and is true when it is positive; tileStatus sets its
		// hasMandatory for a raster row whose mandatory value is zero or less.
		Boolean hasMandatory = false;

		try {

			dbLock.acquire();

			String toQuery = rotName(tName.toString(), true);
			Cursor cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME,
					new String[] { COLUMN_MANDATORY }, COLUMN_NAME + " = ?",
					new String[] { toQuery }, null, null, null, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")
						) {
						hasMandatory = false;
					} else {
						long mls = cursor.getLong(cursor
								.getColumnIndex(COLUMN_MANDATORY));
						if (mls > 0) {
							hasMandatory = true;
						}

					}
				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			dbLock.release();
			if (mDB != null)
				mDB.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		}
		return hasMandatory;
	}

	// if tile is in list then return true, otherwise false
	public Boolean tileIsInTlist(MapTileGEC tName) {
		// Only the presence of a matching row matters; the selected column is never read.
		Boolean present = false;

		try {

			dbLock.acquire();

			// USE DATABASE NOT FILE HERE
			String toQuery = rotName(tName.toString(), true);

			Cursor cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME,
					new String[] { COLUMN_MANDATORY }, COLUMN_NAME + " = ?",
					new String[] { toQuery }, null, null, null, "1");

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					present = true;
				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			dbLock.release();
			if (mDB != null)
				mDB.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		}
		return present;
	}
	
	
	public Boolean tileHasExtraRaster(MapTileGEC tName, String type) {
		Boolean hasExtraRaster = false;
		
		// Only the SL3D type is catalogued, so any other type, or TerraMap, returns false without
		// taking the lock.
		if(!type.equalsIgnoreCase("SL3D")||MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) return hasExtraRaster;
		

		try {

			dbLock.acquire();

			String toQuery = rotName(tName.toString(), true);
			Cursor cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME,
					new String[] { COLUMN_SL3D }, COLUMN_NAME + " = ?",
					new String[] { toQuery }, null, null, null, "1");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")
							) {
						hasExtraRaster = false;
					} else {
						long mls = cursor.getLong(cursor
								.getColumnIndex(COLUMN_SL3D));
						if (mls > 0) {
							hasExtraRaster = true;
						}

					}
				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			// Unlike the other lookups, an error here closes the handle without calling
			// TListToDownload.
			dbLock.release();
			if (mDB != null)
				mDB.close();
		}
		return hasExtraRaster;
	}
	
	
	// is an extra rasterfile present to update ?
		public Boolean tileHasExtraRasterToBeUpdated(MapTileGEC tName, String type) {
			// True when the row's sl3d value is positive and the SL3D file is missing or older
			// than sl3dver. A file modified at 1,000,500 ms gives 1000 s, so with sl3dver 1001 it
			// needs an update.
			Boolean needsUpdate = false;
			
			if(!type.equalsIgnoreCase("SL3D")||MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) return needsUpdate;
			

			try {

				dbLock.acquire();

				String toQuery = rotName(tName.toString(), true);
				Cursor cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME,
						new String[] { COLUMN_SL3D, COLUMN_SL3DVER }, COLUMN_NAME + " = ?",
						new String[] { toQuery }, null, null, null, "1");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")
							) {
							needsUpdate = false;
						} else {
							// getColumnIndex returns -1 for an absent column, so each index is
							// checked before reading and a missing column leaves the value 0.
							int clmn = cursor
									.getColumnIndex(COLUMN_SL3D);
							long mls = 0;
							if(clmn>=0) mls = cursor.getLong(clmn);
							if (mls > 0) {
								//check if file in db is newer than file in phone
								File nfx = new File(tName.toRasterExtraFullPath("SL3D"));
								//compare db sl3D  ver and here
								 if(!nfx.exists()){
									 needsUpdate = true;
								 }else{
									 clmn = cursor
												.getColumnIndex(COLUMN_SL3DVER);
										
									 if(clmn>=0){
										 mls = cursor.getLong(clmn);
										 
											if(nfx.lastModified()/1000  < mls ) {
												needsUpdate = true;
											}

									 }
									 
								 }
								
							}

						}
					}
					cursor.close();
				}

				dbLock.release();
			} catch (InterruptedException ie) { // no permit was taken
			} catch (SQLiteException | IllegalStateException ex) {
				dbLock.release();
				if (mDB != null)
					mDB.close();
			}
			return needsUpdate;
		}
	

	// InApp related part for local tiles

	// return single tile inApp Information
	public String tileInApps(MapTileGEC tName) {
		// Returns the decoded inapp list; it stays empty when there is no row, no handle, or the
		// lock wait was interrupted.
		String inAppReturn = "";

		Cursor cursor = null;

		try {

			dbLock.acquire();

			// USE DATABASE NOT FILE HERE
			String toQuery = rotName(tName.toString(), true);

			cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME, new String[] { COLUMN_INAPP,
					COLUMN_VERSION }, COLUMN_NAME + " = ?",
					new String[] { toQuery }, null, null, null, "1");

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					File locationToFull = new File(tName.toFullPath());
					cursor.moveToFirst();

					inAppReturn = rotInApp(
							cursor.getString(cursor
									.getColumnIndex(COLUMN_INAPP)), toQuery, false);
				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
			// The interrupt handler closes the cursor but does not release the lock, because no
			// permit was taken.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (SQLiteException | IllegalStateException ex) {
			dbLock.release();
			if (mDB != null)
				mDB.close();
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		}
		return inAppReturn;
	}

	// return single tile Extra inAPP Information
	public String tileExtraInApps(MapTileGEC tName) {
		// The additional column is returned as stored, without rotInApp decoding, and a null value
		// gives an empty string.
		String inAppReturn = "";
		try {

			dbLock.acquire();

			// USE DATABASE NOT FILE HERE
			String toQuery = rotName(tName.toString(), true);

			Cursor cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME,
					new String[] { COLUMN_ADDITIONAL }, COLUMN_NAME + " = ?",
					new String[] { toQuery }, null, null, null, "1");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					File locationToFull = new File(tName.toFullPath());
					String columnVal = cursor.getString(cursor
							.getColumnIndex(COLUMN_ADDITIONAL));

					if (columnVal != null) {
						inAppReturn = columnVal;
					}

				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			dbLock.release();
			if (mDB != null)
				mDB.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		}
		return inAppReturn;
	}

	// global list of Inapps for our DB
	public String listOfAllInApps() {
		String listToReturn = "";
		// Collects each distinct identifier across all rows. Duplicates are filtered by the
		// contains check, in first-seen order, until the sort below.
		ArrayList<String> list = new ArrayList<String>(0);

		try {

			dbLock.acquire();
			Cursor cursor;

			// AquaMap also merges the additional column, whose values are stored without the
			// shift.
			if (MobileAppConstants.APPTYPE.equalsIgnoreCase("AquaMap")) {
				cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME, new String[] { COLUMN_NAME,
						COLUMN_INAPP, COLUMN_ADDITIONAL }, null,
						null, null, null, null, null);

			} else {
				cursor = this.mDB == null ? null : this.mDB.query(TABLE_NAME, new String[] { COLUMN_NAME,
						COLUMN_INAPP }, null, null, null, null, null, null);

			}
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String filen = cursor.getString(cursor
								.getColumnIndex(COLUMN_NAME));
						String listOfInApps = cursor.getString(cursor
								.getColumnIndex(COLUMN_INAPP));


						if (listOfInApps != null) {
							// Each row is decoded with its own stored name as the key, matching
							// how the per-tile methods key rotInApp with the shifted name.
							listOfInApps = rotInApp(listOfInApps, filen, false);
							
							// Plain comma split without trimming, unlike tileStatus, so the stored
							// values are expected to have no spaces.
							String[] tmpList = listOfInApps.split(",");
							for (int i = 0; i < tmpList.length; i++) {
								if (!list.contains(tmpList[i])) {
									list.add(tmpList[i]);
								}
							}
						}
						if (MobileAppConstants.APPTYPE
								.equalsIgnoreCase("AquaMap")) {
							listOfInApps = cursor.getString(cursor
									.getColumnIndex(COLUMN_ADDITIONAL));

							if (listOfInApps != null) {
								String[] tmpList = listOfInApps.split(",");
								for (int i = 0; i < tmpList.length; i++) {
									if (!list.contains(tmpList[i])) {
										list.add(tmpList[i]);
									}
								}
							}

						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			dbLock.release();
		} catch (InterruptedException ie) { // no permit was taken
		} catch (SQLiteException | IllegalStateException ex) {
			dbLock.release();
			if (mDB != null)
				mDB.close();
			TListToDownload.checkAndUpdateDbTiles(true);
		}

		// The app's own bundle is removed, the rest sorted case-insensitively and joined by
		// commas. Rows "B,A" and "a" with bundleID "A" give "a,B"; after an error, whatever was
		// collected so far is returned.
		list.remove(MobileAppConstants.bundleID);
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		listToReturn = TextUtils.join(",", list);
		return listToReturn;

	}

}
