package com.ixvimex.share;
import android.location.Location;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Reads markers, tracks and routes out of KML placemarks into the app's data objects.
 */
public class KmlManager
{
    /**
     * Format version of the KML being read. Values above 1 store distanceTotalUp and
     * distanceTotalDown under their own names; 1 swaps them.
     */
    private  int mKmlVersion=1;

    /**
     * Parses placemarks from a KML file stored in the selected directory.
     *
     * @param dirPath directory containing the KML file
     * @return parsed markers, tracks and routes or null when no KML file or placemark is found
     * or the file cannot be parsed
     */
    private  Map<String,ArrayList> extractFromKml(String dirPath ) {

        ArrayList tracks = new ArrayList();
        ArrayList markers = new ArrayList();
        ArrayList routes = new ArrayList();
        File file_kml;
        String KML_FILE_NAME="";

        File folder = new File(dirPath);
        File[] listOfFiles = folder.listFiles();

        // When several names contain ".kml", the last one in listing order wins, and
        // File.listFiles gives no order guarantee. contains also matches names such as
        // "x.kml.bak".
        for (int i = 0; i < listOfFiles.length; i++)
        {
            if (listOfFiles[i].isFile())
            {
                String filename=listOfFiles[i].getName();
                if(filename.contains(".kml"))
                {
                    KML_FILE_NAME=listOfFiles[i].getName();
                }
            }
        }

        // An empty name means no candidate was found in the directory.
        if(KML_FILE_NAME.equals(""))
        {
            Log.d("PROVA","non trovato file kml");
            return null;
        }


        SAXBuilder parser = new SAXBuilder();
        // le entità esterne non vengono risolte
        parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // The file name is appended directly, so dirPath must already end with a path separator.
        file_kml = new File(dirPath+KML_FILE_NAME);
        Log.d("PROVA","file kml: "+file_kml.getName());

        try
        {
            Document doc = parser.build(file_kml);
            Element rootNode = doc.getRootElement();
            List<Element> items = null;
            List<Element> folders=null;
            Namespace ns = rootNode.getNamespace();
            Element rootElement = rootNode;
            // Placemarks are looked for under Document when present, otherwise directly under the
            // root element.
            Element documentElement = rootElement.getChild("Document", ns);
            boolean hasFolder=false;

            if(documentElement!=null)
            {
                folders = documentElement.getChildren("Folder",ns);
            }
            else
            {
                folders = rootElement.getChildren("Folder",ns);
            }

            // When any Folder exists, only Placemarks that are direct children of Folders are
            // read. Placemarks beside the folders, and those in nested folders, are left out.
            if(!folders.isEmpty())
            {

                hasFolder=true;
                items = new ArrayList<Element>();
                for(Element folder_t:folders)
                {
                    List<Element> items_folder=folder_t.getChildren("Placemark",ns);

                    for(Element item_p:items_folder)
                    {
                        items.add(item_p);
                    }
                }
            }
            else
            {
                items = (documentElement!=null ? documentElement : rootElement).getChildren("Placemark",ns);
            }


            // No placemarks counts as a failed import and returns null, not empty lists.
            if(items.isEmpty())
            {
                Log.d("PROVA","no placemarks found");
                return null;
            }
            else
            {
                Log.d("PROVA","numero placemarks trovati: "+items.size());
            }
            //for each item->extract type of object

            for(int i=0;i<items.size();i++)
            {
                Element itemElem = items.get(i);
                List<Element> extendeditemElemChildren=null;
                String name_placemark = itemElem.getChildText("name",ns);
                Log.d("PROVA","analizzo placemark da nuova funzione"+name_placemark);
                Element extended_elem = itemElem.getChild("ExtendedData",ns);
                if(extended_elem!=null)
                {
                    extendeditemElemChildren= extended_elem.getChildren();

                }
                String type="";
                //GET_TYPE
                if(hasFolder==false && extendeditemElemChildren!=null)
                {

                    for(int j=0;j<extendeditemElemChildren.size();j++)
                    {
                        Element data = extendeditemElemChildren.get(j);
                        String name_attribute = data.getAttributeValue("name");

                        // When several Data entries are named typeOfObject, the last one wins.
                        if(name_attribute!=null && name_attribute.equals("typeOfObject"))
                        {
                            type = data.getChildText("value",ns);
                            Log.d("PROVA","type placemark: "+type);
                        }
                    }
                }
                else
                {
                    type="";
                }

                //Controllo in base alla geometria del placemark
                if(type.equals("")){
                    // no tipo tra le path extended properties

                    //Cerco componenti dell'elemento placemark
                    List<Element> itemLineString = itemElem.getChildren("LineString",ns);
                    List<Element> itemMultiGeometry = itemElem.getChildren("MultiGeometry",ns);
                    List<Element> itemPoint = itemElem.getChildren("Point",ns);


                    // E'una traccia?
                    if (itemLineString != null && itemLineString.size() > 0) {
                        type = "GTRACK";
                    } else if (itemPoint != null && itemPoint.size() > 0) {
                        //Punto (geometria punto)
                        type = "GMARKER";

                    } else if (itemMultiGeometry != null && itemMultiGeometry.size() > 0) {
                        //MultiGeometry
                        List<Element> lineStrings = itemMultiGeometry.get(0).getChildren("LineString",ns);

                        // JDOM's getChildren returns an empty list rather than null. Any placemark
                        // whose first MultiGeometry comes here therefore becomes GTRACK, even if
                        // that MultiGeometry holds only Points.
                        if (lineStrings != null) {
                            type = "GTRACK";
                        }
                    }
                }


                //GET DATA
                if(type.equals("TRACK") || type.equals("GTRACK"))
                {

                    try {
                        Log.d("PROVA", "estraggo dati relativi a track");
                        Track track = new Track();
                        Element style = itemElem.getChild("styleUrl", ns);
                        Element name_t = itemElem.getChild("name", ns);
                        Element descr_t = itemElem.getChild("Snippet", ns);
                        if (name_t != null)
                            track.setName(name_t.getValue());

                        if (descr_t != null)
                            track.setDescription(descr_t.getValue());
                        else
                            track.setDescription(ApplicationContextProvider.getContext().getString(R.string.imported_track));

                        if (style != null)
                            track.setColor(convertTrackStyleToColor(style.getValue()));
                        track.setCalculateImportedData(true);
                        // This branch runs only when type came from ExtendedData, so
                        // extendeditemElemChildren is non-null here.
                        if (type.equals("TRACK")) {
                            for (int j = 0; j < extendeditemElemChildren.size(); j++) {
                                Element data = extendeditemElemChildren.get(j);
                                String name_attribute = data.getAttributeValue("name");

                                // A Data child without a name attribute makes this throw. The
                                // catch at the end of the track block then drops the whole track,
                                // not just that field.
                                if (name_attribute.equals("createdDate")) {
                                    Log.d("PROVA", "created date: " + data.getChildText("value", ns));
                                    // The pattern is parsed in the device's default time zone.
                                    // Text that does not match throws, and the catch retries it as
                                    // epoch seconds.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                    try {
                                        Date date = simpleDateFormat.parse(data.getChildText("value", ns));

                                        Timestamp ts1 = new Timestamp(date.getTime());

                                        track.setStartDate( ts1);
                                    }
                                    catch(Exception e)
                                    {
                                        try {

                                            Log.e("PROVA", "errore creazione timestamp");
                                            // Fallback for epoch seconds, converted to
                                            // milliseconds. The product is a float, so near 1.7e12
                                            // ms it can only land on multiples of 131072 ms,
                                            // roughly two minutes.
                                            Float float_ts1 = Float.parseFloat(data.getChildText("value", ns)) * 1000;
                                            long ts2 = float_ts1.longValue();
                                            Log.d("PROVA", "long timestamp start " + ts2);
                                            track.setStartDate(new Timestamp(ts2));
                                        }
                                        catch(Exception e2)
                                        {
                                            Log.e("PROVA", "errore 2 creazione timestamp");
                                        }
                                    }
                                    Log.d("PROVA", "createdDate: " + track.getStartDate());
                                } else if (name_attribute.equals("endDate")) {
                                    Log.d("PROVA", "end date: " + data.getChildText("value", ns));
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                                    try {
                                        Date date = simpleDateFormat.parse(data.getChildText("value", ns));
                                        Timestamp ts = new Timestamp(date.getTime());

                                        track.setEndDate(ts);
                                    }
                                    catch(Exception e)
                                    {
                                        try {
                                            Log.e("PROVA", "errore creazione timestamp");
                                            Float float_ts = Float.parseFloat(data.getChildText("value", ns)) * 1000;
                                            long ts1 = float_ts.longValue();
                                            Log.d("PROVA", "long timestamp end " + ts1);
                                            track.setEndDate(new Timestamp(ts1));
                                        }
                                        catch(Exception e2)
                                        {
                                            Log.e("PROVA", "errore 2 creazione timestamp");
                                        }

                                    }
                                    Log.d("PROVA", "endDate: " + track.getEndDate());
                                } else if (name_attribute.equals("distanceTotal"))
                                {
                                    Log.d("PROVA", "distance total: " + data.getChildText("value", ns));
                                    // A stored total distance switches off recalculation of the
                                    // imported statistics. Without this key the track keeps the
                                    // true set above.
                                    track.setCalculateImportedData(false);
                                    track.setTotalDistance(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("distanceTotalUp")) {
                                    Log.d("PROVA", "distance total up: " + data.getChildText("value", ns));
                                    // mKmlVersion is 1 and is never changed in this class. So
                                    // distanceTotalUp is stored as the down distance, and
                                    // distanceTotalDown below as the up distance.
                                    if (mKmlVersion > 1)
                                        track.setDistanceTotalUp(Float.parseFloat(data.getChildText("value", ns)));
                                    else {
                                        track.setDistanceTotalDown(Float.parseFloat(data.getChildText("value", ns)));
                                    }

                                } else if (name_attribute.equals("distanceTotalDown")) {
                                    Log.d("PROVA", "distance total down: " + data.getChildText("value", ns));
                                    if (mKmlVersion > 1)
                                        track.setDistanceTotalDown(Float.parseFloat(data.getChildText("value", ns)));
                                    else {
                                          track.setDistanceTotalUp(Float.parseFloat(data.getChildText("value", ns)));
                                    }

                                } else if (name_attribute.equals("timeMoving")) {
                                    Log.d("PROVA", "time moving: " + data.getChildText("value", ns));
                                    track.setTimeMoving((long) (Float.parseFloat(data.getChildText("value", ns)) * 1000));

                                } else if (name_attribute.equals("timeMovingUp")) {
                                    Log.d("PROVA", "time moving up: " + data.getChildText("value", ns));
                                    // The cast binds before the multiply, so seconds are truncated
                                    // first: 12.7 becomes 12000 ms. timeMoving above casts after
                                    // multiplying and keeps 12700 ms.
                                    track.setTimeMovingUp((long) Float.parseFloat(data.getChildText("value", ns)) * 1000);

                                } else if (name_attribute.equals("timeMovingDown")) {
                                    Log.d("PROVA", "time moving down: " + data.getChildText("value", ns));
                                    track.setTimeMovingDown((long) Float.parseFloat(data.getChildText("value", ns)) * 1000);

                                } else if (name_attribute.equals("maxSpeed")) {
                                    Log.d("PROVA", "max speed: " + data.getChildText("value", ns));
                                    track.setMaxSpeed(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("downTotal")) {
                                    Log.d("PROVA", "down total: " + data.getChildText("value", ns));
                                    track.setDownTotal(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("upTotal")) {
                                    Log.d("PROVA", "up total: " + data.getChildText("value", ns));
                                    track.setUpTotal(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("altitudeMax")) {
                                    Log.d("PROVA", "altitude max: " + data.getChildText("value", ns));
                                    track.setAltitudeMax(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("altitudeMin")) {
                                    Log.d("PROVA", "altitude min: " + data.getChildText("value", ns));
                                    track.setAltitudeMin(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("altitudeStart")) {
                                    Log.d("PROVA", "altitude start: " + data.getChildText("value", ns));
                                    track.setAltitudeStart(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("altitudeStop")) {
                                    Log.d("PROVA", "altitude stop: " + data.getChildText("value", ns));
                                    track.setAltitudeStop(Float.parseFloat(data.getChildText("value", ns)));
                                } else if (name_attribute.equals("averageKmPace")) {
                                    Log.d("PROVA", "avg km pace: " + data.getChildText("value", ns));
                                    track.setAverageKmPace(Float.parseFloat(data.getChildText("value", ns)));
                                } else if (name_attribute.equals("averageMiPace")) {
                                    Log.d("PROVA", "avg mi pace: " + data.getChildText("value", ns));
                                    track.setAverageMiPace(Float.parseFloat(data.getChildText("value", ns)));
                                } else if (name_attribute.equals("lastKmPace")) {
                                    Log.d("PROVA", "last km pace: " + data.getChildText("value", ns));
                                    track.setLastKmPace(Float.parseFloat(data.getChildText("value", ns)));
                                } else if (name_attribute.equals("lastMiPace")) {
                                    Log.d("PROVA", "last mi pace: " + data.getChildText("value", ns));
                                    track.setLastMiPace(Float.parseFloat(data.getChildText("value", ns)));
                                } else if (name_attribute.equals("maxKmPace")) {
                                    Log.d("PROVA", "max km pace: " + data.getChildText("value", ns));
                                    track.setMaxKmPace(Float.parseFloat(data.getChildText("value", ns)));
                                } else if (name_attribute.equals("maxMiPace")) {
                                    Log.d("PROVA", "max mi pace: " + data.getChildText("value", ns));
                                    track.setMaxMiPace(Float.parseFloat(data.getChildText("value", ns)));
                                } else if (name_attribute.equals("isTourFH")) {
                                    // A value that is not an integer throws and the whole track is
                                    // lost. Outside TerraMap the parsed value is overwritten with
                                    // 0 right after.
                                    track.setIsTour(Integer.parseInt(data.getChildText("value", ns)));

                                    if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                                       //su TerraMap resta il valore importato

                                    } else {
                                       //nelle altre app il tracciato non è importato come tour
                                        track.setIsTour(0);
                                    }
                                } else if (name_attribute.equals("jsonStringFH")) {
                                    track.setJsonstring(data.getChildText("value", ns));

                                }
                            }

                        }

                        // Only the first LineString is read, taken from the first MultiGeometry
                        // when there is one. Any further lines in a MultiGeometry are ignored.
                        Element multi = itemElem.getChild("MultiGeometry",ns);
                        if(multi!=null)
                            itemElem=multi;
                        Element lineString = itemElem.getChild("LineString", ns);

                        if(lineString !=null) {
                            // Tuples are normally space separated. If splitting on spaces yields
                            // one piece, newline-separated tuples are tried instead.
                            String[] coords = lineString.getChildText("coordinates", ns).split(" ");
                            if (coords.length == 1)
                                coords = lineString.getChildText("coordinates", ns).split("\n");
                            Log.d("PROVA", "coords " + coords.length);
                            for (int j = 0; j < coords.length; j++) {
                                // Each tuple has its own try, so one malformed point is skipped
                                // and the rest of the track is kept.
                                try {
                                    coords[j] = cleanCoords(coords[j]);
                                    // Pieces of length 0 or 1 are skipped. These come from
                                    // repeated separators and indentation between tuples.
                                    if (coords[j].length() > 1) {
                                        Location location = new Location("");

                                        // KML tuples are ordered longitude, latitude and optional
                                        // altitude.
                                        String lon = coords[j].split(",")[0];
                                        String lat = coords[j].split(",")[1];

                                        Double lon_db = Double.parseDouble(lon);
                                        Double lat_db = Double.parseDouble(lat);
                                        // Points outside the valid coordinate range are dropped
                                        // silently, without ending the track.
                                        if(!myGeometryMath.areValidCoordinates(lat_db,lon_db))
                                            continue;

                                        location.setLatitude(Double.parseDouble(lat));
                                        location.setLongitude(Double.parseDouble(lon));

                                        if (coords[j].split(",").length > 2) {
                                            location.setAltitude(Double.parseDouble(coords[j].split(",")[2]));
                                        }
                                        track.addImportedTrackPoint(new TrackPoint(location));
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e("Error", "insert trackpoint");
                                }

                            }
                        }

                        // A track is added even when no point survived parsing.
                        tracks.add(track);
                    }
                    catch(Exception e)
                    {
                        Log.e("Error","parsing kml track importList");
                    }

                }
                else if(type.equals("MARKER") || type.equals("GMARKER"))
                {
                    GCMarkerData gcMarkerData= null;
                    try {
                        Log.d("PROVA", "estraggo dati relativi a marker");
                        gcMarkerData = new GCMarkerData();
                        Element style = itemElem.getChild("Style", ns);
                        Element itemicon = itemElem.getChild("IconStyle", ns);
                        Element icon = itemElem.getChild("Icon", ns);
                        Element styleUrl = itemElem.getChild("styleUrl", ns);
                        Element name_t = itemElem.getChild("name", ns);
                        Element descr_t = itemElem.getChild("Snippet", ns);
                        if (name_t != null)
                            gcMarkerData.setName(name_t.getValue());

                        if (descr_t != null)
                            gcMarkerData.setDescription(descr_t.getValue());
                        else
                            gcMarkerData.setDescription(ApplicationContextProvider.getContext().getString(R.string.imported_marker));

                        if (styleUrl != null) {
                            gcMarkerData.setColor(convertMarkerStyleToColor(styleUrl.getValue()));
                        }


                        if (type.equals("MARKER")) {
                            // Only reached for type MARKER, which came from ExtendedData, so the
                            // child exists here.
                            extendeditemElemChildren = itemElem.getChild("ExtendedData", ns).getChildren();

                            for (int j = 0; j < extendeditemElemChildren.size(); j++) {
                                Element data = extendeditemElemChildren.get(j);
                                String name_attribute = data.getAttributeValue("name");

                                if (name_attribute.equals("imageName")) {
                                    Log.d("PROVA", "image marker: " + data.getChildText("value", ns));
                                    String file_path = data.getChildText("value", ns);
                                    // Only the last path component of the stored image path is
                                    // kept, for example "a/b/pic.jpg" gives "pic.jpg".
                                    File imported_image = new File(file_path);
                                    String name = imported_image.getName();
                                    gcMarkerData.setImageName(name);

                                } else if (name_attribute.equals("createdDate")) {
                                    Log.d("PROVA", "start date: " + data.getChildText("value", ns));
                                    try {
                                        // Marker dates are read only as epoch seconds, with no
                                        // date-pattern attempt first. A value that does not parse
                                        // leaves the start date unset.
                                        Float float_ts1 = (Float.parseFloat(data.getChildText("value", ns)) * 1000);
                                        long ts2 = float_ts1.longValue();
                                        Log.d("PROVA", "long timestamp end " + ts2);
                                        gcMarkerData.setStartDate(new Timestamp(ts2));
                                    }
                                    catch(Exception e)
                                    {
                                        Log.e("PROVA","errore 2 creazione timestamp");

                                    }

                                }
                            }
                        }

                        // Throws when there is no Point child, and the catch below then skips the
                        // marker.
                        String coord_marker = itemElem.getChild("Point", ns).getChildText("coordinates",ns);
                        // Placeholder only. It is parsed only when the tuple has a third field.
                        String altitude_marker = "none";
                        String longitude_marker = coord_marker.split(",")[0];
                        String latitude = coord_marker.split(",")[1];

                        if(coord_marker.split(",").length>2)
                             altitude_marker =  coord_marker.split(",")[2];

                        Log.d("PROVA", "lat marker: " + latitude);
                        Log.d("PROVA", "long marker: " + longitude_marker);
                        if (coord_marker.split(",").length > 2) {
                            Log.d("PROVA", "altitude marker: " + altitude_marker);
                        }

                        Double lon = Double.parseDouble(longitude_marker);
                        Double lat = Double.parseDouble(latitude);
                        // A continue inside this try moves on to the next placemark, so a marker
                        // with out-of-range coordinates is dropped entirely.
                        if(!myGeometryMath.areValidCoordinates(lat,lon))
                            continue;

                        gcMarkerData.setLatitude(Double.parseDouble(latitude));
                        gcMarkerData.setLongitude(Double.parseDouble(longitude_marker));
                        if (coord_marker.split(",").length > 2) {
                            gcMarkerData.setAltitude(Double.parseDouble(altitude_marker));
                        }
                        // Every imported marker is flagged as a destination.
                        gcMarkerData.setIsDestination(1);

                        markers.add(gcMarkerData);
                    }
                    catch (Exception e)
                    {
                        Log.e("Error","insert marker kml");

                    }
                }
                else if(type.equals("ROUTE")) {
                    RouteData routeData = null;
                    try {
                        Log.d("DEBUG IMPORT", "estraggo dati relativi a route");
                        routeData = new RouteData();
                        Element styleUrl = itemElem.getChild("styleUrl", ns);
                        Element name_r = itemElem.getChild("name", ns);
                        Element descr_r = itemElem.getChild("Snippet", ns);
                        if (name_r != null)
                            routeData.setName(name_r.getValue());

                        if (descr_r != null)
                            routeData.setDescription(descr_r.getValue());
                        else
                            routeData.setDescription(ApplicationContextProvider.getContext().getString(R.string.imported_route));

                        if (styleUrl != null) {
                            routeData.setColor(convertRouteStyleToColor(styleUrl.getValue()));
                        }
                        routeData.setCalculateImportedData(true);
                        // ROUTE comes only from ExtendedData, so the list is non-null. A Data
                        // child without a name attribute still throws and drops the route.
                        for (int j = 0; j < extendeditemElemChildren.size(); j++) {
                            Element data = extendeditemElemChildren.get(j);
                            String name_attribute = data.getAttributeValue("name");

                            if (name_attribute.equals("createdDate")) {
                                Log.d("PROVA", "created date: " + data.getChildText("value", ns));
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                                try {
                                    Date date = simpleDateFormat.parse(data.getChildText("value", ns));
                                    Timestamp ts = new Timestamp(date.getTime());

                                    routeData.setStartDate(ts);
                                } catch (Exception e) {
                                    try{
                                        Log.e("PROVA", "errore creazione timestamp");
                                        Float float_ts1 = (Float.parseFloat(data.getChildText("value", ns)) * 1000);
                                        long ts2 = float_ts1.longValue();
                                        Log.d("PROVA", "long timestamp start " + ts2);
                                        routeData.setStartDate(new Timestamp(ts2));
                                    }
                                    catch(Exception e2)
                                    {
                                        Log.e("PROVA", "errore 2 creazione timestamp");

                                    }
                                }
                                Log.d("PROVA", "createdDate: " + routeData.getStartDate());
                            } else if (name_attribute.equals("endDate")) {
                                Log.d("PROVA", "end date: " + data.getChildText("value", ns));
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                                try {
                                    Date date = simpleDateFormat.parse(data.getChildText("value", ns));
                                    Timestamp ts = new Timestamp(date.getTime());

                                    // For routes, endDate is stored as the editing date, not as an
                                    // end date.
                                    routeData.setEditingDate(ts);
                                } catch (Exception e) {
                                    try{
                                        Log.e("PROVA", "errore creazione timestamp");
                                        Float float_ts1 = (Float.parseFloat(data.getChildText("value", ns)) * 1000);
                                        long ts2 = float_ts1.longValue();
                                        Log.d("PROVA", "long timestamp end " + ts2);
                                        routeData.setEditingDate(new Timestamp(ts2));
                                    }
                                    catch(Exception e2)
                                    {
                                        Log.e("PROVA", "errore 2 creazione timestamp");

                                    }
                                }
                                Log.d("PROVA", "endDate: " + routeData.getEditingDate());
                            }
                        }

                        Element multi = itemElem.getChild("MultiGeometry",ns);
                        if(multi!=null) {
                            itemElem = multi;
                        }
                        Element lineString = itemElem.getChild("LineString", ns);
                        if (lineString != null) {
                            String[] coords = lineString.getChildText("coordinates", ns).split(" ");
                            if (coords.length == 1)
                                coords = lineString.getChildText("coordinates", ns).split("\n");
                            Log.d("PROVA", "coords " + coords.length);
                            // Unlike tracks, points here have no per-point try. One malformed
                            // tuple throws to the outer catch and discards the whole route.
                            for (int j = 0; j < coords.length; j++) {
                                if (coords[j].length() > 1) {

                                    Location location = new Location("");

                                        String lon = coords[j].split(",")[0];
                                        String lat = coords[j].split(",")[1];
                                        Double lon_db = Double.parseDouble(lon);
                                        Double lat_db = Double.parseDouble(lat);
                                        if(!myGeometryMath.areValidCoordinates(lat_db,lon_db))
                                            continue;

                                        location.setLatitude(Double.parseDouble(lat));
                                        location.setLongitude(Double.parseDouble(lon));
                                        int CL = -1;
                                        int CP = -1;

                                        if (coords[j].split(",").length > 2) {
                                            String alt = coords[j].split(",")[2];
                                            location.setAltitude(Double.parseDouble(alt));

                                            // un'altitudine negativa codifica tipo di connettore e tipo di punto
                                            float flAlt = Float.parseFloat(alt.replace(",","."));
                                            // Zero counts as encoded too, so a point at exactly 0
                                            // m altitude is read as CL 0 and CP 0, provided 0 is
                                            // inside both ordinal ranges.
                                            if(flAlt<=0)
                                            {
                                                float val = -flAlt;
                                                // A negative or zero altitude carries two small
                                                // codes as val = CL*8 + CP. For example, altitude
                                                // -19 gives val 19, CL_i = round(2.375) = 2 and CP_i
                                                // = round(19 - 16) = 3. Because CL_i is rounded to
                                                // nearest rather than floored, val 5 gives CL_i = 1
                                                // and CP_i = -3. That CP fails the range check below
                                                // and stays -1.
                                                int CL_i = Math.round(val/8);
                                                // Each code is kept only when it falls inside its
                                                // enum's ordinal range. Otherwise it stays -1, which
                                                // is what the RouteTrackPoint receives as "no
                                                // value".
                                                if(CL_i >= GCRouteStop.ConnectorEditType.ConnectorLineType_User.ordinal()
                                                        && CL_i<= GCRouteStop.ConnectorEditType.ConnectorLineType_NoPath.ordinal())
                                                {
                                                    CL = CL_i;
                                                }
                                                int CP_i = Math.round(val-(CL_i*8));
                                                if(CP_i >= GCRouteStop.PointEditType.PointEditType_User.ordinal()
                                                        && CP_i<= GCRouteStop.PointEditType.PointEditType_System.ordinal())
                                                {
                                                    CP = CP_i;
                                                }
                                            }
                                        }
                                        RouteTrackPoint rTP = new RouteTrackPoint(location);
                                        rTP.setNodeType(CP);
                                        rTP.setNodeConnType(CL);
                                        routeData.addImportedRoutePoint(rTP);

                                }
                            }

                        }

                        if(routeData.getImportedRoutePoints()!=null)
                        {
                            routes.add(routeData);
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("Error","kml route");
                    }

                }

            }//FINE tutti items
        }
        catch (IOException io) {
            Log.e("PROVA","IO exception "+io.getMessage());
            return null;
        } catch (JDOMException jdomex) {
            Log.e("PROVA","JDOM exception "+jdomex.getMessage());
            return null;
        }
        // Keys are "marker", "track" and "route". The lists may be empty when every placemark
        // failed or had an unknown type.
        Map<String,ArrayList> itemListMap = new HashMap<String,ArrayList>();
        itemListMap.put("marker",markers);
        itemListMap.put("track",tracks);
        itemListMap.put("route",routes);

        return itemListMap;
    }



}
