/*
 * Reads regulation records from one of three local SQLite tables, chosen by the manager's data
 * type (points, lines or areas), and turns each row into either a map Feature with JSON properties
 * or a CGDataInfo for list display. getAllFeatures and getFeaturesForObject query the table, then
 * walk the rows through the inner CGInfoCursor, whose getCGFeature builds each Feature.
 * queryDataByName builds a keyword search, and getCGDataByName walks its rows through
 * getCGDataInfo. Every query takes the shared database lock from CGDatabaseHelper and releases it
 * as soon as rawQuery returns or throws, so rows are read after the lock is gone. Both row
 * converters fold parttype, title, seasonal period and link into one description and tag each
 * record they build with symbol 2.
 */
package com.ixvimex.CGLocal;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.support.MapObject;
import com.ixvimex.support.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * dataType, mPrefs, MaxAreaSize and createFeatureFromData are inherited rather than declared here;
 * dataType decides which of the three tables every query touches.
 */
public class FRRegDataManager extends LocalDataManager {

    private static final String TAG = "FRRegDataManager";

    /**
     * Display stays off unless the "FRREGDisplay" preference has been set to true.
     */
    @Override
    public boolean displayData(){
        return mPrefs.getBoolean("FRREGDisplay",false);
    }
    public String getPrefix(){ return "FRREGCG";}

