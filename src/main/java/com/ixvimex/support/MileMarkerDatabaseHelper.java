/*
 * Looks up river mile markers in a read-only SQLite file and turns each matching row into a named
 * map point. One shared instance is created by initializeDatabase and fetched with get.
 * queryMileMarkerListByNameNew builds the SQL, either from text and number tokens or from a
 * bounding box around a position, and wraps the result in a MileMarkerInfoCursor. That cursor
 * keeps the searched number, range and position, so each getMileMarkerInfo call can interpolate a
 * point and a mile value along the row's line geometry. nearestMileMarker chains these calls to
 * pick the closest marker around a position.
 */
package com.ixvimex.support;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Holds one open database handle and a fair single-permit semaphore that serializes rawQuery calls
 * on it.
 */
public class MileMarkerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set only by the first initializeDatabase call, so get returns null before that call.
     */
    private static MileMarkerDatabaseHelper sMileMarkerHelper = null;
    /**
     * Appended to the directory's absolute path to form the file name, so /data/x becomes
     * /data/x/mmrivers.sqlite.
     */
    private static final String DB_NAME = "/mmrivers.sqlite";
    private static final int VERSION = 1;
    private Context mContext;
    private final String TABLE_NAME = "dismar";
    private final String COLUMN_ID = "OGC_FID";
    private final String COLUMN_MILENAME = "wtwdis";
    private final String COLUMN_LONG = "x";
    private final String COLUMN_LAT = "y";
    private final String COLUMN_RIVER = "rivername";
    private final String COLUMN_NAME = "name";
    private final String COLUMN_MMVALUENUM = "mmvaluenum";
    private final String COLUMN_LENGTH = "length";
	private final String COLUMN_GEOMETRY = "GEOMETRY";

    /**
     * Result of one cursor row: display name, river description, mile value, distance to the query
     * position and coordinates. The constructor sets value and coordinates to -1 until they are
     * filled in, and distance starts at 0.
     */
    public class MileMarkerInfo
    {
    	String mName;
    	String mDescription;
    	double mValue;
    	double mDistance;
    	double mX;
    	double mY;
    	public MileMarkerInfo(){
    		mName = new String("");
    		mDescription = new String("");
    		mValue = -1;
    		mX = -1;
    		mY = -1;
    	}
		public String getName() {
			return mName;
		}
		
		public void setName(String name) {
			mName = name;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public void setmDescription(String description) {
			mDescription = description;
		}
		
		public double getValue() {
			return mValue;
		}
		
		public void setValue(double value) {
			mValue = value;
		}
		
		public double getDistance() {
			return mDistance;
		}
		
		public void setDistance(double distance) {
			mDistance = distance;
		}

		public double getLongitude() {
			return Double.valueOf(mX);
		}

		public void setLongitude(double pX) {
			mX = pX;
		}
		
		public double getLatitude() {
			return mY;
		}

		public void setLatitude(double pY) {
			mY = pY;
		}
    }

    /**
     * Wraps the raw query result together with the query's search number, range and position.
     * These decide how getMileMarkerInfo places each row: at a searched mile, at the nearest point
     * of the line to the position, or at the line's middle point.
     */
    public class MileMarkerInfoCursor extends CursorWrapper {
        double mSearchNumber;
        double mRange;
        myGeoPoint mPosition;

        public MileMarkerInfoCursor(Cursor cursor, double pSearchNumber, double pRange, myGeoPoint pPosition) {
            super(cursor);
            mSearchNumber = pSearchNumber;
            mRange = pRange;
            mPosition = pPosition;
        }

		/**
		 * Returns null when the cursor is off a row, the geometry is missing or empty, the
		 * searched mile lies outside this row, no segment is within range, or the row has neither
		 * a name nor a river name.
		 */
		public MileMarkerInfo getMileMarkerInfo(){
            if (isBeforeFirst() || isAfterLast())
                return null;

            double currentValore = -1;
           
            double length = this.getDouble(this.getColumnIndex(COLUMN_LENGTH));
            double milesPerMeter = 0.000621371192237;
            double valueStart = -1;
            double valueEnd = -1;
            String mmString = this.getString(this.getColumnIndex(MileMarkerDatabaseHelper.this.COLUMN_MMVALUENUM));
            // mmvaluenum holds either "start,end" or a single start value. Two values are put in
            // ascending order, so "12,10" gives start 10 and end 12. For a single value the end
            // comes from the length taken as meters, so "10" with length 1609.344 gives end 11.
            String []valuesStr = mmString.split(",");
            valueStart = Double.valueOf(valuesStr[0]);
            if(valuesStr.length > 1) {
                valueEnd = Double.valueOf(valuesStr[1]);
                if(valueStart > valueEnd) {
                	double valReplace = valueEnd;
                	valueEnd = valueStart;
                	valueStart = valReplace;
                }
            } else {
                valueEnd = valueStart + (length * milesPerMeter);
            }

            myGeoPoint location = null;
            myGeoPoint perpendicularLocation = null;
            // The blob is decoded into the ordered points of the line, and a null blob drops the
            // row.
            byte[] blobGeom = this.getBlob(this.getColumnIndex(MileMarkerDatabaseHelper.this.COLUMN_GEOMETRY));
            if(blobGeom == null) {
            	return null;
            } else {
                List<myGeoPoint> seg = myGeometryMath.getMyGeometryFromBlob(blobGeom);
	        	String description = new String();
	            if (seg != null && seg.size() > 0) {
	                // A search number above -1 means the query had a numeric token, because -1 is
	                // the "none" value set by queryMileMarkerListByNameNew.
	                if(mSearchNumber > -1) {
	                    if(mSearchNumber >= valueStart && mSearchNumber <= valueEnd) {
	                        // Distance along the line from its first point, which holds the highest value
	                        currentValore = valueEnd - mSearchNumber;
	                        // Scales the mile offset from the high end into length along the line.
	                        // With start 10, end 12, length 3000 and search 11.5, the result is
	                        // (12 - 11.5) * 3000 / 2 = 750 from the first point.
	                        currentValore = length / (valueEnd - valueStart) * currentValore;
	                        double dist = currentValore;
	                        double segdist = 0.0f;
	                        int index = 0;
                            // An offset within 0.001 of either end snaps to that end point and
                            // takes that end's exact value, without walking the segments.
                            if(dist <= 0.001) {
                                location = seg.get(0);
                                currentValore = valueEnd;
                                // Whole values print with no decimals and others with one, so 12.0
                                // prints as "12" and 11.5 as "11.5".
                                if((int)valueEnd == valueEnd) {
                                    description = String.format("%.0f", valueEnd);
                                } else {
                                    description = String.format("%.1f", valueEnd);
                                }
                            } else
	                        if(dist >= (length - 0.001)) {
	                            location = seg.get(seg.size() - 1);
	                            currentValore = valueStart;
	                            if((int)valueStart == valueStart) {
	                                description = String.format("%.0f", valueStart);
	                            } else {
	                                description = String.format("%.1f", valueStart);
	                            }
                            } else {
                                // Advances while the whole next segment still fits inside the
                                // offset, so segdist ends as the distance to the start of the
                                // segment that holds the point.
                                while (index<seg.size()-1)
                                {
                                    if(segdist + seg.get(index).distanceTo(seg.get(index+1)) > dist)
                                        break;

                                    segdist += seg.get(index).distanceTo(seg.get(index+1));
                                    index++;
                                }
                                // Moves from that segment's start toward its end by the remaining
                                // distance. If the summed segments fell short of the offset, the
                                // last point is used instead.
                                if(index < seg.size()-1) {
                                    float bearing = (float) seg.get(index).bearingTo(seg.get(index + 1));
                                    location = seg.get(index).destinationPoint(dist - segdist, bearing);
                                } else {
                                    location = seg.get(seg.size() - 1);
                                }
                                currentValore = mSearchNumber;
                                if ((int) mSearchNumber == mSearchNumber) {
                                    description = String.format("%.0f", mSearchNumber);
                                } else {
                                    description = String.format("%.1f", mSearchNumber);
                                }
                            }
	                    } else {
	                    	return null;
	                    }
	                } else {
	                	// With no search number but a positive range, the row is placed at the
	                	// point of the line nearest the position.
	                	if(mRange > 0) {
	                		// Starting the minimum at range + 1 means only segments closer than
	                		// that can be chosen, and index stays -1 when none is.
	                		double minimum  = mRange + 1.0;
	                		double current  = -1.0;
	                		myGeoPoint point = new myGeoPoint();
	                		int index = -1;
	                        double segdist = 0.0f;
	                        double segdelta = 0.0f;
	                        for (int i = 0; i < seg.size() - 1; i++) {
	                            segdelta = myGeometryMath.linearDistancePointToSegment(
	                                    mPosition, seg.get(i), seg.get(i + 1), point, null);
	                            // segdist adds up to the end of segment i, and current records
	                            // this sum for the best segment found so far.
	                            segdist += seg.get(i).distanceTo(seg.get(i + 1));
	                            if (segdelta < minimum) {
	                                perpendicularLocation = new myGeoPoint(point);
	                                minimum = segdelta;
	                                current = segdist;
	                                index = i;
	                            }
	                        }
	                        if(index > -1) {
	                            location = perpendicularLocation;
	                            // Subtracting the foot point's distance to the end of its segment
	                            // gives the distance from the first point to the foot.
	                            segdist = current - perpendicularLocation.distanceTo(seg.get(index + 1));
	                            if(segdist <= 0.001) {
	                                currentValore = valueEnd;
                                } else if(segdist > (length - 0.001)) {
                                    currentValore = valueStart;
                                } else {
                                	// Interpolates linearly down from the high end. With start 10,
                                	// end 12, length 2000 and 500 along the line, the value is 12
                                	// - 2 / 2000 * 500 = 11.5.
                                	currentValore = valueEnd - ((valueEnd - valueStart) / length * segdist);
                                }
                                if((int)currentValore == currentValore) {
                                    description = String.format("%.0f", currentValore);
                                } else {
                                    description = String.format("%.1f", currentValore);
                                }
	                        } else {
	                        	return null;
	                        }
	                	} else {
	                        // With neither a number nor a range, the row sits at its middle point
	                        // and shows its value span as text, such as "10 - 12". Only the start
	                        // is shown when the end is not below Float.MAX_VALUE, and the value
	                        // stays -1.
	                        location = seg.get(seg.size()/2);
	                        if(valueEnd < Float.MAX_VALUE) {
	                            if((int)valueStart == valueStart) {
	                                description = String.format("%.0f", valueStart);
	                            } else {
	                                description = String.format("%.1f", valueStart);
	                            }
	                        	description += " - ";
	                        	if((int)valueEnd == valueEnd) {
	                        		description += String.format("%.0f", valueEnd);
	                        	} else {
	                        		description += String.format("%.1f", valueEnd);
	                        	}
	                        } else {
		                        if((int)valueStart == valueStart) {
		                            description += String.format("%.0f", valueStart);
		                        } else {
		                            description += String.format("%.1f", valueStart);
		                        }
	                        }
		                    currentValore = -1.0;
	                	}
	                }
	            }

	            if (location == null) {
	            	return null;
	            }
	            // The marker name takes priority. The river name becomes the description only when
	            // a name is present; otherwise the river name is used as the name itself.
	            String name = this.getString(this.getColumnIndex(MileMarkerDatabaseHelper.this.COLUMN_NAME));
	            String river = this.getString(this.getColumnIndex(MileMarkerDatabaseHelper.this.COLUMN_RIVER));

	            String finalName = "";
	            String riverDescription = "";
	            if(name != null && name.length() > 0) {
	                finalName += "MM " + description + " : " + name;
	                if (river != null && river.length() > 0) {
				    	riverDescription = river;
	                }
	            } else if(river != null && river.length() > 0) {
	                finalName += "MM " + description + " : " + river;
	            } else {
	            	return null;
	            }

	            MileMarkerInfo info = new MileMarkerInfo();
	            info.setName(finalName);
	            info.setmDescription(riverDescription);
	            info.setLongitude(location.getLongitude());
	            info.setLatitude(location.getLatitude());
                // Distance runs from the resolved point to the position that was passed in when
                // the cursor was built.
                info.setDistance(location.distanceTo(mPosition));
	            info.setValue(currentValore);
	            return info;
            }
        }
	}
	
	/**
	 * Holds the directory given to initializeDatabase, not the database file itself.
	 */
	private File mPath;
	private SQLiteDatabase mDB;

	/**
	 * Opens the file for reading during construction. If that throws SQLiteException, the handle
	 * stays null; later rawQuery calls then throw inside their try block, and the query returns
	 * null.
	 */
	private MileMarkerDatabaseHelper(Context appContext, File pDBPath) {
		super(appContext, pDBPath.getAbsolutePath() + DB_NAME, null, VERSION);
		mDB = null;
		mPath = null;
		dbLock = new Semaphore(1, true);
		try {
            mDB = getReadableDatabase();
		} catch (SQLiteException e) {
			if (mDB != null) {
				mDB.close();
			}
			mDB = null;
		}
	}

	/**
	 * Creates the shared instance only on the first call. Later calls just replace the stored
	 * context and keep the original path and handle.
	 */
	public static void initializeDatabase(Context pContext, File pPath)
	{
		if (sMileMarkerHelper == null) {
            sMileMarkerHelper = new MileMarkerDatabaseHelper(pContext, pPath);
            sMileMarkerHelper.setPath(pPath);
	    	sMileMarkerHelper.mContext = pContext;
	        SQLiteDatabase bogus = sMileMarkerHelper.mDB;
		} else {
			sMileMarkerHelper.mContext = pContext;
		}
	}
	
	public static MileMarkerDatabaseHelper get()
	{
		return sMileMarkerHelper;
	}
	
	public File getPath() {
		return mPath;
	}

	public void setPath(File path){
		mPath = path;
	}

	/**
	 * Fair semaphore with one permit, created in the constructor, that guards rawQuery on the
	 * shared handle.
	 */
	protected Semaphore dbLock;

    /**
     * Returns true when the string parses as a double; null or unparsable input gives false
     * instead of throwing.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            Double.parseDouble(str);
        }
        catch(NumberFormatException | NullPointerException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * The search string must not be null. A non-empty cleaned string builds a text query. An empty
     * one with a positive range and a position builds a bounding-box query, and an empty one
     * without them selects every row. Returns null if the query fails or the thread is interrupted
     * while waiting.
     */
    public MileMarkerInfoCursor queryMileMarkerListByNameNew(String searchString, myGeoPoint pPosition, double pRange)
    {
        Cursor c = null;
        // premialmente pulisco la stringa
        String searchStringLower = searchString.toLowerCase();
        // Each check reads the original lowercase text while the replacement ignores case, so "MM
        // 12 Ohio" becomes "12 Ohio" after trimming.
        if(searchStringLower.contains("mm ")) {
            searchString = searchString.replaceAll("(?i)mm ", " ");
        }
        if(searchStringLower.endsWith(" mm")) {
            searchString = searchString.replaceAll("(?i) mm", " ");
        }
        if(searchStringLower.contains("mile ")) {
            searchString = searchString.replaceAll("(?i)mile ", " ");
        }
        if(searchStringLower.contains("stm ")) {
            searchString = searchString.replaceAll("(?i)stm ", " ");
        }
        if(searchStringLower.contains(" stm")) {
            searchString = searchString.replaceAll("(?i) stm", " ");
        }
        searchString = searchString.trim();
        double searchKm = -1.0;
        String sqlBase = "SELECT "+
                "OGC_FID, GEOMETRY, name, rivername, mmvaluenum, length"+
                " FROM mmrivers";
        String sql = sqlBase;
        // Piglio i token
        double tmp;
        if (searchString.length() > 0) {
            tmp = -1.0;
            double searchValue = -1.0;
            String tmpSearch;
            String sqlTmp = "";
            String sqlValue = "";
            String[] tokens = searchString.split(" ");
            for (String token : tokens) {
                // Only the first numeric token becomes the search value, and a token like "12mm"
                // also counts once "mm" is removed. After that, tmp stays -1, so later numbers
                // such as the 5 in "Ohio 12 5" are matched as text. A token that parses to exactly
                // -1 is also treated as text.
                if(searchValue == -1.0) {
                    try {
                        tmp = Double.valueOf(token);
                    } catch (NumberFormatException nfe) {
                        tmp = -1.0;
                        Log.i("MileMarker", "Errore " + nfe.getLocalizedMessage());
                    }
                    if (tmp == -1.0) {
                        tmpSearch = token.replaceAll("(?i)mm", "");
                        try {
                            tmp = Double.valueOf(tmpSearch);
                        } catch (NumberFormatException nfe) {
                            Log.i("MileMarker", "Errore " + nfe.getLocalizedMessage());
                        }
                    }
                    if(tmp != -1.0) {
                        searchValue = tmp;
                    }
                }
                // Each text token must appear in the river name or the marker name, and the
                // clauses are joined with AND. The doubled percent signs still act as wildcards,
                // so "ohio" yields rivername LIKE '%%ohio%%'.
                if (tmp == -1.0) {
                    // Non è un valore numerico quindi uso la stringa
                    tmpSearch = "(rivername LIKE '%%%@%%' OR name LIKE '%%%@%%')";
                    if (sqlTmp.length() > 0) {
                        tmpSearch = " AND " + tmpSearch;
                    }
                    sqlTmp += tmpSearch;
                    // Quotes are doubled so the token stays inside the SQL string literal
                    sqlTmp = sqlTmp.replace("%@", token.replace("'", "''"));
                }
                tmp = -1.0;
            }
            // The number is not added to the SQL. It goes to the cursor, which keeps only rows
            // whose value span contains it.
            searchKm = searchValue;
            if (sqlValue.length() > 0 && sqlTmp.length() > 0) {
                sql = sqlBase + " WHERE ((" + sqlValue + ") AND (" + sqlTmp + "))";
            } else if (sqlValue.length() > 0) {
                sql = sqlBase + " WHERE " + sqlValue;
            } else if (sqlTmp.length() > 0) {
                sql = sqlBase + " WHERE " + sqlTmp;
            }
        } else if (pRange > 0.0 && pPosition != null) {
            // Converts the range in meters to a delta in degrees
            double coordinateDelta = 8.99796824322219e-06 * pRange;
            Object[] tmpObject = new Object[1];
            // Selects rows whose index bounding box overlaps a square of plus or minus delta
            // degrees around the position; a range of 1000 gives a delta of about 0.009. Locale.US
            // keeps a dot as the decimal separator in the SQL.
            sql = "SELECT "+
                    "OGC_FID, GEOMETRY, name, rivername, mmvaluenum, length"+
                    " FROM mmrivers WHERE OGC_FID IN (SELECT pkid FROM idx_mmrivers_GEOMETRY" +
                    " WHERE" +
                    " xmin<" + String.format(Locale.US, "%.7f", (tmpObject[0] = pPosition.getLongitude() + coordinateDelta)) + " AND xmax>" + String.format(Locale.US, "%.7f", (tmpObject[0] = pPosition.getLongitude() - coordinateDelta)) + " AND ymin<" + String.format(Locale.US, "%.7f", (tmpObject[0] = pPosition.getLatitude() + coordinateDelta)) + " AND ymax>" + String.format(Locale.US, "%.7f", (tmpObject[0] = pPosition.getLatitude() - coordinateDelta))+" )";
        }
        // The permit is released as soon as rawQuery returns, so only query execution is
        // serialized, not reading from the cursor.
        try {
            dbLock.acquire();
            c = mDB.rawQuery(sql, null);
            dbLock.release();
        } catch (InterruptedException e) { // no permit was taken
        } catch (Exception e) {
            dbLock.release();
            c = null;
        }
        if(c != null){
        	return new MileMarkerInfoCursor(c, searchKm, pRange, pPosition);
        }
        
    	return null;
    }

	/**
	 * Both lifecycle callbacks are empty, so this helper never creates or migrates tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase pDB) {	
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDB, int pOldVersion, int pNewVersion) {
	}
	
	/**
	 * Searches a 1000 m range around the position with no text, so each row is placed at its
	 * nearest point to the position. Keeps the closest result below 2000 and returns null when
	 * none qualifies. The cursor is closed even if reading a row throws.
	 */
	public MileMarkerInfo nearestMileMarker(myGeoPoint pPosition) {
		MileMarkerInfo info = null;
		double minavoid	= 2000;
		MileMarkerInfoCursor cursor = queryMileMarkerListByNameNew("", pPosition, 1000.0f);
		if(cursor != null){
			try {
				while(cursor.moveToNext()) {
					MileMarkerInfo tmpinfo = cursor.getMileMarkerInfo();
					if(tmpinfo != null){
						if(tmpinfo.getDistance() < minavoid) {
							minavoid = tmpinfo.getDistance();
							info = tmpinfo;
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		
		return info;
	}
}
