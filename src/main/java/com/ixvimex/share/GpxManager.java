/*
 * Turns tracks, routes and markers into GPX 1.1 text and reads GPX files back into app objects.
 * For export, a track comes from UserDatabaseHelper cursors and a route or marker comes from the
 * caller. The writeTrackPoints, writeRoutePoints and writeWayPoints helpers build the XML
 * fragments. writeGPX saves the text under the temp directory and copies it into the sharing
 * directory. The createArray variants return bare fragments without the XML declaration or root
 * element, so createGPXfromArray can join several entities into one document. Every file export
 * first calls cleanTempFolder, which empties both directories. Colour codes travel in the cmt
 * element as short style strings through the paired convert tables, and extractFromGpx uses them
 * to rebuild Track, GCMarkerData and RouteData lists.
 */
package com.ixvimex.share;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCRoute;
import com.ixvimex.MarkerManager;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The only instance state is the Android context; the string building and file work use local
 * variables and static helpers.
 */
public class GpxManager {

    private static final String TAG = "GpxManager";
    /**
     * Used to open the user database, to look up the "app_name" string for the creator attribute,
     * and to load the default descriptions for imported items.
     */
    Context context;

    public GpxManager(Context c) {
        context = c;
    }

    /**
     * exports a gpx file from a local track
     */
    public String createGPXforTrack(long trackid)
    {
        // Every exception raised in the body is logged and turned into a null return, so a caller
        // checks the result for null instead of catching.
        try {
            // Deletes the plain files left in the temp and sharing directories, so after a
            // successful call the returned file is the newest export there.
            cleanTempFolder();
            UserDatabaseHelper db = UserDatabaseHelper.get(context);

            Log.d("PROVA", "inizio creazione gpx");

            // get the track
            Track I = null;
            UserDatabaseHelper.TrackCursor trackCursor = db.queryTrack(trackid);
            trackCursor.moveToFirst();
            if (!trackCursor.isAfterLast())  //if the track is not empty
            {
                I = trackCursor.getTrack();
            }
            trackCursor.close();  //close the cursor

            String trackname = I.getName();  // get the track name and description to put in the xml
            String trackdescription = I.getDescription();
            // The file name comes from the track name, with spaces, '#' and path separators turned
            // into '_'. For example, "My Track #2/a" becomes "My_Track__2_a".
            String tempNameDescription = trackname.replace(" ", "_");
            String fileName = replaceSeparators(tempNameDescription.replace("#", "_"));

            // This cursor is handed to writeTrackPoints, which walks it from the first row; it is
            // closed only after the text is built.
            UserDatabaseHelper.TrackPointCursor d = db.queryLocationsForTrack(trackid);
            // The root tag declares the GPX 1.1 namespace and schema location; the creator
            // attribute is the app name, found by resource identifier rather than by a generated R
            // field.
            String tracknameTag = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " +
                    "http://www.topografix.com/GPX/1/1/gpx.xsd \" creator=\"" +
                    context.getResources().getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())) + "\">";
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + tracknameTag + "\n";

            Log.d("PROVA", "analizzo waypoints");
            //create the string for the gpx file with all the points in the track
            String gpx = header + writeTrackPoints(I, d);
            d.close();

            Log.d("PROVA", "analizzo markers");
            //add the markers if there are any
            ArrayList<Long> list = I.getListOfItems();
            if (list != null)
                for (int i = 0; i < list.size(); i++) {
                    // Each id is looked up on its own; an id with no marker row is skipped and
                    // does not stop the loop.
                    UserDatabaseHelper.MarkerCursor m = db.queryMarker(list.get(i));
                    m.moveToFirst();
                    if (!m.isAfterLast()) {
                        gpx = gpx + writeWayPoints(m.getMarker());
                    }
                    m.close();
                }

            // The root element is closed only after all fragments are in place; writeGPX writes
            // the string exactly as built.
            gpx = gpx + "</gpx>";
            // writeGPX returns true only when the copy in the sharing directory exists and has the
            // same length as the temp file.
            boolean done = writeGPX(gpx, fileName);