    /**
     * Maps the "CGIcon" slider preference (default 30) to a scale rounded to one decimal. For 30:
     * (30+70)/10 = 10.0, which rounds to 10 and returns 1.0. For 45: 115/10 = 11.5, which rounds
     * to 12 and returns 1.2. The value is read from the named prefs file, not from mPrefs.
     */
    @Override
    public float iconZoomFactor(Context context) {
        int zoomFactor = Math.round(context.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE).getInt("CGIcon",30)+70);
        float zoomFactorFloat = zoomFactor / 10.0f;
        zoomFactor = Math.round(zoomFactorFloat);
        return zoomFactor / 10.0f;
    }

    /**
     * Appends the localized word for symbol 1 (warning), 0 (notice) or 2 (regulation) to the fixed
     * title; any other symbol yields only the title followed by a trailing space.
     */
    @Override
    public String titleForSymbol(Context c, int symbol) {
        String outString = "";

        if(symbol == 1)
            outString = c.getString(R.string.navnotices_warning);
        else if(symbol == 0)
            outString = c.getString(R.string.navnotices_notice);
        else if(symbol == 2)
            outString = c.getString(R.string.navnotices_regulation);

        return this.title() + " " + outString;
    }
    private String title() { return "PING"; }
    /**
     * Symbol 1 gets the danger icon; every other value, including the symbol 2 set on this layer's
     * records, gets the info icon.
     */
    public Drawable imageForSymbol(Context context, int symbol) {

        Drawable d;
        if(symbol == 1)
            d = context.getDrawable(R.drawable.uscg_danger);
        else
            d = context.getDrawable(R.drawable.uscg_info);
        return d;
    }
    /**
     * The pattern argument is ignored; one drawable serves every pattern.
     */
    public Drawable imageForPattern(Context context, int pattern){
        return context.getDrawable(R.drawable.uscg_pattern);
    }

    /**
     * Returns null when dataType is none of points, lines or areas; the feature queries treat null
     * as no table and return an empty collection.
     */
    public String getTableName(){
        String tableName = null;
        if(dataType == DataSupportedType.DataSupportedTypePoints)
            tableName = "frreg_p";
        else if(dataType == DataSupportedType.DataSupportedTypeLines)
            tableName = "frreg_l";
        else if(dataType == DataSupportedType.DataSupportedTypeAreas)
            tableName = "frreg_a";
        return tableName;
    }

    /**
     * Looks up the row whose OGC_FID equals the map object's "identifier" entry and returns it as
     * a feature collection, or an empty collection when there is no table, no database or no
     * matching row.
     */
    public FeatureCollection getFeaturesForObject(MapObject obj){

        List<Feature> extFeatures = new ArrayList<>();
        CGInfoCursor cursor = null;
        String tableName = this.getTableName();
        JsonElement identiferObject = obj.getAdditionalInfo().get("identifier");
        String identifer = null;
        if(identiferObject != null)
            identifer = obj.getAdditionalInfo().get("identifier").getAsString();
        // Checked before the lock is taken, so this early return never leaves the database locked.
        if(tableName == null)
            return FeatureCollection.fromFeatures(extFeatures);

        // The lock is released on both branches right after rawQuery, before any row is read; the
        // rows are then walked without holding it.
        SQLiteDatabase cgDb = CGDatabaseHelper.get().getAndLockCG_DB();
        if(cgDb != null){
            try {
                Cursor cur = cgDb.rawQuery("SELECT OGC_FID,GEOMETRY,publicationdate, startdate, enddate, activity, parttype, title, seasonalperiod, link, area, allterritorialsea FROM " + tableName + " WHERE OGC_FID = ?", new String[]{identifer});
                CGDatabaseHelper.get().unlockCG_DB();
                cursor = new CGInfoCursor(cur);
            }catch(Exception e){
                CGDatabaseHelper.get().unlockCG_DB();
            }
        }

        if(cursor!= null) {

            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Feature feature = cursor.getCGFeature();
                    // getCGFeature returns null for rows without geometry, and those rows are
                    // skipped rather than added.
                    if(feature != null) {
                        extFeatures.add(feature);
                    }
                    cursor.moveToNext();
                }
                cursor.close(); // close cursor
            } catch (Exception e) {
                Log.d(TAG, "Exception while reading features FRReg "+e.getMessage());
                cursor.close();
            }
        }


        return FeatureCollection.fromFeatures(extFeatures);
    }

    /**
     * Same flow as getFeaturesForObject but with no WHERE clause, so every row of the selected
     * table is converted.
     */
    @Override
    public FeatureCollection getAllFeatures(){
        List<Feature> extFeatures = new ArrayList<>();
        String tableName = this.getTableName();

        if(tableName == null)
            return FeatureCollection.fromFeatures(extFeatures);
        String indexName = "idx_" + tableName + "_GEOMETRY";


        SQLiteDatabase cgDb = CGDatabaseHelper.get().getAndLockCG_DB();
        Cursor cur = null;
        if(cgDb != null){
            try {
                cur = cgDb.rawQuery("SELECT OGC_FID,GEOMETRY, publicationdate, startdate, enddate, activity, parttype, title, seasonalperiod, link, area, allterritorialsea FROM " + tableName,null);
                CGDatabaseHelper.get().unlockCG_DB();
            }catch(Exception e){
                CGDatabaseHelper.get().unlockCG_DB();
            }


        }

        if(cur!= null) {
            // The wrapper is created only when the query produced a cursor; cur stays null if the
            // database is missing or rawQuery threw.
            CGInfoCursor cursor = new CGInfoCursor(cur);

            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Feature feature = cursor.getCGFeature();
                    if(feature != null) {
                        extFeatures.add(feature);
                    }
                    cursor.moveToNext();
                }
                cursor.close(); // close cursor
            } catch (Exception e) {
                Log.d(TAG, "Exception while reading features FRReg "+e.getMessage());
                cursor.close();
            }
        }

        return FeatureCollection.fromFeatures(extFeatures);
    }
    /**
     * Non-static inner cursor, so its converters can read the enclosing manager's dataType and
     * table name. It only decodes the current row and never moves itself; callers drive
     * moveToFirst and moveToNext.
     */
    public class CGInfoCursor extends CursorWrapper {

        public CGInfoCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null when the cursor is not on a row or the GEOMETRY blob is null. Otherwise it
         * builds the properties below and hands the blob, OGC_FID and properties to
         * createFeatureFromData.
         */
        public Feature getCGFeature(){
            if (isBeforeFirst() || isAfterLast())
                return null;

            // get geometry -------------------------------------
            byte[] featureData;
            int cgInfoGeo = getColumnIndex("GEOMETRY");
            featureData =  this.getBlob(cgInfoGeo);

            // Without geometry no feature can be drawn, so the row is dropped before any property
            // work.
            if(featureData == null)
                return null;

            JsonObject properties = new JsonObject();

            String identifier = getString(getColumnIndex("OGC_FID"));


            // Each optional column is read only when it is in the result set (index not -1) and
            // not SQL NULL. The literal text "[null]" also counts as missing.
            int publicationDateIndex = getColumnIndex("publicationdate");
            String publicationDateString = null;
            if (publicationDateIndex != -1 && !this.isNull(publicationDateIndex))
                publicationDateString = getString(publicationDateIndex);
            // publicationdate seeds the start time, and any non-empty startdate then overwrites
            // it, so publicationdate is used only when startdate is absent. start_date is added
            // only when the final value is positive.
            long startEpoch = 0;
            if(publicationDateString != null && publicationDateString.length() > 0 && !publicationDateString.equals("[null]")) {
                startEpoch = Utility.iso8601Epoch(publicationDateString);
            }

            int startDateIndex = getColumnIndex("startdate");
            String startDateString = null;
            if (startDateIndex != -1 && !this.isNull(startDateIndex))
                startDateString = getString(startDateIndex);
            if(startDateString != null && startDateString.length() > 0 && !startDateString.equals("[null]")) {
                startEpoch = Utility.iso8601Epoch(startDateString);
            }
            if(startEpoch > 0)
                properties.addProperty("start_date", startEpoch);


            getString(getColumnIndex("enddate"));
            int endDateIndex = getColumnIndex("enddate");
            String endDateString = null;
            if (endDateIndex != -1 && !this.isNull(endDateIndex))
                endDateString = getString(endDateIndex);
            // end_date is added only when the text is present and parses to a positive epoch.
            if(endDateString != null && endDateString.length() > 0 && !endDateString.equals("[null]")) {
                long endEpoch = Utility.iso8601Epoch(endDateString);
                if(endEpoch > 0)
                    properties.addProperty("end_date", endEpoch);
            }

            // The activity column becomes the feature title, using an empty string when missing,
            // so "title" is always present.
            int activityIndex = getColumnIndex("activity");
            String activityString = null;
            if (activityIndex != -1 && !this.isNull(activityIndex))
                activityString = getString(activityIndex);
            if(activityString == null)
                activityString = "";
            properties.addProperty("title",activityString);

            int partTypeIndex = getColumnIndex("parttype");
            String partTypeString = null;
            if (partTypeIndex != -1 && !this.isNull(partTypeIndex))
                partTypeString = getString(partTypeIndex);
            if(partTypeString == null)
                partTypeString = null;

            // The "title" column feeds the description, not the feature title; a non-empty value
            // is appended after parttype with a blank line between.
            int descriptionIndex = getColumnIndex("title");
            String description = null;
            if (descriptionIndex != -1 && !this.isNull(descriptionIndex))
                description = getString(descriptionIndex);
            if(description == null || description.length() == 0 || description.equals("[null]")){
                description = null;
            } else{
                if(partTypeString != null)
                    partTypeString = partTypeString + "\n\n" + description;
                else
                    partTypeString = description;
            }

            // Seasonal text of three characters or fewer is dropped.
            int seasonalPeriodIndex = getColumnIndex("seasonalperiod");
            String seasonalPeriod = null;
            if (seasonalPeriodIndex != -1 && !this.isNull(seasonalPeriodIndex))
                seasonalPeriod = getString(seasonalPeriodIndex);
            if(seasonalPeriod == null || seasonalPeriod.length() <= 3 || seasonalPeriod.equals("[null]")){
                seasonalPeriod = null;
            } else{
                if(partTypeString != null)
                    partTypeString = partTypeString + "\n\n" + seasonalPeriod;
                else
                    partTypeString = seasonalPeriod;
            }

            // Example of the joined text: parttype "A", title "B", seasonalperiod "Summer" and
            // link "C" give "A\n\nB\n\nSummer\n\nC". A missing part is left out with no extra
            // separator, and "description" is added only if at least one part exists.
            int linkIndex = getColumnIndex("link");
            String link = null;
            if (linkIndex != -1 && !this.isNull(linkIndex))
                link = getString(linkIndex);
            if(link == null || link.length() == 0){
                link = null;
            } else{
                if(partTypeString != null)
                    partTypeString = partTypeString + "\n\n" + link;
                else
                    partTypeString = link;
            }

            if(partTypeString != null)
                properties.addProperty("description", partTypeString);

            properties.addProperty("symbol", 2); // REG symbol

            // area is stored only when positive, and an area above MaxAreaSize sets high_zoom to
            // "YES".
            int areaIndex = getColumnIndex("area");
            int area = -1;
            if(areaIndex != -1 && !this.isNull(areaIndex))
                area = getInt(areaIndex);
            String high_zoom = "NO";
            if(area > 0) {
                properties.addProperty("area", area);
                if(area > MaxAreaSize)
                    high_zoom = "YES";

            }

            // allterritorialsea equal to "1" also forces high_zoom to "YES"; high_zoom is always
            // written and defaults to "NO".
            int allTerritorialSeaIndex = getColumnIndex("allterritorialsea");
            String allTerritorialSea = null;
            if(allTerritorialSeaIndex != -1 && !this.isNull(allTerritorialSeaIndex))
                allTerritorialSea = getString(allTerritorialSeaIndex);
            if(allTerritorialSea != null && allTerritorialSea.length() > 0 && !allTerritorialSea.equals("[null]") && allTerritorialSea.equals("1")){
                high_zoom = "YES";
            }
            properties.addProperty("high_zoom",high_zoom);

            // data_style is 0, 1 or 2 for points, lines or areas, and is omitted for any other
            // dataType.
            if(dataType == DataSupportedType.DataSupportedTypePoints)
                properties.addProperty("data_style", 0);
            else if(dataType == DataSupportedType.DataSupportedTypeLines)
                properties.addProperty("data_style", 1);
            else if(dataType == DataSupportedType.DataSupportedTypeAreas)
                properties.addProperty("data_style", 2);

            // identifier holds OGC_FID, the same key getFeaturesForObject matches against.
            properties.addProperty("identifier",identifier);
            properties.addProperty("table_name",getTableName());

            return createFeatureFromData(featureData,identifier,properties);
        }

        /**
         * Builds a display record from the current row using the same columns as getCGFeature, but
         * formats the dates as text and places them ahead of the description. Returns null when
         * the cursor is not on a row.
         */
        public CGDataInfo getCGDataInfo(){
            if (isBeforeFirst() || isAfterLast())
                return null;


            CGDataInfo cgDataInfo = new CGDataInfo();

            cgDataInfo.identifier = getString(getColumnIndex("OGC_FID"));

            if(dataType == DataSupportedType.DataSupportedTypePoints)
                cgDataInfo.data_style = 0;
            else if(dataType == DataSupportedType.DataSupportedTypeLines)
                cgDataInfo.data_style = 1;
            else if(dataType == DataSupportedType.DataSupportedTypeAreas)
                cgDataInfo.data_style = 2;



            int publicationDateIndex = getColumnIndex("publicationdate");
            String publicationDateString = null;
            if (publicationDateIndex != -1 && !this.isNull(publicationDateIndex))
                publicationDateString = getString(publicationDateIndex);
            long startEpoch = 0;
            if(publicationDateString != null && publicationDateString.length() > 0 && !publicationDateString.equals("[null]")) {
                startEpoch = Utility.iso8601Epoch(publicationDateString);
            }

            int startDateIndex = getColumnIndex("startdate");
            String startDateString = null;
            if (startDateIndex != -1 && !this.isNull(startDateIndex))
                startDateString = getString(startDateIndex);
            if(startDateString != null && startDateString.length() > 0 && !startDateString.equals("[null]")) {
                startEpoch = Utility.iso8601Epoch(startDateString);
            }
            // The epoch is treated as seconds and scaled to milliseconds for Date.
            // SimpleDateFormat() uses the default pattern of the default locale.
            if(startEpoch > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat();
                Date date = new Date();
                date.setTime(startEpoch * 1000);
                cgDataInfo.start_date = dateFormat.format(date);
            }


            int endDateIndex = getColumnIndex("enddate");
            String endDateString = null;
            if (endDateIndex != -1 && !this.isNull(endDateIndex))
                endDateString = getString(endDateIndex);
            if(endDateString != null && endDateString.length() > 0 && !endDateString.equals("[null]")) {
                long endEpoch = Utility.iso8601Epoch(endDateString);
                if(endEpoch > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat();
                    Date date = new Date();
                    date.setTime(endEpoch * 1000);
                    cgDataInfo.end_date = dateFormat.format(date);
                }
            }

            int activityIndex = getColumnIndex("activity");
            String activityString = null;
            if (activityIndex != -1 && !this.isNull(activityIndex))
                activityString = getString(activityIndex);
            if(activityString == null)
                activityString = "";
            // As in getCGFeature, the title comes from activity and is empty rather than null when
            // missing.
            cgDataInfo.title = activityString;

            int partTypeIndex = getColumnIndex("parttype");
            String partTypeString = null;
            if (partTypeIndex != -1 && !this.isNull(partTypeIndex))
                partTypeString = getString(partTypeIndex);
            if(partTypeString == null)
                partTypeString = null;

            int descriptionIndex = getColumnIndex("title");
            String description = null;
            if (descriptionIndex != -1 && !this.isNull(descriptionIndex))
                description = getString(descriptionIndex);
            if(description == null || description.length() == 0 || description.equals("[null]")){
                description = null;
            } else{
                if(partTypeString != null)
                    partTypeString = partTypeString + "\n\n" + description;
                else
                    partTypeString = description;
            }

            // Rows from queryDataByName carry no seasonalperiod column, so its index is -1 and
            // this part is skipped for them.
            int seasonalPeriodIndex = getColumnIndex("seasonalperiod");
            String seasonalPeriod = null;
            if (seasonalPeriodIndex != -1 && !this.isNull(seasonalPeriodIndex))
                seasonalPeriod = getString(seasonalPeriodIndex);
            if(seasonalPeriod == null || seasonalPeriod.length() <= 3 || seasonalPeriod.equals("[null]")){
                seasonalPeriod = null;
            } else{
                if(partTypeString != null)
                    partTypeString = partTypeString + "\n\n" + seasonalPeriod;
                else
                    partTypeString = seasonalPeriod;
            }

            int linkIndex = getColumnIndex("link");
            String link = null;
            if (linkIndex != -1 && !this.isNull(linkIndex))
                link = getString(linkIndex);
            if(link == null || link.length() == 0){
                link = null;
            } else{
                if(partTypeString != null)
                    partTypeString = partTypeString + "\n\n" + link;
                else
                    partTypeString = link;
            }

            // Dates of two characters or fewer are ignored. With start S, end E and joined text P,
            // the description is "S to E\n\nP". With only S it is "S\nP", and with no usable dates
            // it is "\nP". The word "to" comes from a localized string.
            String dateString = "";
            if(cgDataInfo.start_date != null && cgDataInfo.start_date.length() > 2)
                dateString = cgDataInfo.start_date;

            if(cgDataInfo.end_date != null && cgDataInfo.end_date.length() > 2)
                dateString = dateString + " " + ApplicationContextProvider.getContext().getString(R.string.to) + " " + cgDataInfo.end_date + "\n";


            if(partTypeString != null)
                cgDataInfo.description = dateString + "\n" + partTypeString;
            else
                cgDataInfo.description = dateString;


            // Every record from this layer is tagged as a regulation, matching symbol 2 in
            // titleForSymbol.
            cgDataInfo.symbol = 2; // REG symbol




            // decimal_lo and decimal_la appear only in queryDataByName's column list. If the text
            // fails to parse or parses to exactly -1.0, the field is not assigned.
            int longLatIndex = getColumnIndex("decimal_lo");
            String long_lat = null;
            if(longLatIndex != -1 && !this.isNull(longLatIndex))
                long_lat = getString(longLatIndex);
            if(long_lat != null && long_lat.length() > 0){
                double longtude = -1.0;
                try{
                    longtude = Double.parseDouble(long_lat);
                }catch(NumberFormatException nfe){
                    long_lat = null;
                }
                if(long_lat != null && longtude != -1.0){
                    cgDataInfo.longitude = longtude;
                }
            }

            longLatIndex = getColumnIndex("decimal_la");
            String lat = null;
            if(longLatIndex != -1 && !this.isNull(longLatIndex))
                lat = getString(longLatIndex);
            if(lat != null && lat.length() > 0){
                double latitude = -1.0;
                try{
                    latitude = Double.parseDouble(lat);
                }catch(NumberFormatException nfe){
                }
                if(lat != null && latitude != -1.0){
                    cgDataInfo.latitude = latitude;
                }
            }

            return cgDataInfo;
        }



    }
    /**
     * Searches the table for rows whose activity, parttype or title contain all given space-separated keywords.
     * @param context
     * @param name
     * @return CGInfoCursor, or null if the query failed
     */
    public CGInfoCursor queryDataByName(Context context, String name) {
        Cursor cursor = null;
        // Falls back to frreg_p when dataType is none of the three, whereas getTableName returns
        // null in that case.
        String tableName = "frreg_p";

        // The lock is taken before the null check; after rawQuery below it is released whether the
        // query succeeds or throws.
        SQLiteDatabase db = CGDatabaseHelper.get().getAndLockCG_DB();
        if(db == null)
            return null;

        if(dataType == DataSupportedType.DataSupportedTypePoints)
            tableName = "frreg_p";
        else{
            if(dataType == DataSupportedType.DataSupportedTypeAreas)
                tableName = "frreg_a";
            else if(dataType == DataSupportedType.DataSupportedTypeLines)
                tableName = "frreg_l";
        }
        String sqlQuery = null;
        // A null name, or one made only of spaces, selects every row. Otherwise the name is split
        // on single spaces, and the empty pieces that repeated spaces produce are skipped. A row
        // matches when all keywords occur in activity, or all occur in parttype, or all occur in
        // title. "fish zone" gives ((activity LIKE '%%fish%%' AND activity LIKE '%%zone%%') OR
        // (parttype ...) OR (title ...)).
        if(name != null && name.replace(" ", "").length() > 0) {
            String[] keywordList = name.split(" ");

            String query = "SELECT OGC_FID, decimal_lo,decimal_la, publicationdate, startdate, enddate, activity, parttype, title, link, area  FROM " + tableName + " WHERE ((";
            String whereClause = "";
            for (String nameTest : keywordList) {
                if (nameTest.length() != 0) {
                    if (whereClause.length() == 0) {
                        // The "%@" placeholder is replaced right after each append, so each LIKE
                        // gets its own keyword. The doubled % signs still act as wildcards in
                        // LIKE.
                        whereClause = "activity LIKE '%%%@%%'";
                    } else {
                        whereClause += " AND activity LIKE '%%%@%%'";
                    }
                    // keyword is quoted for the SQL literal
                    whereClause = whereClause.replace("%@", nameTest.replace("'", "''"));
                }
            }
            query += whereClause + ") OR (";
            whereClause = "";
            for (String nameTest : keywordList) {
                if (nameTest.length() != 0) {
                    if (whereClause.length() == 0) {
                        whereClause = "parttype LIKE '%%%@%%'";
                    } else {
                        whereClause += " AND parttype LIKE '%%%@%%'";
                    }
                    whereClause = whereClause.replace("%@", nameTest.replace("'", "''"));
                }
            }
            query += whereClause + ") OR (";

            whereClause = "";
            for (String nameTest : keywordList) {
                if (nameTest.length() != 0) {
                    if (whereClause.length() == 0) {
                        whereClause = "title LIKE '%%%@%%'";
                    } else {
                        whereClause += " AND title LIKE '%%%@%%'";
                    }
                    whereClause = whereClause.replace("%@", nameTest.replace("'", "''"));
                }
            }
            query += whereClause + "))";
            sqlQuery = query;
        }else{
            sqlQuery = "SELECT OGC_FID, decimal_lo,decimal_la, publicationdate, startdate, enddate, activity, parttype, title, link, area FROM " + tableName;
        }


        try {
            // On success the caller owns the returned cursor and must close it.
            cursor = db.rawQuery(sqlQuery, null);
            CGDatabaseHelper.get().unlockCG_DB();

        }catch(Exception e){
            if(cursor != null)
                cursor.close();
            CGDatabaseHelper.get().unlockCG_DB();
            cursor = null;
        }


        if(cursor != null) {
            return new CGInfoCursor(cursor);
        }

        return null;
    }

    /**
     * Runs the keyword search and collects a CGDataInfo for each row, keeping only those whose
     * getIsValid() is true. Returns an empty list when the query failed or nothing matched.
     */
    public ArrayList<CGDataInfo> getCGDataByName(Context context, String name) {
        ArrayList<CGDataInfo> cgDataArray = new ArrayList<CGDataInfo>();

        CGInfoCursor c = queryDataByName(context,name);
        if(c != null) {
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    CGDataInfo data = c.getCGDataInfo();
                    if(data.getIsValid())
                        cgDataArray.add(data);
                    c.moveToNext(); // move to next
                }
                c.close(); // close cursor

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return cgDataArray;
    }



}