            if (done) {
                Log.d("PROVA", "creato gpx: " + fileName);
                // The path is rebuilt from the same fileName that writeGPX used, so it names the
                // copy in the sharing directory.
                return MobileAppConstants.dirSHARING + "/" + fileName + ".gpx";
            }
            else return null;
        }catch(Exception e){
            Log.e("PROVA","Failed to create gpx file ",e);
            return null;
        }
    }

    /**
     * Builds the same <trk> block plus linked <wpt> blocks as createGPXforTrack, but with no XML
     * declaration, no root element, no folder cleaning and no file. createGPXfromArray uses it. On
     * an exception it returns an empty string, so a failed item adds nothing to the combined
     * document.
     */
    public String createArrayGPXforTrack(long trackid)
    {
        try {
            UserDatabaseHelper db = UserDatabaseHelper.get(context);

            Log.d("PROVA", "inizio creazione gpx");

            // get the track
            Track I = null;
            UserDatabaseHelper.TrackCursor d2 = db.queryTrack(trackid);
            d2.moveToFirst();
            if (!d2.isAfterLast())  //if the track is not empty
            {
                I = d2.getTrack();
            }
            d2.close();  //close the cursor
            String tname = I.getName();  // get the track name and description to put in the xml
            String tdesc = I.getDescription();
            tname = tname.replace(" ", "_");
            tname = tname.replace("#", "_");

            //what to write on the gpx file
            UserDatabaseHelper.TrackPointCursor d = db.queryLocationsForTrack(trackid);

            //create the string for the gpx file with all the points in the track
            String gpx = writeTrackPoints(I, d);
            d.close();

            Log.d("PROVA", "analizzo markers");
            //add the markers if there are any
            ArrayList<Long> list = I.getListOfItems();
            if (list != null)
                for (int i = 0; i < list.size(); i++) {
                    UserDatabaseHelper.MarkerCursor m = db.queryMarker(list.get(i));
                    m.moveToFirst();
                    if (!m.isAfterLast()) {
                        gpx = gpx + writeWayPoints(m.getMarker());
                    }
                    m.close();
                }

            return gpx;
        }catch(Exception e){
            Log.e("PROVA","Failed to create gpx file ",e);
            return "";
        }
    }

    /**
     * Writes a single <rte> document for the route. Unlike the track and marker exports, its root
     * tag carries only the GPX namespace, the version and the creator, with no xsi schemaLocation.
     * It returns the sharing path, or null on failure.
     */
    public String createGPXforRoute(GCRoute I)
    {

        try {
            cleanTempFolder();

            //get the route data to create the gpx
            RouteData routeData = I.getRouteData();

            String trackname = routeData.getName();
            String trackdescription = routeData.getDescription();

            String tempNameDescription = trackname.replace(" ", "_");
            // The same sanitising as for tracks: for example, "Ring #1" becomes "Ring__1".
            String fileName = replaceSeparators(tempNameDescription.replace("#", "_"));

            String tracknameTag = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" " +
                    "creator=\"" +
                    context.getResources().getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())) + "\">";
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + tracknameTag + "\n";

            Log.d("PROVA", "analizzo waypoints");
            //create the string for the gpx file with all the points in the route
            String gpx = header + writeRoutePoints(I);

            gpx = gpx + "</gpx>";
            boolean done = writeGPX(gpx, fileName);

            if (done) {
                Log.d("PROVA", "creato gpx: " + fileName);
                return MobileAppConstants.dirSHARING + "/" + fileName + ".gpx";
            }
            else return null;
        }catch(Exception e){
            Log.e("PROVA","Failed to create gpx file ",e);
            return null;
        }
    }

    /**
     * Returns only the <rte> fragment for createGPXfromArray. Any exception, for example from a
     * null route, is logged and gives an empty string.
     */
    public String createArrayGPXforRoute(GCRoute I)
    {
        try {
            //get the route data to create the gpx
            RouteData routeData = I.getRouteData();

            String tname = routeData.getName();
            String tdesc = routeData.getDescription();

            tname = tname.replace(" ", "_");
            tname = tname.replace("#", "_");

            //what to write on the gpx file
            Log.d("PROVA", "analizzo waypoints");
            //create the string for the gpx file with all the points in the route
            return writeRoutePoints(I);
        }catch(Exception e){
            Log.e("PROVA","Failed to create gpx file ",e);
            return "";
        }
    }

    /**
     * Exports one marker as a single <wpt> document. The file name keeps spaces and replaces only
     * '#' and path separators; for example, "Camp #1" becomes "Camp _1".
     */
    public String createGPXforMarker(GCMarkerData markerData)
    {
        try {
            cleanTempFolder();

            Log.d("PROVA", "inizio creazione marker gpx");

            // the marker name is used as file name
            String tempname = markerData.getName().replace("#", "_");
            String fileName = replaceSeparators(tempname);

            String tracknameTag = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " +
                    "http://www.topografix.com/GPX/1/1/gpx.xsd \" creator=\"" +
                    context.getResources().getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())) + "\">";
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + tracknameTag + "\n";

            //create the string for the gpx file with the marker
            String gpx = header + writeWayPoints(markerData);

            gpx = gpx + "</gpx>";
            boolean done = writeGPX(gpx, fileName);

            if (done) {
                Log.d("PROVA", "creato gpx: " + fileName);
                return MobileAppConstants.dirSHARING + "/" + fileName + ".gpx";
            }
            else return null;
        }catch(Exception e){
            Log.e("PROVA","Failed to create gpx file ",e);
            return null;
        }
    }

    /**
     * Returns the bare <wpt> fragment of a marker for createGPXfromArray, or an empty string if
     * formatting throws.
     */
    public String createArrayGPXforMarker(GCMarkerData markerData)
    {
        try {
            Log.d("PROVA", "inizio creazione marker gpx");

            //create the string for the gpx file with the marker
            return writeWayPoints(markerData);
        }catch(Exception e){
            Log.e("PROVA","Failed to create gpx file ",e);
            return "";
        }
    }

    /**
     * Scans the cursor row by row for the user data whose id matches. It puts the cursor back on
     * the first row whether or not it finds one, so repeated calls from createGPXfromArray all
     * start from the same place. Each lookup is linear in the row count, and it returns null when
     * no row matches.
     */
    private GCUserData userdataFromId(Long id, UserDatabaseHelper.UserDataCursor cursor)
    {
        // look for the user data with the given id, leaving the cursor on the first row
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++)
        {
            GCUserData userdata = cursor.getUserData();
            // id.longValue() unboxes the Long, so the comparison is by value and not by object
            // identity.
            if (userdata.getId() == id.longValue()) {
                // The rewind happens before the return so that the next lookup starts at the top.
                cursor.moveToFirst();
                return userdata;
            }
            cursor.moveToNext();
        }
        cursor.moveToFirst();
        return null;
    }

    /*
    Questo metodo e' utilizzato quando e' presente una entita di tipo gruppo.
    In questo caso si itera su tutti gli elementi di un importList e in base al tipo si chiama
    il metodo specifico crearrayGPXforxxxx per ottenere una stringa xml da
    concatenare ad un importList risultato finale totale
     */
    public boolean createGPXfromArray(ArrayList<Long> items, UserDatabaseHelper.UserDataCursor cursor, String outFileName){
        //cleanUp old temp files
        cleanTempFolder();

        // The same root tag as the track and marker exports; the fragments of all items are
        // appended between it and the closing tag.
        String tracknameTag = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd " +
                "\" creator=\"" +
                context.getResources().getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())) + "\">";
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + tracknameTag + "\n";

        // Fragments are appended in the order of items. Any entity type other than marker or track
        // is treated as a route. The marker branch passes the matched user data's id, while the
        // other branches pass items.get(i); these are equal because userdataFromId matched on that
        // id.
        for (int i = 0; i< items.size(); i++){
            GCUserData gcuser =  userdataFromId(items.get(i), cursor);
            //check for entity type
            if (gcuser.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_MARKER) // marker
            {
                header = header + createArrayGPXforMarker(MarkerManager.get().getMarkerData(gcuser.getId()));
            }
            else if (gcuser.getEntityType() == UserDatabaseHelper.ENTITY_TYPE_TRACK) //track
            {
                header = header + createArrayGPXforTrack(items.get(i));
            }
            else //Route
            {
                GCRoute tempRoute = RouteManager.get().findRouteByID(items.get(i));
                header = header + createArrayGPXforRoute(tempRoute);
            }

        }
        // outFileName is passed to writeGPX without the replacements used by the single-entity
        // exports. writeGPX adds ".gpx" and rejects a name whose resolved parent is not the temp
        // directory.
        header = header + "</gpx>";
        // Unlike the single-entity exports, this returns only success or failure, not the path of
        // the shared file.
        return writeGPX(header, outFileName);
    }

    /**
     * Builds a <trk> element with name, cmt and desc, then a single <trkseg> holding one <trkpt>
     * per cursor row. Each point carries ele, speed and a UTC time. The cursor is moved but not
     * closed; closing it is the caller's job.
     */
    private static String writeTrackPoints (Track T, UserDatabaseHelper.TrackPointCursor d) throws IOException
    {
        String trackname = T.getName();
        String description = T.getDescription();

        // When escapeXml returns null for a null name, string concatenation writes the text "null"
        // into the element.
        String coordinates = "\t<trk>\n\t\t<name>" + escapeXml(trackname) + "</name>\n";
        // The cmt element carries the colour as a style string from the track table; an unlisted
        // code becomes "bluID", which convertTrackStyleToColor reads back as 4.
        String converted = convertTrackColorToStyle(T.getColor());
        coordinates = coordinates + "\t\t<cmt>" + converted + "</cmt>\n";
        coordinates = coordinates + "\t\t<desc>" + escapeXml(description) + "</desc>\n";
        coordinates = coordinates + "\t<trkseg>\n";


        // The pattern ends in a quoted literal 'Z', so setting the zone to UTC is what makes the
        // digits match that suffix; without it the device's local time would be labelled as UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        int count =d.getCount();
        Log.d(TAG, "DebugExport numer of points "+ count);
        // the points are collected in chunks of about 100 and appended at the end
        List<String> coordinateslist = new ArrayList<String>();
        // Points are collected into chunks and joined at the end. The chunk is flushed when the
        // counter reads 100, which happens on the 101st point, and the counter then restarts at 0.
        // For 250 points this gives chunks of 101, 101 and 48.
        int counter = 0;
        // moveToFirst returns false for an empty cursor; the segment is then written with no
        // points.
        if (d.moveToFirst())
        {
            String points = "";
            do
            {
                TrackPoint loc = d.getTrackPoint();
                // The extract code reads back the same ele, speed and time child names. The lat
                // and lon attributes are written from the values' default string form.
                StringBuffer sb = new StringBuffer()
                        .append("\t<trkpt lat=\"" + loc.getLatitude() + "\" lon=\""+ loc.getLongitude() + "\">\n")
                        .append("\t\t<ele>" + loc.getAltitude() + "</ele>\n")
                        .append("\t\t<speed>" + loc.getSpeed() + "</speed>\n")
                        .append("\t\t<time>" + dateFormat.format(loc.getCreationDate()) + "</time>\n")
                        .append("\t</trkpt>\n");

                points = points + sb.toString();
                if (counter == 100)
                {
                    coordinateslist.add(points);
                    counter = 0;
                    points = "";
                }
                else
                    counter++;
            }   while (d.moveToNext());
            // The last, partial chunk is added after the loop. When the count is an exact multiple
            // of 101, this adds an empty string, which changes nothing.
            coordinateslist.add(points);
            for (String c: coordinateslist)
            {
                coordinates +=  c;
            }
            coordinateslist.clear();
        }

        // The segment and track are closed only after all chunks are appended, so the element
        // nesting stays balanced.
        coordinates = coordinates + "\t\t</trkseg>\n";
        coordinates = coordinates + "\t</trk>\n";


        return coordinates;
    }


    /**
     * Builds an <rte> element with name, cmt and desc, then one <rtept> per stop in the order
     * returned by getRouteStops. Coordinates come from each stop's marker data. The dgpsid and sat
     * children hold the ordinals of the point edit type and the connection edit type.
     * extractFromGpx reads them back as node type and connection type, so reordering those enum
     * constants changes what saved files mean.
     */
    private static String writeRoutePoints (GCRoute route) throws IOException
    {
        List<GCRouteStop> routeStops;

        RouteData R = route.getRouteData();

        String routename = R.getName();
        String routedescription = R.getDescription();

        String coordinates = "\t<rte>\n\t\t<name>" + escapeXml(routename) + "</name>\n";
        int style = R.getColor();
        // Route colours are written with the marker table and read back with
        // convertRouteStyleToColor. The two agree on codes 1-3, 5-8 and 11-19; an unlisted code is
        // written as "magID" and read back as 6.
        String converted = convertMarkerColorToStyle(style);
        coordinates = coordinates + "\t\t<cmt>" + converted + "</cmt>\n";
        coordinates = coordinates + "\t\t<desc>" + escapeXml(routedescription) + "</desc>\n";


        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        //get the route stops and write them to file
        routeStops  =  route.getRouteStops();
        // Each stop becomes a single point with no elevation, speed or time, so imported routes
        // get a start date only when the file itself provides times.
        for (GCRouteStop p : routeStops)
        {

            StringBuffer rs = new StringBuffer()
                    .append("\t<rtept lat=\"" + p.getMarkerData().getLatitude() + "\" lon=\""+ p.getMarkerData().getLongitude() + "\">\n")
                    .append("\t\t<dgpsid>" +p.getPointEditType().ordinal() + "</dgpsid>\n")
                    .append("\t\t<sat>" + p.getConnEditType().ordinal() + "</sat>\n")
                    .append("\t</rtept>\n");

            coordinates = coordinates + rs.toString();

        }

        coordinates = coordinates + "\t</rte>\n";

        return coordinates;
    }


    /**
     * Builds a single <wpt> with elevation, the start date formatted as UTC, the escaped name, the
     * colour from the marker table, and a fixed desc text. On import that fixed text becomes the
     * marker's description, because extractFromGpx uses its default description only when desc is
     * missing.
     */
    private static String writeWayPoints(GCMarkerData m) throws IOException
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuffer sb = new StringBuffer()
                .append("\t<wpt lat=\"" + m.getLatitude() + "\" lon=\""+ m.getLongitude() + "\">\n")
                .append("\t\t<ele>" + m.getAltitude() + "</ele>\n")
                .append("\t\t<time>" + dateFormat.format(m.getStartDate()) + "</time>\n")
                .append("\t\t<name>" + escapeXml(m.getName())+ "</name>\n")
                .append("\t\t<cmt>" + convertMarkerColorToStyle(m.getColor()) + "</cmt>\n")
                .append("\t\t<desc>Your Marker</desc>\n")
                .append("\t</wpt>\n");

        return sb.toString();

    }

    // escapes user text written into the xml, null stays null
    private static String escapeXml(String text)
    {
        // TextUtils.htmlEncode turns characters such as &, < and quotes into entity references;
        // for example, "A&B<C" becomes "A&amp;B&lt;C".
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    // path separators in a name used as file name are replaced
    private static String replaceSeparators(String name)
    {
        // Both separators become '_'; for example, "a/b\c" becomes "a_b_c". The name then stays a
        // single file name inside the export directories.
        return name.replace("/", "_").replace("\\", "_");
    }

	   /*
	    * @param  	gpx		The gpx file contained in one string
	    * @param	name	The name of the file
	    * @return	Returns true if the file was created
	    * 			Returns false if something went wrong
	    */

    private boolean writeGPX(String gpx, String name) {

        // Stays false on every early exit and exception, so only the final length check can make
        // the method return true.
        boolean created = false;

        //the gpx is written to name.gpx in the temp folder and then copied to the sharing folder
        try {
            // The file is always created directly in the temp directory as name plus ".gpx".
            String dirPath = MobileAppConstants.dirKMZTEMP + "/";
            String dirPathName = dirPath+name+".gpx";
            File file = new File(dirPathName);
            // The canonical form resolves ".." and links before the comparison. For example, the
            // name "../x" resolves to the temp directory's parent and is rejected, and "sub/x"
            // resolves to a subdirectory and is rejected as well.
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(new File(dirPath).getCanonicalFile())) {
                Log.e("PROVA", "errore in build gpx, invalid file name " + name);
                return false;
            }
            // The file stream is closed on every path; an exception then goes on to the catch.
            FileOutputStream fOut = new FileOutputStream(file);
            // No charset is given, so the platform default is used; on Android this is UTF-8,
            // which matches the encoding declared in the header.
            OutputStreamWriter output = new OutputStreamWriter(fOut);

            try {
                output.write(gpx);
                // Closing the writer flushes its buffered characters into fOut. Closing only fOut
                // would leave that buffered text unwritten.
                output.close();
            } finally {
                fOut.close();
            }

            // copyFile logs its own IOExceptions and does not rethrow them, so a failed or partial
            // copy is caught only by the size comparison that follows.
            copyFile(dirPath, MobileAppConstants.dirSHARING, name + ".gpx");

            File copy = new File(MobileAppConstants.dirSHARING, name + ".gpx");
            // A missing copy or a copy of a different byte length counts as failure, even though
            // the temp file was written.
            created = copy.isFile() && copy.length() == file.length();

        } catch (Exception e) {
            Log.e("PROVA", "errore in build gpx " + e.getMessage());
            created = false;
        }

        return created;
    }

    /**
     * Parses the file at fGPX and reports only whether parsing produced a result; the parsed lists
     * are dropped.
     */
    public boolean extractDataFromGpx(String fGPX, String path)
    {
        Map<String,ArrayList> dati= extractFromGpx(fGPX);
        if (dati == null)  {
            Log.e("PROVA", "Errore in estrazione gpx");
            return false;
        }
        Log.d("PROVA", "Estratti dati kml");
        return true;
    }

    /**
     * Returns the map from extractFromGpx with the keys "marker", "track" and "route", or null
     * when the file could not be read or parsed.
     */
    public Map<String, ArrayList> importDataFromGpx(String fGPX, String acdExtPath)
    {

        Map<String,ArrayList> kmlData= extractFromGpx(fGPX);
        if (kmlData == null)  {
            Log.e("PROVA", "Errore in estrazione gpx");
            return kmlData;
        }
        Log.d("PROVA", "Estratti dati gpx");
        return kmlData;
    }


    /*
    *
    * This method parse the gpx files
    *
    *
     */
    private Map<String ,ArrayList> extractFromGpx(String gpxPath)
    {
        long milliSecondsStart = System.currentTimeMillis();
        // Holds the parsed tracks, which are returned under the "track" key.
        ArrayList<Track> lista_colori = new ArrayList<Track>();
        ArrayList<GCMarkerData> markerlist = new ArrayList<GCMarkerData>();
        ArrayList<RouteData> routeList = new ArrayList<RouteData>();

        Document doc;
        //Create JDOM factory.
        SAXBuilder builder = new SAXBuilder();
        // ignore external entities and DTDs referenced by the file
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Returning an empty InputSource instead of null stops the parser from opening the
                // systemId itself, so any referenced DTD or entity resolves to empty text.
                return new InputSource(new StringReader(""));
            }
        });
        File xmlFile = new File(gpxPath);
        Log.d("PROVA", "file gpx: " + xmlFile.getName());
        try
        {
            // An unreadable or malformed file ends the whole parse in the IOException or
            // JDOMException catch, which returns null.
            doc = builder.build(xmlFile);
            Log.d("PROVA", "sono qui 1");
            Element root = doc.getRootElement();
            Log.d("PROVA", "sono qui 2");
            // Estraggo dal file gpx solamente le info sulle track, sui marker e sulle route
            Namespace namespace = root.getNamespace();
            List<Element> trkList = root.getChildren("trk", namespace);
            // Each track is parsed inside its own try, so an exception drops only that track and
            // the loop moves on to the next.
            for(int loop=0;loop < trkList.size();loop++){
                try{
                    Element t = trkList.get(loop);
                    Track tk = new Track();
                    if (t == null) continue;
                    String trackname = t.getChildText("name", namespace);
                    String trackdescr = t.getChildText("desc", namespace);
                    String trackcmt = t.getChildText("cmt", namespace);
                    // A missing or empty name leaves the name that the Track constructor set.
                    if (trackname != null && !trackname.equals(""))
                        tk.setName(trackname);
                    tk.setCalculateImportedData(true);
                    Log.d("PROVA", "analizzo track name " + trackname);
                    // Without a desc element, the imported_track string resource becomes the
                    // description.
                    if (trackdescr != null) {
                        Log.d("PROVA", "track descr " + trackdescr);
                        tk.setDescription(trackdescr);
                    }
                    else tk.setDescription(context.getString(R.string.imported_track));
                    if (trackcmt != null) {
                        Log.d("PROVA", "track descr " + trackdescr);
                        // Reached only when cmt is non-null, because the switch in
                        // convertTrackStyleToColor cannot take null. An unlisted style gives 4.
                        tk.setColor(convertTrackStyleToColor(trackcmt));
                    }

                    List<Element> trkseg = t.getChildren("trkseg", namespace);
                    int trackPointLoaded = 0; // track points loaded counter
                    // All trkseg elements are merged into one track in document order, and
                    // trackPointLoaded counts across segments.
                    for(int loop2=0; loop2<trkseg.size();loop2++)
                    {
                        List<Element> trkpt = trkseg.get(loop2).getChildren("trkpt", namespace);
                        Log.d("PROVA", "numero trackpoints trovati: " + trkpt.size());

                        for(int i=0;i<trkpt.size();i++) {
                            Element pt = trkpt.get(i);
                            String lt = pt.getAttributeValue("lat");
                            String ln = pt.getAttributeValue("lon");
                            String al = pt.getChildText("ele", namespace);
                            String spe = pt.getChildText("speed", namespace);
                            Log.d("PROVA", "trackPoint lat " + lt);
                            Log.d("PROVA", "trackPoint long " + ln);
                            Location loc = new Location("");
                            // check for coordinates validity
                            Double coordLat = Double.parseDouble(lt);
                            Double coordLong = Double.parseDouble(ln);
                            // Skipped points are not added and do not count toward
                            // trackPointLoaded.
                            if (!myGeometryMath.areValidCoordinates(coordLat,coordLong)) continue;

                            loc.setLatitude(Double.parseDouble(lt));
                            loc.setLongitude(Double.parseDouble(ln));
                            if (al != null) loc.setAltitude(Double.parseDouble(al));
                            TrackPoint trp = new TrackPoint(loc);
                            if (spe != null) trp.setSpeed(Float.parseFloat(spe));
                            String time = pt.getChildText("time", namespace);
                            if (time != null)
                            {
                                try{
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // A time with a fractional part, such as one ending in
                                    // "30.250Z", is read with the millisecond pattern so that the
                                    // 250 ms are kept.
                                    if (time.contains("."))
                                        format.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                                    Date d = format.parse(time);
                                    trp.setTime(d.getTime());
                                    // The start date comes only from index 0 of the first segment.
                                    // If that point is skipped or its time fails to parse, the
                                    // track gets no start date here.
                                    if (i == 0 && loop2 == 0 )
                                    {
                                        long milliseconds = d.getTime();
                                        tk.setStartDate(new Timestamp(milliseconds));
                                    }
                            }catch (Exception e)
                            { Log.e("PROVA", "errore creazione timestamp");}
                                Log.d("PROVA", "trackPoint time: " + trp.getTime());
                            }

                            // The point is added even when its time was missing or unparseable;
                            // only the time is left unset.
                            tk.addImportedTrackPoint(trp);
                            trackPointLoaded++;
                        }

                    }
                    // A track is kept only with at least three loaded points; for example, a track
                    // whose segments yield two valid points is dropped.
                    if (trackPointLoaded > 2)

                        lista_colori.add(tk);

                }catch(Exception e)
                {
                    Log.e("Error", "parsing gpx track importList");
                }
            }// fine iterazione trk

            List<Element> wptList = root.getChildren("wpt", namespace);
            Log.d("PROVA", "numero markers trovati: " + wptList.size());
            // Each waypoint is parsed inside its own try, so a bad wpt is logged and skipped
            // without affecting the others.
            for(int i=0;i<wptList.size();i++)
            {
                try {

                    Element wp = wptList.get(i);
                    String lt = wp.getAttributeValue("lat");
                    String ln = wp.getAttributeValue("lon");
                    String nm = wp.getChildText("name", namespace);
                    String desc = wp.getChildText("desc", namespace);
                    String cmt = wp.getChildText("cmt", namespace);
                    GCMarkerData m = new GCMarkerData();
                    if (nm != null)
                        m.setName(nm);
                    // check for coordinates validity
                    Double coordLat = Double.parseDouble(lt);
                    Double coordLong = Double.parseDouble(ln);
                    // The continue works inside the try, so an out-of-range waypoint is simply not
                    // added.
                    if (!myGeometryMath.areValidCoordinates(coordLat,coordLong)) continue;
                    m.setLatitude(Double.parseDouble(lt));
                    m.setLongitude(Double.parseDouble(ln));
                    if (desc != null) m.setDescription(desc);
                    else m.setDescription(context.getString(R.string.imported_marker));
                    // An unlisted style gives 6, which convertMarkerColorToStyle writes back as
                    // "magID".
                    if (cmt != null) m.setColor(convertMarkerStyleToColor(cmt));
                    try {
                        // Only the pattern without fractions is tried here. A time with
                        // milliseconds fails to parse and falls through to the numeric fallback
                        // below.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        if (wp.getChildText("time", namespace) != null) {
                            Date d = format.parse(wp.getChildText("time", namespace));
                            long milliseconds = d.getTime();
                            m.setStartDate(new Timestamp(milliseconds));
                        } else
                            Log.d("PROVA", "no time tag");
                    } catch (Exception e1) {
                        Log.e("PROVA", "errore creazione timestamp");
                        // The fallback reads the time text as seconds since the epoch in float;
                        // for example, "1500.5" becomes 1500500 ms. If this also fails, the marker
                        // keeps no start date.
                        try {
                            String time = wp.getChildText("time", namespace);
                            Float ft = Float.parseFloat(time);
                            ft = ft * 1000;
                            Long lt2 = ft.longValue();
                            Log.d("PROVA", "long timestamp start " + lt2);
                            m.setStartDate(new Timestamp(lt2));
                        } catch (Exception e2) {
                            Log.e("PROVA", "errore 2 creazione timestamp");
                        }
                    }
                    Log.d("PROVA", "analizzo marker " + nm);
                    Log.d("PROVA", "marker lat " + lt);
                    Log.d("PROVA", "marker long " + ln);

                    Log.d("PROVA", "marker date " + m.getStartDate());
                    // The marker is added whether or not a start date was set.
                    markerlist.add(m);

                }catch(Exception e) {Log.e("Error", "parsing gpx marker importList");}
            }// fine iterazione wpt

            List<Element> rteList = root.getChildren("rte",namespace);
            // Declared outside the loop and reassigned for each route, so every route reads its
            // own point list.
            List<Element> rtept = null;
            for(int loop=0;loop < rteList.size();loop++)
            {
                try{
                    Element t = rteList.get(loop);
                    RouteData route = new RouteData();
                    if (t == null) continue;
                    String routename = t.getChildText("name", namespace);
                    String routedescr = t.getChildText("desc", namespace);
                    String routecmt = t.getChildText("cmt", namespace);


                    // The name is taken only when it is longer than one character; "A" is ignored
                    // and "AB" is kept, which is stricter than for tracks.
                    if (routename != null && routename.length()>1)
                        route.setName(routename);

                    route.setCalculateImportedData(true);
                    Log.d("PROVA", "analizzo route name " + routename);
                    if (routedescr != null) {
                        Log.d("PROVA", "route descr " + routedescr);
                        route.setDescription(routedescr);
                    }
                    else route.setDescription(context.getString(R.string.imported_route));
                    if (routecmt != null) {
                        Log.d("PROVA", "track descr " + routedescr);
                        // An unlisted style gives 5. Only non-null text reaches the switch.
                        route.setColor(convertRouteStyleToColor(routecmt));
                    }

                    List<Element> elist = t.getChildren("rteseg",namespace);
                    Element tseg;
                    // Route points come from a single rteseg when exactly one is present, from
                    // every rteseg in order when there are several, or directly from rte when
                    // there is none.
                    if (elist.size() == 1) {
                        tseg = t.getChildren("rteseg",namespace).get(0);
                        rtept = tseg.getChildren("rtept", namespace);
                    }else if (elist.size() == 0){
                        rtept = t.getChildren("rtept", namespace);
                    }else {
                        rtept = new ArrayList<Element>();
                        for (Element seg : elist)
                            rtept.addAll(seg.getChildren("rtept", namespace));
                    }

                    // Unlike tracks, a route is kept whatever its number of points, including
                    // zero.
                    Log.d("PROVA", "numero routepoints trovati: " + rtept.size());

                    for(int i=0;i<rtept.size();i++)
                    {
                        Element pt = rtept.get(i);
                        String lt = pt.getAttributeValue("lat");
                        String ln = pt.getAttributeValue("lon");
                        String al = pt.getChildText("ele", namespace);
                        String spe = pt.getChildText("speed", namespace);
                        String extraDataName = pt.getChildText("name", namespace);
                        String extraDataNodeType = pt.getChildText("dgpsid", namespace);
                        String extraDataNodeConn = pt.getChildText("sat", namespace);
                        Log.d("PROVA", "routePoint lat " + lt);
                        Log.d("PROVA", "routePoint long " + ln);
                        // check for coordinates validity
                        Double coordLat = Double.parseDouble(lt);
                        Double coordLong = Double.parseDouble(ln);
                        // As for tracks, unparseable coordinates end this route in its catch,
                        // while invalid values skip only the point.
                        if (!myGeometryMath.areValidCoordinates(coordLat,coordLong)) continue;
                        Location loc = new Location("");
                        loc.setLatitude(Double.parseDouble(lt));
                        loc.setLongitude(Double.parseDouble(ln));
                        if (al != null) loc.setAltitude(Double.parseDouble(al));
                        RouteTrackPoint routePoint = new RouteTrackPoint(loc);
                        if (spe != null) routePoint.setSpeed(Float.parseFloat(spe));
                        if (extraDataName != null) routePoint.setName(extraDataName);
                        // The dgpsid and sat values written by writeRoutePoints are read back as
                        // integers; non-numeric text throws and drops the whole route.
                        if (extraDataNodeType != null) routePoint.setNodeType(Integer.parseInt(extraDataNodeType));
                        if (extraDataNodeConn != null) routePoint.setNodeConnType(Integer.parseInt(extraDataNodeConn));

                        String time = pt.getChildText("time", namespace);
                        if (time != null)
                        {
                            try{
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                if (time.contains("."))
                                    format.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                                Date d = format.parse(pt.getChildText("time", namespace));
                                routePoint.setTime(d.getTime());
                                // The start date is taken from index 0 of the merged point list; a
                                // skipped or time-less first point leaves the route without one.
                                if (i == 0)
                                {
                                    long milliseconds = d.getTime();
                                    route.setStartDate(new Timestamp(milliseconds));
                                }
                            }catch (Exception e)
                            { Log.e("PROVA", "errore creazione timestamp");}
                            Log.d("PROVA", "routePoint time: " + routePoint.getTime());
                        }

                        route.addImportedRoutePoint(routePoint);
                    }
                    // end iterate rtept
                    routeList.add(route);
                }catch(Exception e) {Log.e("Error", "parsing gpx route importList");}

            }// fine iterazione route

            // Each of the three lists is present in the map even when it is empty.
            Map<String,ArrayList> extractData = new HashMap();
            extractData.put("marker",markerlist);
            extractData.put("track",lista_colori);
            extractData.put("route",routeList);

            return extractData;
        } // try di apertura file gpx ed estrazione dati
        catch (IOException io) {Log.e("PROVA","IO exception " +io.getMessage());}
        catch (JDOMException jdomex) {Log.e("PROVA","JDOM exception "+ jdomex.getMessage());}
        // Reached only after an IOException or JDOMException, so callers see null for unreadable
        // or malformed files.
        return null;
    }

    /**
     * Copies sourceLocation/filename to a file of the same name in destinationDirectory, replacing
     * any existing file. Failures are logged and not rethrown, and both streams are closed in the
     * finally block with close errors ignored.
     */
    private static void copyFile(String sourceLocation, String destinationDirectory, String filename) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File f = new File(sourceLocation + "/" + filename);
            in = new BufferedInputStream(
                    new FileInputStream(f));
            out = new FileOutputStream(new File(destinationDirectory, filename));
            copyFiles(in, out);
        } catch (IOException ex) {
            Log.e("PROVA","Failed to copy file ",ex);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ex) {
                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException ex) {
                }
        }
    }

    private static void copyFiles(InputStream in, OutputStream out) throws IOException {
        // Reads in 1024-byte blocks until read returns -1, writing only the bytes actually read.
        // For example, a 2500-byte file with full reads is written as 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Makes sure the sharing, temp and temp/files directories exist, then deletes the plain files
     * in each of them. Subdirectories and their contents are left alone, and the results of the
     * deletes are not checked.
     */
    private void cleanTempFolder()
    {
        File file = new File(MobileAppConstants.dirSHARING);
        if(!file.exists()){  //if the directory doesn't exist create it
            if(!file.mkdirs()){
                Log.i("GPX Manager", "Unable to create sharing directory");
            }
        }
        file = new File(MobileAppConstants.dirKMZTEMP);
        if(!file.exists()){  //if the directory doesn't exist create it
            if(!file.mkdirs()){
                Log.i("GPX Manager", "Unable to create kmz temp directory");
            }
        }
        file = new File(MobileAppConstants.dirKMZTEMP+"/files");
        if(!file.exists()){  //if the directory doesn't exist create it
            if(!file.mkdirs()){
                Log.i("GPX Manager", "Unable to create kmz files directory");
            }
        }
        try
        {
            File kmzpath = new File(MobileAppConstants.dirKMZTEMP);
            File filepath = new File(MobileAppConstants.dirKMZTEMP+"/files");
            File shareDir = new File(MobileAppConstants.dirSHARING);

            // When a directory cannot be listed, list returns null and the resulting exception is
            // caught below, which skips the deletions that come after it.
            String[] rm = kmzpath.list();
            for (int f =0;f<rm.length;f++){
                File cleantemp = new File(kmzpath, rm[f]);
                Log.d("PROVA",cleantemp.toString());
                if (cleantemp.isFile()) {
                    Log.d("PROVA","deleting " + cleantemp.toString());
                    cleantemp.delete();
                }
            }
            String[] rm2 = filepath.list();
            for (int f =0;f<rm2.length;f++){
                File cleantemp = new File(filepath, rm2[f]);

                if (cleantemp.isFile()) {
                    Log.d("PROVA","deleting into files " +cleantemp.toString());
                    cleantemp.delete();
                }
            }

            // Clearing the sharing directory removes earlier exports, so the file returned by an
            // export is the only new file there.
            String[] rm3 = shareDir.list();
            for (int i = 0; i < rm3.length; i++) {
                File f = new File(shareDir, rm3[i]);
                if (f.isFile()) {
                    Log.d("GPX", "deleting into files " + f.toString());
                    f.delete();
                }
            }
        }
        catch(Exception e)
        {
            Log.e("GPX", "Error deleting files " +e.getMessage());
        }
    }


    /**
     * The marker table. An unlisted style, or null-free text that matches no case, gives 6.
     * "redSID" and "greSID" depend on MobileAppConstants.APPTYPE: when it equals the literal app
     * type ignoring case they give 6, otherwise 9 and 10. Callers pass only non-null text.
     */
    private int convertMarkerStyleToColor(String style)
    {
        int color = 6;
        switch (style){
            case "redID": color = 1; break;
            case "yelID": color = 2; break;
            case "greID": color = 3; break;
            case "bluID": color = 5; break;
            case "magID": color = 6; break;
            case "whiID": color = 7; break;
            case "blaID": color = 8; break;
            case "redSID": {
                if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                    color = 6;
                else
                    color = 9;
            } break;
            case "greSID": {
                if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
                    color = 6;
                else
                    color = 10;
            } break;
            case "bllID": color = 11; break;
            case "cyaID": color = 12; break;
            case "broID": color = 13; break;
            case "burID": color = 14; break;
            case "grfID": color = 15; break;
            case "ochID": color = 16; break;
            case "oraID": color = 17; break;
            case "purID": color = 18; break;
            case "verID": color = 19; break;
        }
        return color;
    }

    /**
     * The track table, the inverse of convertTrackColorToStyle for every listed code. Its numbers
     * differ from the marker table: for example, "bluID" is 4 here but 5 for markers. An unlisted
     * style gives 4.
     */
    private static int convertTrackStyleToColor(String style)
    {
        int color = 4;
        switch (style){
            case "redID": color = 1; break;
            case "yelID": color = 2; break;
            case "greID": color = 3; break;
            case "bluID": color = 4; break;
            case "magID": color = 5; break;
            case "whiID": color = 6; break;
            case "blaID": color = 7; break;

            case "bllID": color = 11; break;
            case "cyaID": color = 12; break;
            case "broID": color = 13; break;
            case "burID": color = 14; break;
            case "grfID": color = 15; break;
            case "ochID": color = 16; break;
            case "oraID": color = 17; break;
            case "purID": color = 18; break;
            case "verID": color = 19; break;
        }
        return color;
    }

    /**
     * Maps marker codes to styles. Codes 1-3, 5-19 have entries and others become "magID". Codes 9
     * and 10 give "redSID" and "greSID", which convertMarkerStyleToColor maps back according to
     * APPTYPE.
     */
    private static String convertMarkerColorToStyle(int style)
    {
        String color = "magID";
        switch (style){
            case 1: color = "redID"; break;
            case 2: color = "yelID"; break;
            case 3: color = "greID"; break;
            case 5: color = "bluID"; break;
            case 6: color = "magID"; break;
            case 7: color = "whiID"; break;
            case 8: color = "blaID"; break;
            case 9: color = "redSID"; break;
            case 10: color = "greSID"; break;
            case 11: color = "bllID"; break;
            case 12: color = "cyaID"; break;
            case 13: color = "broID"; break;
            case 14: color = "burID"; break;
            case 15: color = "grfID"; break;
            case 16: color = "ochID"; break;
            case 17: color = "oraID"; break;
            case 18: color = "purID"; break;
            case 19: color = "verID"; break;
        }
        return color;
    }

    /**
     * Maps track codes 1-7 and 11-19 to styles; every other code becomes "bluID", which
     * convertTrackStyleToColor turns back into 4.
     */
    private static String convertTrackColorToStyle(int style)
    {
        String color = "bluID";
        switch (style){
            case 1: color = "redID"; break;
            case 2: color = "yelID"; break;
            case 3: color = "greID"; break;
            case 4: color = "bluID"; break;
            case 5: color = "magID"; break;
            case 6: color = "whiID"; break;
            case 7: color = "blaID"; break;

            case 11: color = "bllID"; break;
            case 12: color = "cyaID"; break;
            case 13: color = "broID"; break;
            case 14: color = "burID"; break;
            case 15: color = "grfID"; break;
            case 16: color = "ochID"; break;
            case 17: color = "oraID"; break;
            case 18: color = "purID"; break;
            case 19: color = "verID"; break;
        }
        return color;
    }

    /**
     * The route table matches the marker table for the plain colours, except that it has no
     * "redSID" or "greSID" cases. An unlisted style gives 5.
     */
    private static int convertRouteStyleToColor(String style)
    {
        int color = 5;
        switch (style){
            case "redID": color = 1; break;
            case "yelID": color = 2; break;
            case "greID": color = 3; break;
            case "bluID": color = 5; break;
            case "magID": color = 6; break;
            case "whiID": color = 7; break;
            case "blaID": color = 8; break;

            case "bllID": color = 11; break;
            case "cyaID": color = 12; break;
            case "broID": color = 13; break;
            case "burID": color = 14; break;
            case "grfID": color = 15; break;
            case "ochID": color = 16; break;
            case "oraID": color = 17; break;
            case "purID": color = 18; break;
            case "verID": color = 19; break;
        }
        return color;
    }

    /**
     * Only codes 1-3 and 5-8 have entries. Code 5 gives "cyaID" here rather than "bluID" as in the
     * marker table, and every other code gives "redID".
     */
    private static String convertRouteColorToStyle(int style)
    {
        String color = "redID";
        switch (style){
            case 1: color = "redID"; break;
            case 2: color = "yelID"; break;
            case 3: color = "greID"; break;
            case 5: color = "cyaID"; break;
            case 6: color = "magID"; break;
            case 7: color = "whiID"; break;
            case 8: color = "blaID"; break;
        }
        return color;
    }
}
