package com.ixvimex.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;
import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.GCRoute;
import com.ixvimex.MarkerManager;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import com.ixvimex.data.UserDatabaseHelper;
import com.ixvimex.support.Utility;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Builds KML 2.2 documents for a track, a route or a single marker and hands them to writeKMZ;
 * each public method returns the path of the written .kmz, or null on any failure.
 *
 * Builds KML placemarks for tracks, routes, route stops and markers, and copies the icon and photo
 * files they reference into the KMZ temp "files" folder.
 *
 * Reads markers, tracks and routes out of KML placemarks into the app's data objects.
 */
public class KmlManager {
	private static final String TAG = "KmlManager";

    /**
     * Used for database access through UserDatabaseHelper, for opening drawable resources by id
     * and for localized strings in the HTML descriptions. It is set once by the constructor, and
     * the export, copy and HTML helpers all read it, so it must not be null.
     */
    Context context;
    /**
     * Selects how the up and down distance totals are laid out. At 1, which nothing in this class
     * changes, export writes getDistanceTotalDown under distanceTotalUp and the reverse, and both
     * importers swap them back, so a file written and read here round-trips. Values above 1 would
     * write and read each total under its own name.
     */
    private int mKmlVersion = 1;
    
    public KmlManager(Context context){
    	this.context = context;
    }

    /**
     * Builds a one-track KMZ from a database id. The document holds a name, a description, a line
     * style keyed by the track's color id, start and end icon styles, the track line, the start
     * and end points, and one placemark per marker linked to the track. The result goes through
     * writeKMZ. Returns dirSHARING/<name>.kmz on success, and null when any step throws, including
     * a missing track.
     */
    public String createKMZforTrack(long trackId, boolean optionOutputLabelTypeInShare){
			try{
				Track track;
	     		UserDatabaseHelper.TrackCursor cursor = UserDatabaseHelper.get(context).queryTrack(trackId);
	     		cursor.moveToFirst();
	     		// Only the first row is read. When the cursor is empty, track stays null and the
	     		// track.getName() call below throws, which the outer catch turns into a null
	     		// return.
	     		if (!cursor.isAfterLast()) track = cursor.getTrack();
	     		else track = null;
	     		// The cursor is closed before the working folders are reset. cleanTempFolder
	     		// deletes every plain file in dirKMZTEMP, dirKMZTEMP/files and dirSHARING, so it
	     		// has to run before any placemark helper copies icons into dirKMZTEMP/files, or
	     		// those icons would be wiped.
	     		cursor.close();
	     		//clean folder
				cleanTempFolder();
	     		String kmzName = track.getName();
	     		
	     		// Spaces and '#' become '_' to form the archive name, e.g. "Walk #2" becomes
	     		// "Walk_#2" after the first replace and "Walk__2" after the second, giving
	     		// Walk__2.kmz. The document name element still uses the unmodified track name.
	     		String nomeKML = kmzName.replace(" ", "_").replace("#", "_");
	     		// Every element is created in this default namespace with an empty prefix. The
	     		// output therefore has one xmlns declaration on kml and unprefixed child tags. An
	     		// element made without it would be written with an xmlns="" reset under its
	     		// parent.
	     		Namespace mainNS = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");

	     		Element kml = new Element ("kml",mainNS);
	     		Document module = new Document(kml);
	     		Element docKml = new Element("Document", mainNS);
	     		Element description = new Element("description", mainNS);
				description.addContent(track.getDescription());
				Element name = new Element("name", mainNS);
				name.addContent(track.getName());
				//creo lo stile della traccia                               	
				Element style = new Element("Style", mainNS);
				// The id comes from convertTrackColorToStyle, and addTrackPlacemark puts the same
				// string after '#' in its styleUrl, so the line finds this style. On import,
				// convertTrackStyleToColor turns the id back into the color code.
				style.setAttribute("id", convertTrackColorToStyle(track.getColor()));
				Element lstyle = new Element("LineStyle", mainNS);
				Element color = new Element("color", mainNS);
				// i componenti di colore sono scritti in ordine BGR
				String tmpcolor = String.format("#%06X",track.getColorAndroid()&0xFFFFFF).replace("#", "");
				tmpcolor = tmpcolor.substring(4)+tmpcolor.substring(2, 4)+tmpcolor.substring(0, 2);
				color.addContent("ff" + tmpcolor);
				Log.d("PROVA", tmpcolor);
				Element width = new Element("width", mainNS);
				width.addContent("4.000000");
				lstyle.addContent(color);
				lstyle.addContent(width);
				style.addContent(lstyle);
				//creo lo stile dei punti di partenza e finish
				Element styleS = new Element("Style",mainNS);
				// The startID and endID styles are referenced by the styleUrl of addStartPlacemark
				// and addEndPlacemark. Their hrefs point at files/startf.png and files/end.png,
				// which those two helpers copy into dirKMZTEMP/files, so the relative paths
				// resolve inside the archive.
				styleS.setAttribute("id", "startID");
				Element iconStyleS = new Element("IconStyle", mainNS);
				Element scaleS = new Element("scale", mainNS);
				scaleS.addContent("1.000000");
				Element iconS = new Element("Icon", mainNS);
				Element hrefS = new Element("href", mainNS);
				hrefS.addContent("files/startf.png");
				iconS.addContent(hrefS);
				iconStyleS.addContent(scaleS);
				iconStyleS.addContent(iconS);
				styleS.addContent(iconStyleS);
				Element styleE = new Element("Style",mainNS);
				styleE.setAttribute("id", "endID");
				Element iconStyleE = new Element("IconStyle", mainNS);
				Element scaleE = new Element("scale", mainNS);
				scaleE.addContent("1.000000");
				Element iconE = new Element("Icon", mainNS);
				Element hrefE = new Element("href", mainNS);
				hrefE.addContent("files/end.png");
				iconE.addContent(hrefE);
				iconStyleE.addContent(scaleE);
				iconStyleE.addContent(iconE);
				styleE.addContent(iconStyleE);
				//aggiungo  stili al documento
				docKml.addContent(name);
				docKml.addContent(description);
				docKml.addContent(style);
				docKml.addContent(styleS);
				docKml.addContent(styleE);
				//aggiungo la traccia al documento
				docKml.addContent(addTrackPlacemark(track));
				//aggiungo i punti di partenza e di finish al documento
				docKml.addContent(addStartPlacemark(track));
				// The start and end placemarks read the first and last stored points of the track.
				// A track with no stored points makes those cursor reads throw, and this method
				// then returns null from its catch.
				docKml.addContent(addEndPlacemark(track));
				//aggiungo i markers se ha dei segnalibri
				Log.d("PROVA", "passo a markers");
				// getListOfItems holds the ids of markers attached to the track, and a null list
				// means none are attached. Each id is looked up with its own cursor, which is
				// closed right after the read.
				ArrayList<Long> markers = track.getListOfItems();
				if(markers!=null){
					for(int i=0;i<markers.size();i++){
						long markerId = markers.get(i);
						GCMarkerData markerTmp=null;
						UserDatabaseHelper.MarkerCursor cursor1 = UserDatabaseHelper.get(context).queryMarker(markerId);
						cursor1.moveToFirst();
						// A marker id with no matching row leaves markerTmp null, and that marker is
						// then skipped.
						if (!cursor1.isAfterLast()) markerTmp = cursor1.getMarker();
						else markerTmp = null;
						cursor1.close();
						// The caller's optionOutputLabelTypeInShare flag becomes
						// addMarkerPlacemark's sendimages argument. That argument decides whether
						// the marker photo is compressed into the archive and shown in the
						// description.
						if (markerTmp != null) docKml.addContent(addMarkerPlacemark(markerTmp,optionOutputLabelTypeInShare));
					}			
				}
				// The Document element is attached to the kml root only after all its children are
				// in place. writeKMZ serialises whatever the root holds at the moment it is
				// called.
				module.getRootElement().addContent(docKml);
					//Scrivo il kmz
				if(writeKMZ(module, nomeKML)){
					Log.d("PROVA", "creato kmz: "+nomeKML);
					return MobileAppConstants.dirSHARING +"/"+ nomeKML +".kmz";
				}
				else return null;
			}catch (Exception e) {
		     		 Log.e("PROVA", "errore in createKMZforTrack "+e.getMessage());
		     		 return null;
		     	}
     }

    /**
     * Builds a one-route KMZ from an in-memory GCRoute. The document holds a line style from the
     * route color, a single stopID icon style shared by all stop placemarks, the route line
     * placemark, and one point placemark per stop in getRouteStops order. Returns
     * dirSHARING/<name>.kmz, or null if any step throws.
     */
    public String createKMZforRoute(GCRoute route){
    	RouteData rd;
			try{ 
	    		rd = route.getRouteData();
	     		//clean folder
				cleanTempFolder();
				String kmzName = rd.getName();
	     		String nomeKML = kmzName.replace(" ", "_").replace("#", "_");
	     		// creo 
	     		Namespace mainNS = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
	     		Element kml = new Element ("kml",mainNS);
	     		Document module = new Document(kml);
	     		
	     		// creo il documento principale
	     		Element docKml = new Element("Document",mainNS);
	     		Element description = new Element("description",mainNS);
				description.addContent(rd.getDescription());
				Element name = new Element("name",mainNS);
				name.addContent(rd.getName());
				
				//creo lo stile della route                               	
				Element style = new Element("Style",mainNS);
				// Route color codes go through the route tables: convertRouteColorToStyle for the
				// id, and GCRouteStop.getColorAndroid for the line color. A route code is
				// therefore not read with the track numbering used by the track export.
				style.setAttribute("id", convertRouteColorToStyle(rd.getColor()));
				
				Element lstyle = new Element("LineStyle",mainNS);
				Element color = new Element("color",mainNS);
				// i componenti di colore sono scritti in ordine BGR
				String tmpcolor = String.format("#%06X",GCRouteStop.getColorAndroid(rd.getColor())&0xFFFFFF).replace("#", "");
				tmpcolor = tmpcolor.substring(4)+tmpcolor.substring(2, 4)+tmpcolor.substring(0, 2);
				color.addContent("ff" + tmpcolor);
				Log.d("PROVA", tmpcolor);
				Element width = new Element("width",mainNS);
				width.addContent("4.000000");
				lstyle.addContent(color);
				lstyle.addContent(width);
				style.addContent(lstyle);
				
				Element styleS = new Element("Style",mainNS);
				// All stop placemarks share this one icon style. getRouteIconNameForSharing picks
				// the file name from the route color. addRouteStopPlacemark copies that drawable
				// into files/ when it handles the stop whose index is 1.
				styleS.setAttribute("id", "stopID");
				Element iconStyleS = new Element("IconStyle", mainNS);
				Element scaleS = new Element("scale", mainNS);
				scaleS.addContent("1.000000");
				Element iconS = new Element("Icon", mainNS);
				Element hrefS = new Element("href", mainNS);
				String iconStopName = getRouteIconNameForSharing(rd.getColor());
				hrefS.addContent("files/"+iconStopName+".png");
				iconS.addContent(hrefS);
				iconStyleS.addContent(scaleS);
				iconStyleS.addContent(iconS);
				styleS.addContent(iconStyleS);
				
				//aggiungo  stili al documento
				docKml.addContent(name);
				docKml.addContent(description);
				docKml.addContent(style);
				docKml.addContent(styleS);
				
	    		//aggiungo la route al documento
				docKml.addContent(addRoutePlacemark(route));
					
				//aggiungo i punti di stop
				for (GCRouteStop stop : route.getRouteStops()) {
					// Stops are written in list order. Each point carries the stop's edit types
					// encoded as a negative altitude, the same encoding used for the vertices of
					// the route line.
					docKml.addContent(addRouteStopPlacemark(stop));
				}
				module.getRootElement().addContent(docKml);
					//Scrivo il kmz
				if(writeKMZ(module,nomeKML)){
					Log.d("PROVA", "creato kmz: "+nomeKML);
					return MobileAppConstants.dirSHARING +"/"+ nomeKML +".kmz";
				}
				else return null;
			}catch (Exception e) {
		     		 Log.e("PROVA", "errore in createKMZforTrack "+e.getMessage());
		     		 return null;
		     	}
     }

    /**
     * Maps a route color code to a drawable name, which is also the png name inside the archive,
     * e.g. 3 gives route_green and files/route_green.png. Any code not listed here, such as 4 or
     * 6, gets route_magenta.
     */
    private String getRouteIconNameForSharing(int color) {
    	switch (color) {
    	case 2:
    		return "route_yellow";
    	case 5:
    		return "route_cyan";
    	case 1:
    		return "route_red";
    	case 3:
    		return "route_green";
    	case 7:
    		return "route_white";
    	case 8:
    		return "route_black";
    	default:
    		return "route_magenta";
		}
	}
	/**
	 * Builds a one-marker KMZ whose Document holds the marker name, its description and a single
	 * placemark. No document-level style is added, because addMarkerPlacemark places its own Style
	 * inside the placemark. Returns the archive path in dirSHARING, or null on any exception.
	 */
	public String createKMZforMarker(GCMarkerData md, boolean optionOutputLabelTypeInShare){
			try{
	     		//clean folder
				cleanTempFolder();
				String kmzName = md.getName();
	     		String nomeKML = kmzName.replace(" ", "_").replace("#", "_");
	     		Namespace mainNS = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
	     		
	     		Element kml = new Element ("kml",mainNS);
	     		Document module = new Document(kml);
	     		
	     		Element docKml = new Element("Document",mainNS);
	     		Element name = new Element("name", mainNS);
				name.addContent(md.getName());
				Element description = new Element("description",mainNS);
				description.addContent(md.getDescription());
				docKml.addContent(name);
				docKml.addContent(description);
				//aggiungo il placemark del marker
				docKml.addContent(addMarkerPlacemark(md, optionOutputLabelTypeInShare));
				
				module.getRootElement().addContent(docKml);
				
				//Scrivo il kmz
				if(writeKMZ(module,nomeKML)){
					Log.d("PROVA", "creato kmz: "+nomeKML);
					return MobileAppConstants.dirSHARING+"/"+ nomeKML +".kmz";
				}
				else return null;
			}catch (Exception e) {
		     		 Log.e("PROVA", "errore in createKMZforMarker "+e.getMessage());
		     		 return null;
		     	}
     }
	    /**
	     * Builds the LineString placemark for a track. It holds a name, an HTML summary in CDATA,
	     * a styleUrl to the document style, ExtendedData with the statistics the importers read
	     * back by name, and every stored point of the track as lon,lat,alt. Returns null if
	     * anything throws, for example a null start or end date.
	     */
	    private Element addTrackPlacemark(Track track){
	     		try{
	     		// creo il Placemark 	
	     		Namespace mainNS = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
	     		Element placemark = new Element("Placemark", mainNS );
	     		// creo nome del placemark come il nome della track
	     		Element trackname = new Element("name",mainNS);
	     		trackname.addContent(track.getName());
	     		// creo la descrizione con i parametri della traccia
	     		Element description = new Element("description",mainNS);
	     		// CDATA keeps the HTML markup literal, so the file holds the tags themselves
	     		// instead of escaped entities such as &lt;table&gt;.
	     		description.addContent(new CDATA(createcDataHtml(track)));
	     		// creo un riferimento allo stile della track
	     		Element styleUrl = new Element("styleUrl",mainNS);
	     		styleUrl.addContent( "#" + convertTrackColorToStyle(track.getColor()) );
	     		// creo dei dati extra con i parametri della traccia
	     		Element extendedData = new Element("ExtendedData",mainNS);
	     		{
	     			// TOTAL DISTANCE
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "distanceTotal");
		     		Element value = new Element("value",mainNS);
		     		// Values are turned into text by concatenation with "", so they use Java's
		     		// default number-to-string form, which Float.parseFloat accepts when the
		     		// importers read them back.
		     		value.addContent("" + track.getTotalDistance());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// TIME MOVING
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "timeMoving");
		     		Element value = new Element("value",mainNS);
		     		// Moving time is held in milliseconds and written in seconds as a float, e.g.
		     		// 90500 ms becomes 90.5. The importers multiply by 1000 and cast to long,
		     		// which restores 90500.
		     		value.addContent("" + (track.getTimeMoving()/1000f));
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// MAX SPEED
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "maxSpeed");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getMaxSpeed());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// DATA start TRACK
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "createdDate");
		     		Element value = new Element("value",mainNS);
		     		// Dates go out as whole epoch seconds, e.g. a start at 1000500 ms becomes
		     		// 1000, so the fraction of a second is dropped. The importers first try a
		     		// yyyy-MM-dd HH:mm:ss.SSS text date and fall back to these seconds, multiplied
		     		// by 1000.
		     		value.addContent(String.valueOf(track.getStartDate().getTime()/1000));
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// DATA end TRACK
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "endDate");
		     		Element value = new Element("value",mainNS);
		     		value.addContent(String.valueOf(track.getEndDate().getTime()/1000));
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// DISTANCE UP

	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "distanceTotalUp");
		     		Element value = new Element("value",mainNS);
		     		if(mKmlVersion>1)value.addContent("" + track.getDistanceTotalUp());
		     		else value.addContent("" + track.getDistanceTotalDown());// nella versione 1 le salite sono scritte in "down"
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// DISTANCE DOWN
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "distanceTotalDown");
		     		Element value = new Element("value",mainNS);
		     		if(mKmlVersion>1)value.addContent("" + track.getDistanceTotalDown());
		     		else value.addContent("" + track.getDistanceTotalUp());// nella versione 1 le discese sono scritte in "up"
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// timeMovingDown
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "timeMovingDown");
		     		Element value = new Element("value",mainNS);
		     		// Written in seconds, the stored value divided by 1000. The importers multiply
		     		// the parsed value by 1000 to return to the stored unit.
		     		value.addContent("" + (track.getTimeMovingDown()/1000));
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// timeMovingUp
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "timeMovingUp");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + (track.getTimeMovingUp()/1000));
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// totalDown
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "downTotal");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getDownTotal());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// totalUp
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "upTotal");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getUpTotal());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// altitudeMax
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "altitudeMax");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getAltitudeMax());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// altitudeMin
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "altitudeMin");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getAltitudeMin());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// altitudeStart
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "altitudeStart");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getAltitudeStart());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// altitudeStop
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "altitudeStop");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getAltitudeStop());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// speed/Kmpace
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "averageKmPace");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getAverageKmPace());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// speed/Mipace
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "averageMiPace");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getAverageMiPace());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// lastSpeed/Kmpace
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "lastKmPace");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getLastKmPace());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// lastSpeed/Mipace
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "lastMiPace");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getLastMiPace());
		     		data.addContent(value);
		     		extendedData.addContent(data);		     			
	     		}{
	     			// maxKmpace
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "maxKmPace");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + track.getMaxKmPace());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}	     		
	     		// Tour data is written only when getIsTour is exactly 1: the JSON string and an
	     		// isTourFH flag of "1". On import, extractFromKml keeps the flag for one app type
	     		// only and resets it to 0 for every other app type.
	     		if(track.getIsTour() == 1){
	     			// dati del tour
	     			Element data = new Element("Data",mainNS);
	     			data.setAttribute("name", "jsonStringFH");
	     			Element value = new Element("value",mainNS);
	     			// Concatenating with "" writes a null JSON string as the text "null" instead
	     			// of throwing.
	     			value.addContent(""+track.getJsonstring());
	     			data.addContent(value);
	     			extendedData.addContent(data);
	     		
	     			data = new Element("Data",mainNS);
	     			data.setAttribute("name", "isTourFH");
	     			value = new Element("value",mainNS);
	     			value.addContent("1");
	     			data.addContent(value);
	     			extendedData.addContent(data);
	     		}
	     		{
	     			// Type of object
	     			Element data = new Element("Data",mainNS);
		     		// TRACK is the value both importers check first to take the full statistics
		     		// path. Without this value they would fall back to classifying the placemark
		     		// by its geometry.
		     		data.setAttribute("name", "typeOfObject");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("TRACK");
		     		data.addContent(value);
		     		extendedData.addContent(data);		     			
	     		}
	     		
		     		
	     			// GeometryLine
	     		Element lineString = new Element("LineString",mainNS);
	     		Element tessellate = new Element("tessellate",mainNS);
	     		tessellate.addContent("1");
	     		Element coordinates = new Element("coordinates",mainNS); 
	     		// The id is cast to int for the point query, so it must fit in an int for the
	     		// query to find this track's points.
	     		int trackid=(int) track.getId(); 
	     		String acoord="";
	     		UserDatabaseHelper.TrackPointCursor cursor = UserDatabaseHelper.get(context).queryLocationsForTrack(trackid);
	     		String tmpcoordinate="";
	     		
	     		int i=0;
	     		// Points are gathered in blocks. The counter runs from 0 to 100 before it is
	     		// reset, so a block closes after every 101 points. The blocks are joined again
	     		// after the loop, so the output is one space-separated list either way.
	     		int maxpoints = 100; // limit of the counter for every coordinates block
	     		ArrayList<String> listofpoints = new ArrayList<String>();
				if (cursor.moveToFirst()) {
			    	do {
	     				//coordinates
			    		tmpcoordinate += cursor.getString(cursor.getColumnIndex(("longitude")));
		    			tmpcoordinate += ",";
		    			tmpcoordinate += cursor.getString(cursor.getColumnIndex(("latitude")));
		    			tmpcoordinate += ",";
		    			tmpcoordinate += cursor.getString(cursor.getColumnIndex(("altitude")));
		    			tmpcoordinate += " ";
		    			if(i==maxpoints){
	    					//aggiungo a lista blocchi di coordinate
	    					listofpoints.add(tmpcoordinate);
	    					tmpcoordinate="";
	    					i=0;
	    				}
	    				else i++;
	     			} while (cursor.moveToNext());
					// Adds the last, partly filled block. With no stored points moveToFirst is
					// false, this branch is skipped, and the coordinates element stays empty.
					listofpoints.add(tmpcoordinate);
					for(String block:listofpoints){
						acoord = acoord+block;
					}
					listofpoints.clear();
				}
				cursor.close();
	     		coordinates.addContent(acoord);
	     		// costruisco l'albero xml
	     		lineString.addContent(tessellate);
	     		lineString.addContent(coordinates);
	     		placemark.addContent(trackname);
	     		placemark.addContent(description);
	     		placemark.addContent(styleUrl);
	     		placemark.addContent(extendedData);
	     		placemark.addContent(lineString);
	     		return placemark;
	    		}catch (Exception e) {
	     		 Log.e("PROVA", "errore in addTrackPlacemark "+e.getMessage());
	     		 return null;
	     		}
	     }

	/**
	 * Builds the start point placemark. It carries "Inizio " plus the start date as its name, the
	 * same HTML summary as the track line, styleUrl #startID, typeOfObject FAKE and the first
	 * stored point. FAKE matches no import branch, so this point is dropped when the file is read
	 * back. The method also copies the startf drawable to the path the startID style points to.
	 */
	private Element addStartPlacemark(Track tr) {
		UserDatabaseHelper.TrackPointCursor c;
		int trackid = (int) tr.getId();
		c = UserDatabaseHelper.get(context).queryLocationsForTrack(trackid);

		Namespace namespace = Namespace.getNamespace("",
				"http://www.opengis.net/kml/2.2");

		Element placemark = new Element("Placemark", namespace);
		Element name = new Element("name", namespace);
		// Concatenation uses the Timestamp's own text form. A null start date gives "Inizio null"
		// rather than an exception.
		String st = "" + tr.getStartDate();
		String st2 = "Inizio " + st;
		name.addContent(new CDATA(st2));

		Element extendeddata = new Element("ExtendedData", namespace);
		Element styleurl = new Element("styleUrl", namespace);
		styleurl.addContent("#startID");
		Element data = new Element("Data", namespace);
		data.setAttribute("name", "typeOfObject");
		Element value = new Element("value", namespace);
		value.addContent("FAKE");

		data.addContent(value);
		extendeddata.addContent(data);

		Element point = new Element("Point", namespace);
		Element coordinates = new Element("coordinates", namespace);
		
		// mettiamo la descrizione
		Element description = new Element("description", namespace);
		String cdata = createcDataHtml(tr);
		description.addContent(new CDATA(cdata));
		
		
		// With no stored points the cursor has no first row, and the reads below throw out of this
		// method to the caller's catch.
		c.moveToFirst();
		
		String s = "";
		s +=  c.getString(c.getColumnIndex("longitude"));
		s +=  "," +c.getString(c.getColumnIndex("latitude"));
		s +=  "," +c.getString(c.getColumnIndex("altitude"));	

		coordinates.addContent(s);
		point.addContent(coordinates);

		placemark.addContent(name);
		placemark.addContent(description);
		placemark.addContent(styleurl);
		placemark.addContent(extendeddata);
		placemark.addContent(point);

		try {
			// getIdentifier looks the drawable up by name at run time, and its raw bytes are
			// copied unchanged into the png. An IOException here is only logged, and the placemark
			// is still returned.
			int iddrawable = this.context.getResources().getIdentifier("startf",
					"drawable", this.context.getPackageName());
			InputStream in = this.context.getResources().openRawResource(
					iddrawable);
			File f = new File(MobileAppConstants.dirKMZTEMP + "/files/"
					+ "startf.png");
			OutputStream out = new FileOutputStream(f);
			copyFiles(in, out);
			in.close();
			out.close();

		} catch (IOException e) {
			Log.e("PROVA", "Failed to copy startf.png");
		}
		c.close();

		return placemark;
	}

	/**
	 * Mirrors addStartPlacemark. It uses "Fine " plus the end date as the name, #endID as the
	 * style, the last stored point, and end.png copied into the temp files folder. It is also
	 * typed FAKE, so the importers drop it.
	 */
	private Element addEndPlacemark(Track tr) {
		UserDatabaseHelper.TrackPointCursor c;
		int trackid = (int) tr.getId();
		c = UserDatabaseHelper.get(context).queryLocationsForTrack(trackid);

		Namespace namespace = Namespace.getNamespace("",
				"http://www.opengis.net/kml/2.2");

		Element placemark = new Element("Placemark", namespace);
		Element name = new Element("name", namespace);
		String st = "" + tr.getEndDate();
		String st2 = "Fine " + st;
		name.addContent(new CDATA(st2));
		

		// mettiamo la descrizione
		Element description = new Element("description", namespace);
		String cdata = createcDataHtml(tr);
		description.addContent(new CDATA(cdata));

		Element extendeddata = new Element("ExtendedData", namespace);
		Element styleurl = new Element("styleUrl", namespace);
		styleurl.addContent("#endID");
		
		
		Element data = new Element("Data", namespace);
		data.setAttribute("name", "typeOfObject");
		Element value = new Element("value", namespace);
		value.addContent("FAKE");
		

		data.addContent(value);
		extendeddata.addContent(data);

		Element point = new Element("Point", namespace);
		Element coordinates = new Element("coordinates", namespace);

		// The end point is the cursor's last row, the counterpart of the first row read in
		// addStartPlacemark.
		c.moveToLast();


		String s = "";
		s +=  c.getString(c.getColumnIndex("longitude"));
		s +=  "," +c.getString(c.getColumnIndex("latitude"));
		s +=  "," +c.getString(c.getColumnIndex("altitude"));	
        
		coordinates.addContent(s);
		point.addContent(coordinates);

		placemark.addContent(name);
		placemark.addContent(description);
		placemark.addContent(styleurl);
		placemark.addContent(extendeddata);
		placemark.addContent(point);

		try {
			File f = new File(MobileAppConstants.dirKMZTEMP + "/files/"
					+ "end.png");

			int iddrawable = this.context.getResources().getIdentifier("end",
					"drawable", this.context.getPackageName());
			InputStream in = this.context.getResources().openRawResource(
					iddrawable);
			OutputStream out = new FileOutputStream(f);

			copyFiles(in, out);
			in.close();
			out.close();

		} catch (IOException e) {
			Log.e("PROVA", "Failed to copy end.png");
		}
		c.close();

		return placemark;
	}

	/**
	 * Builds the route line placemark. It holds the name, a two-line Snippet with the description,
	 * HTML statistics, a styleUrl to the route style, and ExtendedData with the ROUTE type and the
	 * created and editing dates as epoch seconds. It also adds one coordinate tuple per stop.
	 * Returns null if anything throws.
	 */
	private Element addRoutePlacemark(GCRoute rt) {
        
		try
		{
			RouteData rd = rt.getRouteData();
	
			Namespace namespace = Namespace.getNamespace("",
					"http://www.opengis.net/kml/2.2");
	
			Element placemark = new Element("Placemark", namespace);
			Element name = new Element("name", namespace);
			name.addContent(rd.getName());
	
			// Both importers read a placemark's description from Snippet, not from description.
			// This element is what carries the route description back in.
			Element snippet = new Element("Snippet", namespace);
			snippet.setAttribute("maxLines", "2");
			snippet.addContent(rd.getDescription());
	
			Element description = new Element("description", namespace);
			String cdata = createRoutecDataHtml(rd);
			description.addContent(new CDATA(cdata));
	
			Element styleurl = new Element("styleUrl", namespace);
			styleurl.addContent("#" + convertRouteColorToStyle(rd.getColor()));
	
			// costruisco le proprietà estese per le info rimosse con la
			// descrizione
			Element extendeddata = new Element("ExtendedData", namespace);
	
			Element data = new Element("Data", namespace);
			data.setAttribute("name", "typeOfObject");
			Element value = new Element("value", namespace);
			value.addContent("ROUTE");
	
			data.addContent(value);
			extendeddata.addContent(data);
	
			data = new Element("Data", namespace);
			data.setAttribute("name", "createdDate");
			value = new Element("value", namespace);
			long lsdate = rd.getStartDate().getTime() / 1000; // a patto di non avere unita
			// inferiori al secondo
			String std = String.valueOf(lsdate);
			value.addContent(std);
			data.addContent(value);
			extendeddata.addContent(data);
	
			data = new Element("Data", namespace);
			data.setAttribute("name", "endDate");
	
			value = new Element("value", namespace);
			// The editing date is written under endDate, and the importers put endDate back
			// through setEditingDate, so the pair round-trips as whole seconds.
			lsdate = rd.getEditingDate().getTime() / 1000;
			std = String.valueOf(lsdate);
			value.addContent(std);
			data.addContent(value);
			extendeddata.addContent(data);
	
			Element linestring = new Element("LineString", namespace);
			Element tessellate = new Element("tessellate", namespace);
			tessellate.addContent("1");
	
			Element coordinates = new Element("coordinates", namespace);
	
			String stg = "";
	
			// The line has one vertex per stop, taken from each stop's marker position, so the
			// exported route is a polyline through its stops.
			Iterator<GCRouteStop> iter = rt.getRouteStops().iterator();
			GCRouteStop routestop;
			
			
			while (iter.hasNext()) {
				
				routestop = iter.next();
				// Written in Locale.US, so a decimal separator never reads as a KML tuple
				// separator: "12.345678,45.678901".
				stg +=String.format(Locale.US, "%2.6f", routestop.getMarkerData()
						.getLongitude())
						+ ","
						+ String.format(Locale.US, "%2.6f", routestop.getMarkerData()
								.getLatitude());
				
				// i tipi di modifica vengono codificati come quota negativa
				float ff = (routestop.getPointEditType().ordinal() + 8.0f
						* routestop.getConnEditType().ordinal());
				
				// The altitude is minus (point edit type ordinal + 8 × connector edit type
				// ordinal). For example, point ordinal 1 and connector ordinal 2 give ff = 17 and
				// the text "-17.000000". The importer divides by 8 and rounds to get the connector
				// type, and takes the rest as the point type.
				stg += "," +String.format(Locale.US, "%2.6f", -ff) + " ";
						

			}
	
			coordinates.addContent(stg);
			linestring.addContent(tessellate);
			linestring.addContent(coordinates);
	
			placemark.addContent(name);
			placemark.addContent(snippet);
			placemark.addContent(description);
			placemark.addContent(styleurl);
			placemark.addContent(extendeddata);
			placemark.addContent(linestring);
	
			return placemark;
		}
		catch (Exception e)
		{
			
			Log.e("PROVA","errore in addRoutePlacemark " + e.getMessage());
		}
		
		return null;

	}

	/**
	 * Builds a point placemark for one stop, named with getIndexinRoute and styled with #stopID.
	 * The stop with index 1 gets no description. It is also the only stop that copies the route
	 * icon into dirKMZTEMP/files.
	 */
	private Element addRouteStopPlacemark(GCRouteStop routestop) {

		Namespace namespace = Namespace.getNamespace("",
				"http://www.opengis.net/kml/2.2");

		Element placemark = new Element("Placemark", namespace);
		Element name = new Element("name", namespace);

		name.addContent(String.format("%d", routestop.getIndexinRoute()));

		Element description = null;
		if (routestop.getIndexinRoute() != 1) {
			// la descrizione solo per gli stop successivi al primo
			description = new Element("description", namespace);
			String cdata = createRouteStopcDataHtml(routestop);
			description.addContent(new CDATA(cdata));
		}
		
		Element extendeddata = new Element("ExtendedData", namespace);

		Element styleurl = new Element("styleUrl", namespace);
		styleurl.addContent("#stopID");

		
		
		
		
		Element data = new Element("Data", namespace);
		data.setAttribute("name", "typeOfObject");
		Element value = new Element("value", namespace);
		// Stops are typed FAKE, so the importers skip them. The route comes back from the ROUTE
		// line instead, whose vertices carry the same positions and edit types.
		value.addContent("FAKE");

		data.addContent(value);
		extendeddata.addContent(data);
		

		Element point = new Element("Point", namespace);
		Element coordinates = new Element("coordinates", namespace);
		
		String stg = String.format(Locale.US, "%2.6f",
				routestop.getMarkerData().getLongitude())
				+ ","
				+ String.format(Locale.US, "%2.6f",
						routestop.getMarkerData().getLatitude());
		// Same negative-altitude encoding as each vertex of the route line, e.g. point ordinal 1
		// and connector ordinal 2 give "-17.000000".
		stg += ","
				+ String.format(Locale.US,
						"%2.6f",
						-(routestop.getPointEditType().ordinal() + 8.0f
								* routestop.getConnEditType().ordinal()));

		coordinates.addContent(stg);

		point.addContent(coordinates);

		placemark.addContent(name);
		
		if (routestop.getIndexinRoute() != 1) {
			placemark.addContent(description);
		}
		
		
		placemark.addContent(styleurl);
		placemark.addContent(extendeddata);
		placemark.addContent(point);

		if (routestop.getIndexinRoute() == 1) {
			try {
				// The icon name comes from the color of the stop's route, the same code
				// createKMZforRoute and createKMLforRoute use to build the stopID href. The copied
				// file therefore matches that href.
				String iconName = getRouteIconNameForSharing(routestop.getRoute()
						.getRouteData().getColor());
				int iddrawable = this.context.getResources().getIdentifier(
						iconName, "drawable", this.context.getPackageName());
				InputStream in = this.context.getResources().openRawResource(
						iddrawable);
				File f = new File(MobileAppConstants.dirKMZTEMP + "/files/"
						+ iconName + ".png");
				OutputStream out = new FileOutputStream(f);

				copyFiles(in, out);
				in.close();
				out.close();

			} catch (IOException e) {
				Log.e("PROVA", "Failed to copy routestop png");
			}
		}
		return placemark;
	}

	

	/**
	 * Builds a marker point placemark. It has an inline Style whose icon is files/<marker
	 * name>.png, an HTML description, a fixed Snippet, ExtendedData with the MARKER type, an
	 * optional imageName and createdDate, and lon,lat,alt coordinates. As side effects it writes
	 * the icon png into dirKMZTEMP/files, and, when sendimages is set and the photo exists, a
	 * compressed JPEG copy of the photo.
	 */
	private Element addMarkerPlacemark(GCMarkerData gcmark, boolean sendimages) {

		Namespace namespace = Namespace.getNamespace("",
				"http://www.opengis.net/kml/2.2");

		Element placemark = new Element("Placemark", namespace);
		Element name = new Element("name", namespace);

		name.addContent(gcmark.getName());

		Element description = new Element("description", namespace);

		// costruisco la descrizione come collezione di informazioni
		// coinsiderabili come meta data del marker
		String descst = "";

		// The single & evaluates both sides, and both are plain reads, so the result equals &&.
		// The photo row is added only when the marker has an image name and sendimages is true.
		if (gcmark.getImageName() != null & sendimages) {
			descst = "<table style=\"width: 480px; margin: 6px 0\" border=\"0\"><tr>"
					+ "<td><img src=\"files/"
					+ gcmark.getImageName()
					+ "\" style=\"width: 480px\"/></td></tr>";

		} else {
			descst = "<table style=\"width: 480px; margin: 6px 0\" border=\"0\">";

		}

		String st = "<tr><td ALIGN=center><b><table style=\"width: 280; margin: 6px 0\" "
				+ "border=\"0\">"
				+ "<tr> <td ALIGN=center>Your Marker</td>"
				+ "</tr>"
				+
				"<tr> <td style=\"font-weight: bold; width: 40px;\">Lat-Long:</td><td ALIGN=right>";
		descst += st;
		// The description shows latitude then longitude separated by a space, the reverse of the
		// lon,lat order used in coordinates.
		descst += gcmark.getLatitude() + " " + gcmark.getLongitude();
		descst += "</td></tr>"
				+

				"<tr> <td style=\"font-weight: bold; width: 40px;\">Lat-Long:</td><td ALIGN=right>";
		descst += gcmark.getLatitude() + " " + gcmark.getLongitude();
		descst += "</td></tr>"
				+

				"<tr><td COLSPAN=\"2\"><hr></td></tr><tr><td style=\"font-weight: bold; width: 40px;\">Altitudine:</td><td ALIGN=right>";
		descst += gcmark.getAltitude();
		descst += "</td></tr></table></b></td></tr>";

		descst += "</table>";

		description.addContent(new CDATA(descst));
		
		Element snippet = new Element("Snippet", namespace);
		snippet.setAttribute("maxLines", "2");
		// The importers take Snippet as the description, so a marker read back gets "Your Marker"
		// rather than its original description text.
		snippet.addContent("Your Marker"); 

		Element styleurl = new Element("styleUrl", namespace);
		styleurl.addContent("#" 
				+ convertMarkerColorToStyle(gcmark.getColor()));

		Element style = new Element("Style", namespace); 
		// The style id comes from convertMarkerColorToStyle, e.g. color 2 gives "yelID", and the
		// styleUrl above names the same id with '#'. On import "#yelID" maps back to 2. Codes 4
		// and 12 both give "cyaID", which reads back as 12.
		style.setAttribute("id",
				 convertMarkerColorToStyle(gcmark.getColor()));
		
		Element iconstyle = new Element("IconStyle", namespace);
		Element scale = new Element("scale", namespace);
		scale.addContent("1.000000");

		Element icon = new Element("Icon", namespace);
		Element href = new Element("href", namespace);

		// The icon path uses the raw marker name, without the '_' replacement applied to archive
		// names. The icon file written further down uses the same name, so the href and the entry
		// match.
		href.addContent("files/" + gcmark.getName() + ".png");
		icon.addContent(href);

		iconstyle.addContent(scale);
		iconstyle.addContent(icon);

		style.addContent(iconstyle);

		Element extendeddata = new Element(
				"ExtendedData", namespace);

		Element data = new Element("Data", namespace);
		data.setAttribute("name", "typeOfObject");
		Element value = new Element("value", namespace);
		value.addContent("MARKER");

		data.addContent(value);
		extendeddata.addContent(data);

		if (gcmark.getImageName() != null & sendimages) {
			data = new Element("Data", namespace);
			data.setAttribute("name", "imageName");
			value = new Element("value", namespace);
			// The value carries the files/ prefix. The importers keep only the last path part
			// through File.getName, e.g. "files/p1.jpg" gives "p1.jpg".
			value.addContent("files/" + gcmark.getImageName());

			data.addContent(value);
			extendeddata.addContent(data);
		}

		data = new Element("Data", namespace);
		data.setAttribute("name", "createdDate");
		value = new Element("value", namespace);
		long lsdate = gcmark.getStartDate().getTime() / 1000; // a patto di non avere unita'
											// inferiori al secondo
		String std = String.valueOf(lsdate);
		value.addContent(std);
		data.addContent(value);
		extendeddata.addContent(data);

		Element linestring = new Element("Point", namespace);
		Element coordinates = new Element("coordinates", namespace);

		// Coordinates use Java's default number text, which always uses '.' as the decimal point
		// regardless of the device locale, e.g. "9.19,45.46,120.0".
		String stg = "" + gcmark.getLongitude();
		stg = stg + "," + gcmark.getLatitude();
		stg = stg + "," + gcmark.getAltitude();

		coordinates.addContent(stg);
		linestring.addContent(coordinates);

		placemark.addContent(name);
		placemark.addContent(snippet);
		placemark.addContent(description);
		placemark.addContent(styleurl);
		placemark.addContent(style);
		placemark.addContent(extendeddata);
		placemark.addContent(linestring);

		// Photos are read from dirMarkersImages. A thumbnail named T_<image> in the same folder
		// decides whether the rendered marker icon is written below.
		String path = MobileAppConstants.dirMarkersImages + "/";
		String filename = gcmark.getImageName();

		if ((filename != null) & sendimages) {
			// creo un file compresso
			Log.d("PROVA", "cerco file " + filename);
			File fget = new File(path + filename);
			if (fget.exists()) {

				try {
					// The photo is decoded and re-encoded as JPEG at quality 30 under its original
					// name. Re-encoding through Bitmap writes no EXIF data, so the orientation tag
					// is read from the source first and written back into the copy with
					// saveAttributes.
					Bitmap bitmap = BitmapFactory.decodeFile(path + filename);
					File f = new File(MobileAppConstants.dirKMZTEMP
							+ "/files/" + filename);
					ExifInterface e = new ExifInterface(path + filename); 
                    // Orientation defaults to 1, the EXIF value for an image needing no rotation,
                    // when the tag is absent.
                    int val = e.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					FileOutputStream out = new FileOutputStream(f);

					bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
					out.close();
				
					ExifInterface e2 = new ExifInterface(MobileAppConstants.dirKMZTEMP + "/files/" + filename);
					e2.setAttribute(ExifInterface.TAG_ORIENTATION,Integer.toString(val));
					e2.saveAttributes();
				} catch (IOException e) {
					Log.e("PROVA", "Failed building compressed photo", e);
				}

				// thumbnails
				File f2 = new File(path + "T_" + filename);
				if (f2.exists()) {
					try {

						String filename1 = gcmark.getName() + ".png";
						File f = new File(MobileAppConstants.dirKMZTEMP
								+ "/files/" + filename1);

						// The cast needs a LayerDrawable from GCMarker.getMarkerIcon. It is drawn
						// onto a bitmap of its intrinsic size and saved as PNG at quality 100
						// under <marker name>.png, the path the inline Style href uses.
						LayerDrawable bitmap = (LayerDrawable) GCMarker
								.getMarkerIcon(gcmark);

						Bitmap bmpicon = Bitmap.createBitmap(
								bitmap.getIntrinsicWidth(),
								bitmap.getIntrinsicHeight(),
								Bitmap.Config.ARGB_8888);
						bmpicon.setHasAlpha(true);
						// Fills the bitmap with fully transparent pixels, so areas the drawable
						// does not paint stay see-through in the PNG.
						bmpicon.eraseColor(Color.argb(0, 255, 255, 255));
						Canvas canvas = new Canvas(bmpicon);
						bitmap.setBounds(0, 0, canvas.getWidth(),
								canvas.getHeight());
						bitmap.draw(canvas);

						OutputStream out = new FileOutputStream(f);

						bmpicon.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();

					} catch (IOException e) {
						Log.e("PROVA", "Failed to get asset file list.", e);
					}

				}

			}

		} else {

			// Without a shared photo, the icon is the color's stock drawable. It is copied only
			// when no file of that name is already in the temp folder, so markers with the same
			// name share one icon file.
			String filename1 = gcmark.getName() + ".png";
			File f = new File(MobileAppConstants.dirKMZTEMP + "/files/"
					+ filename1);
			if (!f.exists()) {

				try {

					int iddrawable = GCMarker.getIconResourceFromColor(gcmark
							.getColor());
					InputStream in = this.context.getResources()
							.openRawResource(iddrawable);
					OutputStream out = new FileOutputStream(f);

					copyFiles(in, out);
					in.close();
					out.close();

				} catch (IOException e) {
					Log.e("PROVA", "Failed to get asset file list.", e);
				}
			}

		}
		return placemark;
	}

	/**
	 * Builds the HTML table shown in the track line and the start and end placemarks. It shows the
	 * total distance in km, the elapsed time from start date to end date, the moving time, the
	 * average speed and the maximum speed. Each time is split into hours, minutes modulo 60 and
	 * seconds modulo 60 with no zero padding, e.g. 3723000 ms gives "1:2:3".
	 */
	private String createcDataHtml(Track track)
	{
		// Total distance in metres is divided by 1000 to be shown as km, e.g. 25000 becomes "25.00
		// km".
		float distanceKM = (float) track.getTotalDistance()/1000.0F;
		// times are shown as hours:minutes:seconds
		String html = "<table style=\"width: 120; margin: 6px 0\" border=\"0\">"
            		+"<tr><td style=\"font-weight: bold; width: 60px;\">Distanza totale:</td><td ALIGN=right>"
            		+ String.format("%.2f", distanceKM)+" km"
            		+"</td></tr>"
            		+"<tr><td COLSPAN=\"2\"><hr></td></tr>"
            		+"<tr><td style=\"font-weight: bold; width: 60px;\">Tempo totale:</td><td ALIGN=right>"
            		+ String.format("%d:%d:%d",
							TimeUnit.MILLISECONDS.toHours(track.getEndDate().getTime()-track.getStartDate().getTime()),
							TimeUnit.MILLISECONDS.toMinutes(track.getEndDate().getTime()-track.getStartDate().getTime()) % 60,
							TimeUnit.MILLISECONDS.toSeconds(track.getEndDate().getTime()-track.getStartDate().getTime()) % 60)
            		+ "</td></tr>"
					+"<tr><td style=\"font-weight: bold; width: 60px;\">Tempo totale in movimento:</td><td ALIGN=right>"
            		+ String.format("%d:%d:%d",
					TimeUnit.MILLISECONDS.toHours((long) track.getTimeMoving()),
					TimeUnit.MILLISECONDS.toMinutes((long) track.getTimeMoving()) % 60,
					TimeUnit.MILLISECONDS.toSeconds((long) track.getTimeMoving()) % 60)
					+ "</td></tr>"
            		+"<tr><td COLSPAN=\"2\"><hr></td></tr>"
            		+"<tr>" +
            		"<tr><td style=\"font-weight: bold; width: 60px;\">Velocità media:</td><td ALIGN=right>"
            		+ String.format("%.2f", (float)(track.getTotalDistance()/(track.getEndDate().getTime()-track.getStartDate().getTime()) * 1000 * 3.6))+" km/h"
            		+"</td></tr>" +
					"<tr><td style=\"font-weight: bold; width: 60px;\">Velocità massima:</td><td ALIGN=right>"
					+ String.format("%.2f", track.getMaxSpeed())+" km/h"
					+"</td></tr>"
                    +"</table>";
		// Average speed is distance divided by elapsed milliseconds, times 1000 for m/s and 3.6
		// for km/h, e.g. 25000 over 3600000 ms gives 25.00 km/h. "%.2f" without a locale uses the
		// device locale, so the decimal separator can be a comma.
		return html;
	}


	/**
	 * Builds the route summary table from localized labels: total distance, total time, average
	 * speed and average fuel, each formatted by the Utility helpers from the RouteData values.
	 */
	private String createRoutecDataHtml(RouteData route)
	{
		String distanceTotalLabel = context.getString(R.string.distancetotal_track_details);
		String timeTotLabel = context.getString(R.string.tempo_totale);
		String averageSpeedLabel = context.getString(R.string.averagespeed_route);
		String averageFuelLabel = context.getString(R.string.averagefuel_route);

		String html = "\n" +
				" \t <table style=\"width: 120; margin: 6px 0\" border=\"0\">\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td COLSPAN=\"2\"><hr></td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+distanceTotalLabel+"</td>\n" +
				"\t<td ALIGN=right>";
		long distanceKM=route.getDistanceTotal()/100;
		html += Utility.distanceString(route.getDistanceTotal(),true)+" ";
		html+="</td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+timeTotLabel+":</td>\n" +
				"\t<td ALIGN=right>";
		html+= Utility.elapsedTimeString(route.getTimeTotal());
		html += "</td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td COLSPAN=\"2\"><hr></td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+averageSpeedLabel+":</td>\n" +
				"\t<td ALIGN=right>";
		html += Utility.speedString(route.getAverageSpeed());
		html += " </td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+averageFuelLabel+":</td>\n" +
				"\t<td ALIGN=right>";
		html += Utility.fuelRateString(route.getAverageFuel());
		html += " </td>\n" +
				"\t\t</tr>\n" +
				"\t</table>";
		return html;
	}

	/**
	 * Builds the per-stop table: distance and bearing from the previous stop, a travel time of
	 * distance over the route's average speed, and fuel as that time divided by 3600 times the
	 * route's average fuel. An average speed of 0 makes the float division infinite, and the long
	 * cast clamps it to Long.MAX_VALUE.
	 */
	private String createRouteStopcDataHtml(GCRouteStop routestop)
	{
		String distanceStringLabel = context.getString(R.string.partial_distance);
		String directionStringLabel= context.getString(R.string.direction);
		String timeStringLabel = context.getString(R.string.partial_time);
		String fuelStringLabel = context.getString(R.string.partial_fuel);
		String html = "<table style=\"width: 120; margin: 6px 0\" border=\"0\">" +
				"<tr>\n" +
				"\t\t\t<td COLSPAN=\"2\"><hr></td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+distanceStringLabel+":</td>\n" +
				"\t<td ALIGN=right>";
		float distance = (float) routestop.getDistanceFromPrevious();
		html+=Utility.distanceString(distance,true);
		html+=" </td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+directionStringLabel+":</td>\n" +
				"\t<td ALIGN=right>";
		html+= Utility.directionString((float)routestop.getBearingFromPrevious(),true);
		html += "</td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td COLSPAN=\"2\"><hr></td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+timeStringLabel+":</td>\n" +
				"\t<td ALIGN=right>";
		// travel time is truncated to whole units before use
		float travelTime = (long) (distance/routestop.getRoute().getRouteData().getAverageSpeed());
		html +=Utility.elapsedTimeString((long)travelTime);
		html += " </td>\n" +
				"\t\t</tr>\n" +
				"\t\t<tr>\n" +
				"\t\t\t<td style=\"font-weight: bold; width: 60px;\">"+fuelStringLabel+":</td>\n" +
				"\t<td ALIGN=right>";
		// Worked numbers: a distance of 1000 at an average speed of 10 gives a travel time of 100.
		// With an average fuel of 6, the fuel is 100 / 3600 × 6 ≈ 0.1667 before
		// Utility.fuelTotString formats it.
		float litri = (travelTime/3600)*(routestop.getRoute().getRouteData().getAverageFuel());
		html += Utility.fuelTotString(litri);
		html += " </td>\n" +
				"\t\t</tr>\n" +
				"\t</table>";
		return html;
	}



	/**
	 * Returns false when building, writing or zipping doc.kml throws. Failures inside copyFile are
	 * logged there and still end in true.
	 */
	private boolean writeKMZ(Document doc, String fileName)
	{
		try {
			// Pretty format indents each element on its own line. The KML file is always named
			// doc.kml in dirKMZTEMP, the exact name zipFolderKmz reads back when it adds the
			// document entry.
			XMLOutputter xmlOutput = new XMLOutputter();

			// display nice nice
			xmlOutput.setFormat(Format.getPrettyFormat());
			String fileTemp = MobileAppConstants.dirKMZTEMP+"/";
			Log.d("PROVA",fileTemp);
			File myFile = new File(fileTemp, "doc.kml");
			FileWriter kmlWriter = new FileWriter(myFile);
			xmlOutput.output(doc, kmlWriter);
			kmlWriter.close();
			Log.d("PROVA","ho finito KML "+fileName);
			Log.d("PROVA","creo kmz");
			// The order matters. The writer is closed first so doc.kml is complete before zipping.
			// The archive is written into dirKMZTEMP, outside its files subfolder, so it is not
			// among the entries it zips. copyFile then takes it to dirSHARING.
			zipFolderKmz(fileTemp, fileName);
			Log.d("PROVA","creato kmz");
			copyFile(fileTemp, MobileAppConstants.dirSHARING, fileName+".kmz");
			return true;
		} catch (Exception e) {
			Log.e("PROVA","errore in build kml "+e.getMessage());
			return false;
		}
	}

	/**
	 * Writes srcFolder + fileName + ".kmz". Files from srcFolder/files/ go in under "files/", and
	 * doc.kml goes in at the archive root. Any error is logged and rethrown unchecked.
	 */
	private static void zipFolderKmz(String srcFolder, String fileName) {
		try {

			//create ZipOutputStream to write to the zip file
			String path = srcFolder+fileName+".kmz";
			Log.d("PROVA","Creo zip file: "+path);
			int size;
			byte[] buffer = new byte[1024];

			FileOutputStream fos = new FileOutputStream(path);
			ZipOutputStream zos = new ZipOutputStream(fos);

			File srcFile = new File(srcFolder+"/files/");

			// listFiles returns null when the files folder is missing or unreadable. The archive
			// then holds doc.kml only.
			File[] files = srcFile.listFiles();
			if (files == null) {
				Log.d("PROVA", "no file folder");
			}
			else {
				for (int i = 0; i < files.length; i++)
				{
					Log.d("PROVA", "Adding file: " + files[i].getName());
					FileInputStream in = new FileInputStream(files[i]);
					// Each file is streamed in 1024-byte chunks into its own "files/<name>" entry.
					// closeEntry finishes that entry before the next putNextEntry.
					zos.putNextEntry(new ZipEntry("files/" + files[i].getName()));
					while ((size = in.read(buffer)) > 0) {
						zos.write(buffer, 0, size);
					}
					zos.closeEntry();
					in.close();
				}
			}
			Log.d("PROVA", "Adding file kml");
			File doc = new File(srcFolder + "/doc.kml");
			FileInputStream in = new FileInputStream(doc);
			// doc.kml sits at the archive root next to the files/ folder, so relative hrefs in it
			// such as files/startf.png resolve to the entries added above.
			zos.putNextEntry(new ZipEntry(doc.getName()));
			while ((size = in.read(buffer)) > 0) {
				zos.write(buffer, 0, size);
			}

			zos.closeEntry();
			in.close();

			//remember close it
			zos.close();


		} catch (Exception e) {
			Log.e("PROVA", "Error creating zip file" + e);
			// Wrapping the error in a RuntimeException lets writeKMZ's catch of Exception see the
			// failure and return false.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies srcSubFolder/fileName to destSubFolder/fileName, replacing any existing file. Errors
	 * are logged, and both streams are closed in finally, so a failure never reaches the caller.
	 */
	private static void copyFile(String srcSubFolder,String destSubFolder, String fileName) {

			InputStream in  = null;
			OutputStream out = null;

			try {

				//input file
				in = new BufferedInputStream(new FileInputStream(srcSubFolder + "/" + fileName));

				//output file
				out = new FileOutputStream(new File(destSubFolder, fileName));

				copyFiles(in, out);

			} catch (IOException e) {
				Log.e("PROVA","Failed to copy file ", e);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {}
				}

				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
			}
	    }


	/**
	 * Copies in to out until read returns -1, 1024 bytes at a time. It neither flushes nor closes
	 * the streams, so each caller closes both.
	 */
	private static void copyFiles(InputStream in, OutputStream out) throws IOException {

	        byte[] buffer = new byte[1024];
	        int read;
	        while ((read = in.read(buffer)) != -1) {
	          out.write(buffer, 0, read);
	        }
	    }


	/**
	 * Unzips the archive into dirSHARING/extractFolder, parses it with extractFromKml, then
	 * empties the folder again. It returns only whether parsing produced a map, and the parsed
	 * objects are not kept.
	 */
	public boolean extractDataFromKmz(String path, String fileName)
	{
		Map<String, ArrayList> mappa;

		// The path ends in '/', because extractFromKml builds the KML file path by plain
		// concatenation of this directory and the file name.
		String output = MobileAppConstants.dirSHARING+"/"+"extractFolder"+"/";
		//delete folder
		cleanExportFolder();
		//unzip file nella folder
		unzipKmz(path, fileName, output);
		//extract data from kml nella cartella
		mappa  = extractFromKml(output);
		//delete folder
		cleanExportFolder();
		Log.d("PROVA", "Pulizia file temporanei");
		if (mappa == null)
		{
			Log.e("PROVA", "Errore in estrazione kml");
			return false;
		}
		else
		{
			// extractFromKml puts all three keys into every map it returns, so these get calls
			// always find a list.
			Log.d("PROVA", "Estratti dati kml "+mappa.get("track").size()+" tracks and "+mappa.get("marker").size() +" markers");
			return true;
		}
	}


	/**
	 * Imports a plain KML file. It copies path to extractFolder/fileName and parses that folder.
	 * Unlike extractDataFromKmz, the folder is left filled afterwards and is emptied only by the
	 * next call that runs cleanExportFolder. Returns the map from extractFromKml, or null.
	 */
	public Map<String, ArrayList> importDataFromKml(String path, String fileName)
	{
		Map<String, ArrayList> mappa;

		String output = MobileAppConstants.dirSHARING+"/"+"extractFolder"+"/";
		//delete folder
		cleanExportFolder();
		//copy file nella folder
		copyKml(path, fileName, output);
		//extract data from kml nella cartella
		mappa = extractFromKml(output);

		Log.d("PROVA","Pulizia file temporanei");
		if (mappa == null)
		{
			Log.e("PROVA","Errore in estrazione kml");
		}
		else
		{
			int tracks = 0;
			int markers = 0;
			if (mappa.containsKey("track"))
				tracks = mappa.get("track").size();
			if (mappa.containsKey("marker"))
				markers = mappa.get("marker").size();
			int routes = 0;
			if (mappa.containsKey("route"))
				routes = mappa.get("route").size();
			Log.d("PROVA","Estratti dati kml "+tracks+" tracks and "+markers+" markers "+routes+" routes");

		}
		return  mappa;
	}

	/**
	 * Same flow as importDataFromKml, but the archive is unzipped, so photos stored under files/
	 * land in extractFolder/files. The folder is not emptied afterwards. Only the track and marker
	 * counts are logged.
	 */
	public Map<String, ArrayList> importDataFromKmz(String path, String fileName)
	{
		Map<String, ArrayList> mappa;

		String output = MobileAppConstants.dirSHARING+"/"+"extractFolder"+"/";
		//delete folder
		cleanExportFolder();
		//unzip file nella folder
		unzipKmz(path, fileName, output);
		//extract data from kml nella cartella
		mappa  = extractFromKml(output);
		Log.d("PROVA", "Pulizia file temporanei");
		if (mappa == null)
		{
			Log.e("PROVA", "Errore in estrazione kml");
		}
		else
		{
			int tracks = 0;
			int markers = 0;
			if (mappa.containsKey("track"))
				tracks = mappa.get("track").size();
			if (mappa.containsKey("marker"))
				markers = mappa.get("marker").size();
			Log.d("PROVA", "Estratti dati kml "+tracks+" tracks and "+markers +" markers");
		}
		return mappa;
	}


	/**
	 * Copies the source file into outputPath under fileName. An IOException is only logged.
	 * fileName must contain ".kml" for extractFromKml to pick up the copy; otherwise it returns
	 * null.
	 */
	private void copyKml(String path,String fileName,  String outputPath)
	{

		Log.d("PROVA","path: "+path);
		Log.d("PROVA","OUTPUT: "+outputPath);
		Log.d("PROVA", "filename "+fileName);
		try {

			//input file
			File file = new File(path);
			InputStream in = new BufferedInputStream(new FileInputStream(file)); //source

			//output file
			File newFile = new File(outputPath, fileName);
			OutputStream out = new FileOutputStream(newFile);//destination

			copyFiles(in, out);
			in.close();
			out.close();

		} catch (IOException e) {
			Log.e("PROVA","Failed to copy file ", e);
		}
	}

	/**
	 * Copies the archive into outputPath under fileName, then reads that copy as a zip and writes
	 * each entry beneath outputPath, creating parent folders. An entry whose canonical path does
	 * not start with outputPath is skipped. I/O errors are logged, and whatever was extracted so
	 * far stays.
	 */
	private void unzipKmz(String path, String fileName, String outputPath)
	{

		Log.d("PROVA", "path: "+path);
		Log.d("PROVA", "OUTPUT: "+outputPath);
		Log.d("PROVA", "filename "+fileName);
		int size;
		byte[] buffer = new byte[1024];
		try {

			File file = new File(path);
			InputStream in = new BufferedInputStream(new FileInputStream(file)); //source

			File newFile = new File(outputPath, fileName);
			OutputStream out = new FileOutputStream(newFile);//destination

			copyFiles(in, out);
			in.close();
			out.close();

		} catch (IOException e) {
			Log.e("PROVA", "Failed to copy file ", e);
		}

		//take kml file from kmz file
		try {
			//get the zip file content
			ZipInputStream zis;
			// The copied archive stays in outputPath next to the extracted entries. extractFromKml
			// picks only names containing ".kml", so a plain .kmz name is ignored there.
			zis = new ZipInputStream(new FileInputStream(outputPath + "/" + fileName));
			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String name = ze.getName();
				File unzipFile = new File(outputPath + File.separator + name);
				// getCanonicalPath resolves ".." parts, e.g. an entry "../x.kml" resolves to the
				// parent of extractFolder and fails the prefix test. outputPath itself must be in
				// canonical form for regular entries to pass.
				String canonicalPath = unzipFile.getCanonicalPath();
				if (canonicalPath.startsWith(outputPath)) {
					//create all non exists folders
					//else you will hit FileNotFoundException for compressed folder
					new File(unzipFile.getParent()).mkdirs();

					FileOutputStream fout = new FileOutputStream(unzipFile);

					// zis.read returns only the bytes of the current entry and reports its end, so
					// each output file receives exactly one entry.
					while ((size = zis.read(buffer)) > 0) {
						fout.write(buffer, 0, size);
					}

					fout.close();
				} else {
					// entry would be written outside the output folder: skip it
					Log.d("KmlManager", "Security exception path ttraversal control");
				}
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();

		} catch (IOException ex) {
			Log.e("PROVA","exception "+ex.getMessage());
			ex.printStackTrace();
		}
	}

    /**
     * Parses placemarks from a KML file stored in the selected directory.
     *
     * @param dirPath directory containing the KML file
     * @return parsed markers, tracks and routes or null when no KML file or placemark is found
     * or the file cannot be parsed
     */
    private  Map<String,ArrayList> extractFromKml(String dirPath ) {

        // Raw lists: tracks holds Track, markers holds GCMarkerData and routes holds RouteData.
        // They are returned under the keys "track", "marker" and "route".
        ArrayList tracks = new ArrayList();
        ArrayList markers = new ArrayList();
        ArrayList routes = new ArrayList();
        File file_kml;
        String KML_FILE_NAME="";

        File folder = new File(dirPath);
        // The folder must exist, because listFiles gives null otherwise. The callers create it
        // through cleanExportFolder before calling this method.
        File[] listOfFiles = folder.listFiles();

        for (int i = 0; i < listOfFiles.length; i++)
        {
            if (listOfFiles[i].isFile())
            {
                String filename=listOfFiles[i].getName();
                // Any file whose name contains ".kml" qualifies, and the last one in listing order
                // wins. listFiles order is not defined, so the folder is expected to hold a single
                // such file.
                if(filename.contains(".kml"))
                {
                    KML_FILE_NAME=listOfFiles[i].getName();
                }
            }
        }

        if(KML_FILE_NAME.equals(""))
        {
            Log.d("PROVA","non trovato file kml");
            return null;
        }


        SAXBuilder parser = new SAXBuilder();
        // le entità esterne non vengono risolte
        parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        file_kml = new File(dirPath+KML_FILE_NAME);
        Log.d("PROVA","file kml: "+file_kml.getName());

        try
        {
            Document doc = parser.build(file_kml);
            Element rootNode = doc.getRootElement();
            List<Element> items = null;
            List<Element> folders=null;
            // The namespace is taken from the root, so KML in any default namespace is read, as
            // long as its child elements share the root's namespace.
            Namespace ns = rootNode.getNamespace();
            Element rootElement = rootNode;
            Element documentElement = rootElement.getChild("Document", ns);
            boolean hasFolder=false;

            if(documentElement!=null)
            {
                // With a Document element, its Folder children are read; otherwise the Folders
                // directly under kml are read. Only that one level is searched, so nested Folders
                // are not descended into.
                folders = documentElement.getChildren("Folder",ns);
            }
            else
            {
                folders = rootElement.getChildren("Folder",ns);
            }

            if(!folders.isEmpty())
            {

                // Setting hasFolder turns off the typeOfObject lookup below. Every placemark found
                // inside Folders is therefore classed by geometry alone, as GTRACK or GMARKER, and
                // a ROUTE inside a Folder comes back as a track.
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
                // Without Folders, placemarks are read directly under Document, or directly under
                // kml when there is no Document.
                items = (documentElement!=null ? documentElement : rootElement).getChildren("Placemark",ns);
            }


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
                    // getChildren() with no argument returns all children in any namespace,
                    // including elements without a name attribute. The lookup below therefore
                    // checks for null before comparing.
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

                        if(name_attribute!=null && name_attribute.equals("typeOfObject"))
                        {
                            // When several Data elements are named typeOfObject, the last one read
                            // sets the type. Files from this class use TRACK, MARKER, ROUTE or
                            // FAKE. FAKE matches no branch below, so start, end and stop points
                            // are dropped on import.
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
                    // Geometry is checked in this order: a direct LineString makes GTRACK, else a
                    // Point makes GMARKER, else a MultiGeometry makes GTRACK. A placemark with
                    // none of these keeps an empty type and is skipped.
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

                        // JDOM's getChildren returns a list, never null, so this check holds for
                        // every MultiGeometry, whatever it contains.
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
                        // A track takes its name from name, its description from Snippet or a
                        // localized default, and its color from styleUrl through the track table.
                        // setCalculateImportedData(true) stays on unless a distanceTotal value is
                        // found.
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
                        if (type.equals("TRACK")) {
                            // Only a TRACK placemark reads ExtendedData by name, while a GTRACK
                            // keeps default statistics. extendeditemElemChildren is non-null here,
                            // because a TRACK type can only have been read from it.
                            for (int j = 0; j < extendeditemElemChildren.size(); j++) {
                                Element data = extendeditemElemChildren.get(j);
                                String name_attribute = data.getAttributeValue("name");

                                // A child without a name attribute makes this equals call throw.
                                // The catch at the end of the branch then drops the whole track.
                                if (name_attribute.equals("createdDate")) {
                                    Log.d("PROVA", "created date: " + data.getChildText("value", ns));
                                    // The text date is tried first. This class writes epoch
                                    // seconds, so for its own files that parse fails and the
                                    // fallback is used, e.g. "1000" becomes 1000000 ms.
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
                                            // milliseconds.
                                            Double float_ts1 = Double.parseDouble(data.getChildText("value", ns)) * 1000;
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
                                            Double float_ts = Double.parseDouble(data.getChildText("value", ns)) * 1000;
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
                                    track.setCalculateImportedData(false);
                                    // distanceTotal is the only Data name that clears the
                                    // calculate flag set above, marking the statistics as supplied
                                    // by the file.
                                    track.setTotalDistance(Float.parseFloat(data.getChildText("value", ns)));

                                } else if (name_attribute.equals("distanceTotalUp")) {
                                    Log.d("PROVA", "distance total up: " + data.getChildText("value", ns));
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
                                    // Seconds go back to milliseconds, e.g. "90.5" gives 90500.
                                    track.setTimeMoving((long) (Float.parseFloat(data.getChildText("value", ns)) * 1000));

                                } else if (name_attribute.equals("timeMovingUp")) {
                                    Log.d("PROVA", "time moving up: " + data.getChildText("value", ns));
                                    track.setTimeMovingUp((long) (Float.parseFloat(data.getChildText("value", ns)) * 1000));

                                } else if (name_attribute.equals("timeMovingDown")) {
                                    Log.d("PROVA", "time moving down: " + data.getChildText("value", ns));
                                    track.setTimeMovingDown((long) (Float.parseFloat(data.getChildText("value", ns)) * 1000));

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

                        // getChild returns the first match, so from a MultiGeometry only its first
                        // LineString is read, and later lines of the same placemark are ignored.
                        Element multi = itemElem.getChild("MultiGeometry",ns);
                        if(multi!=null)
                            itemElem=multi;
                        Element lineString = itemElem.getChild("LineString", ns);

                        if(lineString !=null) {
                            // Tuples are split on spaces, and on newlines if that yields one
                            // piece, e.g. "9.1,45.4,120\n9.2,45.5,121" gives two tuples. Pieces of
                            // one character or less are skipped, and a failing tuple is logged and
                            // skipped alone.
                            String[] coords = lineString.getChildText("coordinates", ns).split(" ");
                            if (coords.length == 1)
                                coords = lineString.getChildText("coordinates", ns).split("\n");
                            Log.d("PROVA", "coords " + coords.length);
                            for (int j = 0; j < coords.length; j++) {
                                try {
                                    coords[j] = cleanCoords(coords[j]);
                                    if (coords[j].length() > 1) {
                                        Location location = new Location("");

                                        String lon = coords[j].split(",")[0];
                                        String lat = coords[j].split(",")[1];

                                        Double lon_db = Double.parseDouble(lon);
                                        Double lat_db = Double.parseDouble(lat);
                                        // Points failing areValidCoordinates are skipped. The
                                        // check takes latitude first, while each tuple lists
                                        // longitude first.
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

                        // The track is added even when no point survived, in which case it has an
                        // empty point list.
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
                        // A marker takes its name from name, its description from Snippet or a
                        // localized default, and its color from styleUrl through the marker table.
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
                            // For a MARKER the ExtendedData is read again from the placemark.
                            // createdDate is parsed only as epoch seconds here, with no text-date
                            // attempt.
                            extendeditemElemChildren = itemElem.getChild("ExtendedData", ns).getChildren();

                            for (int j = 0; j < extendeditemElemChildren.size(); j++) {
                                Element data = extendeditemElemChildren.get(j);
                                String name_attribute = data.getAttributeValue("name");

                                if (name_attribute.equals("imageName")) {
                                    Log.d("PROVA", "image marker: " + data.getChildText("value", ns));
                                    String file_path = data.getChildText("value", ns);
                                    File imported_image = new File(file_path);
                                    String name = imported_image.getName();
                                    gcMarkerData.setImageName(name);

                                } else if (name_attribute.equals("createdDate")) {
                                    Log.d("PROVA", "start date: " + data.getChildText("value", ns));
                                    try {
                                        Double float_ts1 = (Double.parseDouble(data.getChildText("value", ns)) * 1000);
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

                        // Coordinates are split on commas, e.g. "9.19,45.46,120.0" gives lon 9.19,
                        // lat 45.46 and altitude 120.0. Without a Point the getChild call throws,
                        // and the marker is dropped by the catch.
                        String coord_marker = itemElem.getChild("Point", ns).getChildText("coordinates",ns);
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
                        // continue moves on to the next placemark, so a marker outside the valid
                        // range is not added.
                        if(!myGeometryMath.areValidCoordinates(lat,lon))
                            continue;

                        gcMarkerData.setLatitude(Double.parseDouble(latitude));
                        gcMarkerData.setLongitude(Double.parseDouble(longitude_marker));
                        if (coord_marker.split(",").length > 2) {
                            gcMarkerData.setAltitude(Double.parseDouble(altitude_marker));
                        }
                        // Each imported marker is flagged as a destination with the value 1.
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
                        // Routes are recognised only through a ROUTE value in ExtendedData, so
                        // extendeditemElemChildren is non-null in this branch. Name, Snippet and
                        // styleUrl are read as for tracks, with the route color table.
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
                                        Double float_ts1 = (Double.parseDouble(data.getChildText("value", ns)) * 1000);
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

                                    routeData.setEditingDate(ts);
                                } catch (Exception e) {
                                    try{
                                        Log.e("PROVA", "errore creazione timestamp");
                                        Double float_ts1 = (Double.parseDouble(data.getChildText("value", ns)) * 1000);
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
                            for (int j = 0; j < coords.length; j++) {
                                // Route tuples are not passed through cleanCoords, and a tuple
                                // that fails to parse throws out of the loop and drops the whole
                                // route.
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
                                            // Decoding example: the altitude "-17.000000" gives
                                            // val 17, CL_i = round(17 / 8) = 2 and CP_i = round(17
                                            // - 16) = 1. Each is kept only if it lies within its
                                            // enum's ordinal range, and otherwise stays -1.
                                            // Positive altitudes leave both at -1. The negative
                                            // number itself is also kept as the location's
                                            // altitude.
                                            if(flAlt<=0)
                                            {
                                                float val = -flAlt;
                                                int CL_i = Math.round(val/8);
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

                        // A route is kept only when getImportedRoutePoints is non-null.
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
            // Only IOException and JDOMException abort the whole read with null. Failures inside a
            // single placemark are caught within the loop and drop only that placemark.
            Log.e("PROVA","IO exception "+io.getMessage());
            return null;
        } catch (JDOMException jdomex) {
            Log.e("PROVA","JDOM exception "+jdomex.getMessage());
            return null;
        }
        // The returned map always has all three keys, possibly with empty lists.
        Map<String,ArrayList> itemListMap = new HashMap<String,ArrayList>();
        itemListMap.put("marker",markers);
        itemListMap.put("track",tracks);
        itemListMap.put("route",routes);

        return itemListMap;
    }

    /**
     * Removes literal backslash sequences: the two-character texts \n, \t and \r, then any
     * remaining backslash. Real newline, tab and carriage-return characters are left in place, and
     * Double.parseDouble ignores such whitespace at the ends of a number.
     */
    private String cleanCoords(String coordinates) {
        coordinates = coordinates.replace("\\n", "");
        coordinates = coordinates.replace("\\t", "");
        coordinates = coordinates.replace("\\r", "");
        coordinates = coordinates.replace("\\","");
        return coordinates;
    }

    /**
     * Creates dirSHARING, dirKMZTEMP and dirKMZTEMP/files when missing, then deletes the plain
     * files in all three while keeping subfolders. Deleting the files in dirSHARING also removes
     * any archive from an earlier export, so only the newest one remains there.
     */
    private void cleanTempFolder(){
        File imageStorageDir = new File(MobileAppConstants.dirSHARING);
        if (!imageStorageDir.exists()) {
            if (!imageStorageDir.mkdirs()) {
                Log.i("KML Manager", "Unable to create sharing directory");
            }
        }
        File tempStorageDir = new File(MobileAppConstants.dirKMZTEMP);
        if (!tempStorageDir.exists()) {
            if (!tempStorageDir.mkdirs()) {
                Log.i("KML Manager", "Unable to create kmz temp directory");
            }
        }
        File filesStorageDir = new File(MobileAppConstants.dirKMZTEMP + "/files");
        if (!filesStorageDir.exists()) {
            if (!filesStorageDir.mkdirs()) {
                Log.i("KML Manager", "Unable to create kmz files directory");
            }
        }
        try {
            String[] filesKmz = tempStorageDir.list();
            for (int i = 0; i < filesKmz.length; i++) {
                File myFileKmz = new File(tempStorageDir, filesKmz[i]);
                Log.d("PROVA", myFileKmz.toString());
                if (myFileKmz.isFile()) {
                    Log.d("PROVA", "deleting " + myFileKmz.toString());
                    myFileKmz.delete();
                }
            }
            String[] filesFiles = filesStorageDir.list();
            for (int i = 0; i < filesFiles.length; i++) {
                File myFileFile = new File(filesStorageDir, filesFiles[i]);
                if (myFileFile.isFile()) {
                    Log.d("PROVA", "deleting into files " + myFileFile.toString());
                    myFileFile.delete();
                }
            }
            String[] filesShared = imageStorageDir.list();
            for (int i = 0; i < filesShared.length; i++) {
                File myFileShared = new File(imageStorageDir, filesShared[i]);
                if (myFileShared.isFile()) {
                    Log.d("PROVA", "deleting into files " + myFileShared.toString());
                    myFileShared.delete();
                }
            }
        } catch (Exception myEx) {
            Log.e("PROVA", "Error deleting files " + myEx.getMessage());
        }
    }

    /**
     * Empties extractFolder and its files subfolder, creating extractFolder when missing. delete
     * on a non-empty directory returns false, so the files subfolder survives the first loop, and
     * the second loop removes its contents.
     */
    private void cleanExportFolder(){
        try {
            // delete extract folder content
            File imageStorageDir = new File(MobileAppConstants.dirSHARING + "/extractFolder/");
            if (!imageStorageDir.exists()) {
                if (!imageStorageDir.mkdirs()) {
                    Log.i("KML Manager", "Unable to create sharing directory");
                }
            }
            String[] filesKmz = imageStorageDir.list();
            for (int i = 0; i < filesKmz.length; i++) {
                File myFileKmz = new File(imageStorageDir, filesKmz[i]);
                Log.d("PROVA", "deleting " + myFileKmz.toString());
                myFileKmz.delete();
            }
            // delete extract files folder content
            File tempStorageDir = new File(MobileAppConstants.dirSHARING + "/extractFolder/files/");
            if (tempStorageDir.exists()) {
                String[] filesShared = tempStorageDir.list();
                for (int i = 0; i < filesShared.length; i++) {
                    File myFileShared = new File(tempStorageDir, filesShared[i]);
                    Log.d("PROVA", "deleting " + myFileShared.toString());
                    myFileShared.delete();
                }
            }
        } catch (Exception myEx) {
            Log.e("PROVA", "Error deleting files " + myEx.getMessage());
        }
    }

    /**
     * Maps a '#'-prefixed style id back to a marker color code, and unknown ids give 6. "#redSID"
     * and "#greSID" give 9 and 10, except for one app type, where both become 6. "#cyaID" gives
     * 12.
     */
    private int convertMarkerStyleToColor(String value){
        int code;

        switch(value){
            case "#yelID":
                code = 2;
                break;
            case "#redID":
                code = 1;
                break;
            case "#greID":
                code = 3;
                break;
            case "#bluID":
                code = 5;
                break;
            case "#magID":
                code = 6;
                break;
            case "#whiID":
                code = 7;
                break;
            case "#blaID":
                code = 8;
                break;
            case "#redSID":
                if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    code = 6;
                } else {
                    code = 9;
                }
                break;
            case "#greSID":
                if(MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap")) {
                    code = 6;
                } else {
                    code = 10;
                }
                break;
            case "#bllID":
                code = 11;
                break;
            case "#cyaID":
                code = 12;
                break;
            case "#broID":
                code = 13;
                break;
            case "#burID":
                code = 14;
                break;
            case "#grfID":
                code = 15;
                break;
            case "#ochID":
                code = 16;
                break;
            case "#oraID":
                code = 17;
                break;
            case "#purID":
                code = 18;
                break;
            case "#verID":
                code = 19;
                break;
            default:
                code = 6;
                break;
        }

        return code;
    }

    /**
     * Track ids use their own numbering, with blue 4, magenta 5, white 6 and black 7, and codes 8
     * to 10 unused. "#redSID" and "#greSID" have no case and fall to the default 4.
     */
    private int convertTrackStyleToColor(String value){
        int code;

        switch(value){
            case "#yelID":
                code = 2;
                break;
            case "#redID":
                code = 1;
                break;
            case "#greID":
                code = 3;
                break;
            case "#bluID":
                code = 4;
                break;
            case "#magID":
                code = 5;
                break;
            case "#whiID":
                code = 6;
                break;
            case "#blaID":
                code = 7;
                break;
            case "#bllID":
                code = 11;
                break;
            case "#cyaID":
                code = 12;
                break;
            case "#broID":
                code = 13;
                break;
            case "#burID":
                code = 14;
                break;
            case "#grfID":
                code = 15;
                break;
            case "#ochID":
                code = 16;
                break;
            case "#oraID":
                code = 17;
                break;
            case "#purID":
                code = 18;
                break;
            case "#verID":
                code = 19;
                break;
            default:
                code = 4;
                break;
        }

        return code;
    }

    /**
     * Maps a marker color code to a style id without '#'. Codes 4 and 12 both give "cyaID", and
     * codes outside 1 to 19 give "magID". For the other listed codes, convertMarkerStyleToColor
     * maps the id back to the same number, except 9 and 10 under the one app type noted there.
     */
    private String convertMarkerColorToStyle(int value){

        String style;

        switch(value){
            case 1:
                style = "redID";
                break;
            case 2:
                style = "yelID";
                break;
            case 3:
                style = "greID";
                break;
            case 4:
                style = "cyaID";
                break;
            case 5:
                style = "bluID";
                break;
            case 6:
                style = "magID";
                break;
            case 7:
                style = "whiID";
                break;
            case 8:
                style = "blaID";
                break;
            case 9:
                style = "redSID";
                break;
            case 10:
                style = "greSID";
                break;
            case 11:
                style = "bllID";
                break;
            case 12:
                style = "cyaID";
                break;
            case 13:
                style = "broID";
                break;
            case 14:
                style = "burID";
                break;
            case 15:
                style = "grfID";
                break;
            case 16:
                style = "ochID";
                break;
            case 17:
                style = "oraID";
                break;
            case 18:
                style = "purID";
                break;
            case 19:
                style = "verID";
                break;
            default:
                style = "magID";
                break;
        }

        return style;
    }

    /**
     * Maps a track color code to a style id. Codes 8, 9, 10 and any unlisted code give "bluID",
     * which convertTrackStyleToColor reads back as 4. Codes 1 to 7 and 11 to 19 round-trip
     * unchanged.
     */
    private String convertTrackColorToStyle(int value){

        String style;

        switch(value){
            case 1:
                style = "redID";
                break;
            case 2:
                style = "yelID";
                break;
            case 3:
                style = "greID";
                break;
            case 4:
                style = "bluID";
                break;
            case 5:
                style = "magID";
                break;
            case 6:
                style = "whiID";
                break;
            case 7:
                style = "blaID";
                break;
            case 11:
                style = "bllID";
                break;
            case 12:
                style = "cyaID";
                break;
            case 13:
                style = "broID";
                break;
            case 14:
                style = "burID";
                break;
            case 15:
                style = "grfID";
                break;
            case 16:
                style = "ochID";
                break;
            case 17:
                style = "oraID";
                break;
            case 18:
                style = "purID";
                break;
            case 19:
                style = "verID";
                break;
            default:
                style = "bluID";
                break;
        }

        return style;
    }

    /**
     * Route numbering has no case for 4, 9 or 10, and these fall to "redID".
     */
    private String convertRouteColorToStyle(int value){
        // Codes 1 to 3, 5 to 8 and 11 to 19 round-trip through convertRouteStyleToColor. Codes 4,
        // 9, 10 and unknown codes come back as 1, the code of "redID".
        String style;

        switch(value){
            case 1:
                style = "redID";
                break;
            case 2:
                style = "yelID";
                break;
            case 3:
                style = "greID";
                break;
            case 5:
                style = "bluID";
                break;
            case 6:
                style = "magID";
                break;
            case 7:
                style = "whiID";
                break;
            case 8:
                style = "blaID";
                break;
            case 11:
                style = "bllID";
                break;
            case 12:
                style = "cyaID";
                break;
            case 13:
                style = "broID";
                break;
            case 14:
                style = "burID";
                break;
            case 15:
                style = "grfID";
                break;
            case 16:
                style = "ochID";
                break;
            case 17:
                style = "oraID";
                break;
            case 18:
                style = "purID";
                break;
            case 19:
                style = "verID";
                break;
            default:
                style = "redID";
                break;
        }

        return style;
    }

    /**
     * "#bluID" and unknown ids map to 5.
     */
    private static int convertRouteStyleToColor(String value){
        int code;

        switch(value){
            case "#yelID":
                code = 2;
                break;
            case "#redID":
                code = 1;
                break;
            case "#greID":
                code = 3;
                break;
            case "#bluID":
                code = 5;
                break;
            case "#magID":
                code = 6;
                break;
            case "#whiID":
                code = 7;
                break;
            case "#blaID":
                code = 8;
                break;
            case "#bllID":
                code = 11;
                break;
            case "#cyaID":
                code = 12;
                break;
            case "#broID":
                code = 13;
                break;
            case "#burID":
                code = 14;
                break;
            case "#grfID":
                code = 15;
                break;
            case "#ochID":
                code = 16;
                break;
            case "#oraID":
                code = 17;
                break;
            case "#purID":
                code = 18;
                break;
            case "#verID":
                code = 19;
                break;
            default:
                code = 5;
                break;
        }

        return code;
    }

	/**
	 * A second KML reader over a given folder, using the same placemark typing as extractFromKml
	 * with different rules. It reads only the first Folder, reads typeOfObject even inside it,
	 * gives tracks a fixed name and description, applies no coordinate range check, and stores
	 * route vertices without edit types. Returns a map with all three keys, or null when no .kml
	 * file is found or parsing fails.
	 */
	public Map<String, ArrayList> extractFH(String filepath) {
		
		ArrayList<Track> alTrack = new  ArrayList<Track>();
		ArrayList<GCMarkerData> alMarker = new  ArrayList<GCMarkerData>();
		ArrayList<RouteData> alRoute = new  ArrayList<RouteData>();
		
		String kmlPath = "";
		File dirPath = new File(filepath);
		// children is null when filepath is not a readable directory. filepath must end with a
		// separator, since the KML path is built by concatenation below.
		File[] children = dirPath.listFiles();
		File fileKml = null;
		for (int i = 0; i < children.length; i++) {
			// the last .kml file in the directory is used
			File child = children[i];
			if(child.isFile() && (child.getName().contains(".kml")))
				fileKml = child;
		}
		
		if (fileKml != null) {
			kmlPath = fileKml.getName();
		}
		if (!kmlPath.equals("")) {
			try {
				SAXBuilder builder = new SAXBuilder();
				builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				File xmlFile = new File(filepath + kmlPath);
				Log.d("PROVA","file kml: " + xmlFile.getName());
				Document document = builder.build(xmlFile);
				Element rootNode = document.getRootElement();
				Namespace namespace = rootNode.getNamespace();

				Element child = rootNode.getChild("Document", namespace);
				Element folder = null;
				List<Element> list = null;

				if (child != null) {
					// getChild returns only the first Folder, so placemarks in later Folders are
					// not read.
					folder = child.getChild("Folder", namespace);
				}
				else {
					folder = rootNode.getChild("Folder", namespace);
				}

				if (folder != null) {
					list = folder.getChildren("Placemark", namespace);
				}
				else {
					list = (child != null ? child : rootNode).getChildren("Placemark", namespace);
				}
				if (list == null) {
					Log.d("PROVA","no placemarks found");
					return null;
				}
				Log.d("PROVA","numero placemarks trovati: " + list.size());
				for (int i = 0; i < list.size(); i++) {
					String typeOfObject = "";
					Element node = list.get(i);
					Log.d("PROVA", "analizzo placemark da nuova funzione" + node.getChildText("name",namespace));

					Element extendedDataElement = node.getChild("ExtendedData", namespace);
					List<Element> valuesList = null;
					if (extendedDataElement != null) {
						valuesList = extendedDataElement.getChildren();
					}
					if (valuesList != null) {

						for (int j = 0; j < valuesList.size(); j++) {
							Element datiJ = valuesList.get(j);
							// The type is read from ExtendedData whether or not the placemark sits
							// in a Folder, so a ROUTE inside a Folder is imported as a route here.
							if (datiJ.getAttributeValue("name").equals("typeOfObject")) {
								typeOfObject = datiJ.getChildText("value",namespace);
								Log.d("PROVA", "type placemark: " + typeOfObject);
							}
						}
					}

					// no type in ExtendedData: guess it from the geometry
					if (typeOfObject.equals("")) {
						List<Element> lineString= node.getChildren("LineString",namespace);
						List<Element> multigeometry= node.getChildren("MultiGeometry",namespace);
						List<Element> point= node.getChildren("Point",namespace);
						if (lineString!=null && lineString.size()>0) {
							typeOfObject = "GTRACK";
						}
						else if(point!=null && point.size()>0) {
							typeOfObject = "GMARKER";
						}
						else if (multigeometry != null && multigeometry.size()>0) {
							List<Element> lineStringLevel2= multigeometry.get(0).getChildren("LineString",namespace);
							if (lineStringLevel2!=null) {
								typeOfObject = "GTRACK";
							}
						}
					}
					boolean isTrack = false;
					boolean isMarker = false;
					boolean isRoute = false;

					if (typeOfObject.equals("TRACK") || typeOfObject.equals("GTRACK")) {
						isTrack = true;
					}
					else if (typeOfObject.equals("MARKER") || typeOfObject.equals("GMARKER")) {
						isMarker = true;
					}
					else if (typeOfObject.equals("ROUTE")) {
						isRoute = true;
					}

					if (isRoute) {
						try {
							Log.d("PROVA","estraggo dati relativi a track");
							// A route keeps its name, Snippet and style as in extractFromKml. Its
							// vertices become RouteTrackPoints without node types, so the encoded
							// edit types survive only as negative altitude values.
							RouteData route = new RouteData();
							Element style = node.getChild("styleUrl",namespace);
							Element name = node.getChild("name", namespace);
							Element description = node.getChild("Snippet", namespace);

							if(name != null) {
								route.setName(name.getValue());
							}
							if (description != null) {
								route.setDescription(description.getValue());
							}
							else {
								route.setDescription(ApplicationContextProvider.getContext().getString(R.string.imported_route));
							}

							if (style != null) {
								route.setColor(convertRouteStyleToColor(style.getValue()));
							}

							if (valuesList != null) {
								route.setCalculateImportedData(true);
								for (int j = 0; j < valuesList.size(); j++) {
									Element datiJ = valuesList.get(j);

									String currentAttribute = datiJ.getAttributeValue("name");
									if(currentAttribute.equals("createdDate")) {
										Log.d("PROVA", "created date: " + datiJ.getChildText("value", namespace));
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
										try {
											Date date = dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											route.setStartDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												double numerofloat = Double.parseDouble(datiJ.getChildText("value", namespace)) * 1000;
												long num = (long) numerofloat;
												Log.d("PROVA", "long timestamp start " + num);
												route.setStartDate(new Timestamp(num));
											}
											catch (Exception e2) {
												Log.e("PROVA", "errore 2 creazione timestamp");
											}
										}
										Log.d("PROVA", "createdDate: " + route.getStartDate());
									}
									else if(currentAttribute.equals("endDate")) {
										Log.d("PROVA", "end date: " + datiJ.getChildText("value", namespace));
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
										try {
											Date date = dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											route.setEditingDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												double numerofloat = Double.parseDouble(datiJ.getChildText("value", namespace)) * 1000;
												long num = (long) numerofloat;
												Log.d("PROVA", "long timestamp end " + num);
												route.setEditingDate(new Timestamp(num));
											}
											catch (Exception e2) {
												Log.e("PROVA", "errore 2 creazione timestamp");
											}
										}
										Log.d("PROVA", "endDate: " + route.getEditingDate());
									}
								}

							}

							Element multigeometry = node.getChild("MultiGeometry",namespace);
							if (multigeometry != null) {
								// it's a multigeometry and not a linestring
								node = multigeometry;
							}
							Element linestring = node.getChild("LineString",namespace);
							if (linestring != null) {
								String coordinates = linestring.getChildText("coordinates",namespace);
								String[] coordinatesList = coordinates.split(" ");
								if (coordinatesList.length == 1) {
									coordinatesList = coordinates.split("\n");
								}
								Log.d("PROVA", "coords " + coordinatesList.length);
								for (int j = 0; j < coordinatesList.length; j++) {
									if (coordinatesList[j].length() > 1) {
										Location l = new Location("");

										String longitude = coordinatesList[j] .split(",")[0];
										l.setLatitude(Double.parseDouble(coordinatesList[j].split(",")[1]));
										l.setLongitude(Double.parseDouble(longitude));
										if (coordinatesList[j].split(",").length > 2) {
											l.setAltitude(Double.parseDouble(coordinatesList[j].split(",")[2]));
										}
										route.addImportedRoutePoint(new RouteTrackPoint(l));
									}
								}
							}


							try {
								alRoute.add(route);	
							}
							catch (Exception e) {
								Log.e("Error", "importing route from kml");
							}
						}
						catch(Exception e) {
							Log.e("Error", "importing route from kml");
						}
					}
					else if (isMarker) {
						try {
							Log.d("PROVA","estraggo dati relativi a marker");
							// For a MARKER type, ExtendedData supplies the image name (its last
							// path part) and createdDate in epoch seconds. The coordinates come
							// from the Point's comma-separated text, and a missing Point drops the
							// marker through the catch.
							GCMarkerData gcMarker = new GCMarkerData();
							Element style = node.getChild("Style", namespace);
							Element iconStyle = node.getChild("IconStyle", namespace);
							Element icon = node.getChild("Icon",namespace);
							// style is replaced by the styleUrl element, so the color comes from
							// the referenced style id, not from any inline Style.
							style = node.getChild("styleUrl", namespace);
							Element name = node.getChild("name", namespace);
							Element description = node.getChild("Snippet", namespace);

							if(name != null) {
								gcMarker.setName(name.getValue());
							}
							if (description != null) {
								gcMarker.setDescription(description.getValue());
							}
							else {
								gcMarker.setDescription(ApplicationContextProvider.getContext().getString(R.string.imported_marker));
							}

							if (style != null) {
								gcMarker.setColor(convertMarkerStyleToColor(style.getValue()));
							}

							if(typeOfObject.equals("MARKER")) {
								Element extendedDataLevel2 = node.getChild("ExtendedData", namespace);
								if (extendedDataLevel2 != null)
									valuesList = extendedDataLevel2.getChildren();
								if (valuesList != null) {
									for (int j = 0; j < valuesList.size(); j++) {
										Element datiJ = valuesList.get(j);
										String currentAttribute = datiJ.getAttributeValue("name");
										if(currentAttribute.equals("imageName")) {
											Log.d("PROVA", "image marker: " + datiJ.getChildText("value", namespace));
											File imgFile = new File(datiJ.getChildText("value", namespace));
											gcMarker.setImageName(imgFile.getName());
										}
										if(currentAttribute.equals("createdDate")) {
											Log.d("PROVA", "start date: " + datiJ.getChildText("value", namespace));
											try {
												double numerofloat = Double.parseDouble(datiJ.getChildText("value", namespace)) * 1000;
												long num = (long) numerofloat;
												Log.d("PROVA", "long timestamp end " + num);
												gcMarker.setStartDate(new Timestamp(num));
											}
											catch (Exception e) {
												Log.e("PROVA", "errore 2 creazione timestamp");
											}
										}
									}
								}
							}

							Element point = node.getChild("Point", namespace);
							String coordinates = point.getChildText("coordinates", namespace);
							String tempLongitudine = coordinates.split(",")[0];
							String tempLatitudine = coordinates.split(",")[1];
							String tempAltitudine = "none";
							if (coordinates.split(",").length > 2) {
								tempAltitudine = coordinates.split(",")[2];
							}
							Log.d("PROVA", "lat marker: " + tempLatitudine);
							Log.d("PROVA", "long marker: " + tempLongitudine);
							if (coordinates.split(",").length > 2) {
								Log.d("PROVA", "altitude marker: " + tempAltitudine);
							}

							gcMarker.setLatitude(Double.parseDouble(tempLatitudine));
							gcMarker.setLongitude(Double.parseDouble(tempLongitudine));
							if (coordinates.split(",").length > 2) {
								gcMarker.setAltitude(Double.parseDouble(tempAltitudine));
							}
							gcMarker.setIsDestination(1);
							alMarker.add(gcMarker);

						}
						catch(Exception e) {
							Log.e("Error", "importing marker from kml");
						}
					}
					else if (isTrack) {
						try {

							Track track = null;
							Log.d("PROVA", "estraggo dati relativi a track");
							track = new Track();
							Element style = node.getChild("styleUrl", namespace);
							Element name = node.getChild("name", namespace);
							Element description = node.getChild("Snippet", namespace);

							// These fixed strings are used as the track's name and description in
							// place of the placemark's name and Snippet.
							track.setName("Itinerario TRL");
							track.setDescription("Itinerario importato da trails.example");

							if (style != null) {
								track.setColor(convertTrackStyleToColor(style.getValue()));
							}

							track.setCalculateImportedData(true);
							// Only a TRACK reads the statistics. isTourFH and jsonStringFH are not
							// read here, unlike in extractFromKml.
							if (typeOfObject.equals("TRACK")) {
								for (int j = 0; j < valuesList.size(); j++) {

									Element datiJ = valuesList.get(j);

									String currentAttribute = datiJ.getAttributeValue("name");

									if(currentAttribute.equals("createdDate")) {
										Log.d("PROVA", "created date: " + datiJ.getChildText("value", namespace));
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
										try {
											Date date = dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											track.setStartDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												double numerofloat = Double.parseDouble(datiJ.getChildText("value", namespace)) * 1000;
												long num = (long) numerofloat;
												Log.d("PROVA", "long timestamp start " + num);
												track.setStartDate(new Timestamp(num));
											}
											catch (Exception e2) {
												Log.e("PROVA", "errore 2 creazione timestamp");
											}
										}
										Log.d("PROVA", "createdDate: " + track.getStartDate());
									}
									else if(currentAttribute.equals("endDate")) {
										Log.d("PROVA", "end date: " + datiJ.getChildText("value", namespace));
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
										try {
											Date date = dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											track.setEndDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												double numerofloat = Double.parseDouble(datiJ.getChildText("value", namespace)) * 1000;
												long num = (long) numerofloat;
												Log.d("PROVA", "long timestamp end " + num);
												track.setEndDate(new Timestamp(num));
											}
											catch (Exception e2) {
												Log.e("PROVA", "errore 2 creazione timestamp");
											}
										}
										Log.d("PROVA", "endDate: " + track.getEndDate());
									}
									else if(currentAttribute.equals("distanceTotal")) {
										Log.d("PROVA", "distance total: " + datiJ.getChildText("value", namespace));
										track.setCalculateImportedData(false);
										track.setTotalDistance(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("timeMoving")) {
										Log.d("PROVA", "time moving: " + datiJ.getChildText("value", namespace));
										track.setTimeMoving((long)(Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000));
									}
									else if(currentAttribute.equals("maxSpeed")) {
										Log.d("PROVA", "max speed: " + datiJ.getChildText("value", namespace));
										track.setMaxSpeed(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("distanceTotalUp")) {
										Log.d("PROVA", "distance total up: " + datiJ.getChildText("value", namespace));
										if (mKmlVersion > 1) {
											track.setDistanceTotalUp(Float.parseFloat(datiJ.getChildText("value", namespace)));
										}
										else
											track.setDistanceTotalDown(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("distanceTotalDown")) {
										Log.d("PROVA", "distance total down: " + datiJ.getChildText("value", namespace));
										if (mKmlVersion > 1) {
											track.setDistanceTotalDown(Float.parseFloat(datiJ.getChildText("value", namespace)));
										}
										else
											track.setDistanceTotalUp(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("timeMovingUp")) {
										Log.d("PROVA", "time moving up: " + datiJ.getChildText("value", namespace));
										track.setTimeMovingUp((long)(Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000));
									}
									else if(currentAttribute.equals("timeMovingDown")) {
										Log.d("PROVA", "time moving down: " + datiJ.getChildText("value", namespace));
										track.setTimeMovingDown((long)(Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000));
									}
									else if(currentAttribute.equals("downTotal")) {
										Log.d("PROVA", "down total: " + datiJ.getChildText("value", namespace));
										track.setDownTotal(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("upTotal")) {
										Log.d("PROVA", "up total: " + datiJ.getChildText("value", namespace));
										track.setUpTotal(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("altitudeMax")) {
										Log.d("PROVA", "altitude max: " + datiJ.getChildText("value", namespace));
										track.setAltitudeMax(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("altitudeMin")) {
										Log.d("PROVA", "altitude min: " + datiJ.getChildText("value", namespace));
										track.setAltitudeMin(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("altitudeStart")) {
										Log.d("PROVA", "altitude start: " + datiJ.getChildText("value", namespace));
										track.setAltitudeStart(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("altitudeStop")) {
										Log.d("PROVA", "altitude stop: " + datiJ.getChildText("value", namespace));
										track.setAltitudeStop(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("averageKmPace")) {
										Log.d("PROVA", "avg km pace: " + datiJ.getChildText("value", namespace));
										track.setAverageKmPace(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("averageMiPace")) {
										Log.d("PROVA", "avg mi pace: " + datiJ.getChildText("value", namespace));
										track.setAverageMiPace(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("lastKmPace")) {
										Log.d("PROVA", "last km pace: " + datiJ.getChildText("value", namespace));
										track.setLastKmPace(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("lastMiPace")) {
										Log.d("PROVA", "last mi pace: " + datiJ.getChildText("value", namespace));
										track.setLastMiPace(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("maxKmPace")) {
										Log.d("PROVA", "max km pace: " + datiJ.getChildText("value", namespace));
										track.setMaxKmPace(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
									else if(currentAttribute.equals("maxMiPace")) {
										Log.d("PROVA", "max mi pace: " + datiJ.getChildText("value", namespace));
										track.setMaxMiPace(Float.parseFloat(datiJ.getChildText("value", namespace)));
									}
								}
							}

							Element multigeometry = node.getChild("MultiGeometry", namespace);
							if (multigeometry != null) {
								// it's a multigeometry and not a linestring
								node = multigeometry;
							}
							Element linestring = node.getChild("LineString", namespace);

							if (linestring != null) {
								String coordinates = linestring.getChildText("coordinates", namespace);
								String[] coordinatesList = coordinates.split(" ");
								if (coordinatesList.length == 1)
									coordinatesList = coordinates.split("\n");
								Log.d("PROVA", "coords " + coordinatesList.length);
								for (int j = 0; j < coordinatesList.length; j++) {
									if (coordinatesList[j].length() > 1) {
										Location l = new Location("");

										String longitude = coordinatesList[j] .split(",")[0];
										l.setLatitude(Double.parseDouble(coordinatesList[j].split(",")[1]));
										l.setLongitude(Double.parseDouble(longitude));
										if (coordinatesList[j].split(",").length > 2) {
											l.setAltitude(Double.parseDouble(coordinatesList[j].split(",")[2]));
										}
										track.addImportedTrackPoint(new TrackPoint(l));
									}
								}
							}
							try {
								alTrack.add(track);	
							}
							catch (Exception e) {
								Log.e("Error", "insert kml track");
							}
						}
						catch(Exception e) {
							Log.e("Error", "insert kml track");
						}

					}
				}
				
				// Same key names as extractFromKml, so callers can handle either map the same way.
				Map<String, ArrayList> kmlMap = new HashMap<String, ArrayList>();
				kmlMap.put("track", alTrack);
				kmlMap.put("marker", alMarker);
				kmlMap.put("route", alRoute);
				
				return kmlMap;
				
			}
			catch (IOException io) {
				Log.e("PROVA", "IO exception " + io.getMessage());
			}
			catch (JDOMException jdomex) {
				Log.e("PROVA", "JDOM exception " + jdomex.getMessage());
			}
		}
		else {
			Log.d("PROVA", "non trovato file kml");
		}
		
		return null;

	}

	/**
	 * Exports several saved items into one KMZ. The working folders are reset once, then each id
	 * is looked up in the given cursor to learn its entity type. The track, marker or route
	 * builder appends its content to one shared Document element, and writeKMZ writes the archive
	 * under name. Returns writeKMZ's result.
	 */
	public boolean createKMZfromArray(ArrayList<Long> array,UserDatabaseHelper.UserDataCursor mCursor, String name){
		
		cleanTempFolder();
		
		Namespace ns = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
		Element kmlElement = new Element("kml", ns);
		Document kmlDocument = new Document(kmlElement);
		Element kmlDocumentCenter = new Element("Document", ns);
		for (int i=0;i<array.size();i++){
			// The entity type picks the builder. Markers are fetched from MarkerManager by the
			// user-data id, tracks by the array id, and any other type is looked up as a route in
			// RouteManager.
			GCUserData data= userdataFromId(array.get(i), mCursor);
			if (data.getEntityType()== UserDatabaseHelper.ENTITY_TYPE_MARKER)
				createKMLforMarker(MarkerManager.get().getMarkerData(data.getId()), true, kmlDocument, kmlDocumentCenter);
			else if (data.getEntityType()== UserDatabaseHelper.ENTITY_TYPE_TRACK)
				createKMLforTrack(array.get(i), true, kmlDocument, kmlDocumentCenter);
			else
				createKMLforRoute(RouteManager.get().findRouteByID(array.get(i)), kmlDocument, kmlDocumentCenter);
		}
		
		return writeKMZ(kmlDocument, name);
		
	}
	
	/**
	 * Scans the cursor from its first row for a matching id. The cursor is put back on its first
	 * row before returning, found or not, so each call starts from the top. Returns null when no
	 * row matches.
	 */
	private GCUserData userdataFromId(Long id, UserDatabaseHelper.UserDataCursor mCursor){
		mCursor.moveToFirst();
		for (int i=0;i<mCursor.getCount();i++){
			GCUserData data = mCursor.getUserData();
			if (data.getId() == id){
				mCursor.moveToFirst();
				return data;
			}
			mCursor.moveToNext();
		}
		mCursor.moveToFirst();
		return null;
	}

	/**
	 * Appends one track's name, description, line, start and end styles, the line, start and end
	 * placemarks and its markers to kmlDocumentCenter, then attaches that element to the document
	 * root. It does not reset the temp folder, so icons copied for earlier items of the same
	 * export stay. Failures are logged and leave whatever was already appended.
	 */
	public void createKMLforTrack(long trackId, boolean fromSharing, Document kmlDocument, Element kmlDocumentCenter){
		try{
			Track track = null;
			UserDatabaseHelper.TrackCursor tCursor = UserDatabaseHelper.get(context).queryTrack(trackId); 
			tCursor.moveToFirst();
			if (!tCursor.isAfterLast())
				track = tCursor.getTrack();
			tCursor.close();
			
			String trackName = track.getName().replace(" ", "_").replace("#", "_");
	    	Namespace ns = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
	    	Element kmlElement = new Element("kml", ns);
	    	Element description = new Element("description", ns);
	    	description.addContent(track.getDescription());
	    	Element name = new Element("name", ns);
	    	name.addContent(track.getName());
	    	Element style = new Element("Style", ns);
	    	style.setAttribute("id",convertTrackColorToStyle(track.getColor()));
	    	Element linestyle = new Element("LineStyle", ns);
	    	Element color = new Element("color", ns);
	    	String androidColor = String.format("#%06X", 0xFFFFFF & track.getColorAndroid());
	    	androidColor = androidColor.replace("#", "");
	    	// KML colors are aabbggrr, so the RGB bytes are reversed
	    	String backColor = androidColor.substring(4)+androidColor.substring(2,4)+androidColor.substring(0, 2);
	    	color.addContent("ff"+backColor);
	    	Log.d("PROVA", backColor);
	    	Element width = new Element("width", ns);
	    	width.addContent("4.000000");
	    	linestyle.addContent(color);
	    	linestyle.addContent(width);
	    	style.addContent(linestyle);
	    	
	    	Element styleStart = new Element("Style", ns);
	    	styleStart.setAttribute("id", "startID");
	    	Element iconStyle = new Element("IconStyle", ns);
	    	Element scale = new Element("scale", ns);
	    	scale.addContent("1.000000");
	    	Element icon = new Element("Icon", ns);
	    	Element href = new Element("href", ns);
	    	href.addContent("files/startf.png");
	    	icon.addContent(href);
	    	iconStyle.addContent(scale);
	    	iconStyle.addContent(icon);
	    	styleStart.addContent(iconStyle);
	    	
	    	Element styleEnd = new Element("Style", ns);
	    	styleEnd.setAttribute("id", "endID");
	    	Element iconStyleE = new Element("IconStyle", ns);
	    	Element scaleE = new Element("scale", ns);
	    	scaleE.addContent("1.000000");
	    	Element iconE = new Element("Icon", ns);
	    	Element hrefE = new Element("href", ns);
	    	hrefE.addContent("files/end.png");
	    	iconE.addContent(hrefE);
	    	iconStyleE.addContent(scaleE);
	    	iconStyleE.addContent(iconE);
	    	styleEnd.addContent(iconStyleE);
	    	
	    	kmlDocumentCenter.addContent(name);
	    	kmlDocumentCenter.addContent(description);
	    	kmlDocumentCenter.addContent(style);
	    	kmlDocumentCenter.addContent(styleStart);
	    	kmlDocumentCenter.addContent(styleEnd);
	    	kmlDocumentCenter.addContent(addTrackPlacemark(track));
	    	kmlDocumentCenter.addContent(addStartPlacemark(track));
	    	kmlDocumentCenter.addContent(addEndPlacemark(track));
	    
	    	ArrayList<Long> array = track.getListOfItems();
	    	Log.d("PROVA", "passo a markers");
	    	if (array!=null)
	    	for (int i=0;i<array.size();i++){
	    		GCMarkerData markerData=null;
	    		Long nextIdItem = array.get(i).longValue();
	    		UserDatabaseHelper.MarkerCursor mCursor = UserDatabaseHelper.get(context).queryMarker(nextIdItem);
				mCursor.moveToFirst();
				if (!mCursor.isAfterLast())
					markerData = mCursor.getMarker();
				mCursor.close();
				kmlDocumentCenter.addContent(addMarkerPlacemark(markerData, fromSharing));
	    	}
	    
	    	kmlDocument.getRootElement().addContent(kmlDocumentCenter);
	    	
	    } catch(Exception e){
	    	Log.e("PROVA","errore in createKMLforTrack "+ e.getMessage());
	    }
	}

	/**
	 * Appends a marker's name, description and placemark to kmlDocumentCenter, then attaches that
	 * element to the document root. Any exception is logged and not rethrown.
	 */
	public void createKMLforMarker(GCMarkerData markerData, boolean fromSharing, Document document, Element kmlDocumentCenter){
		try{

	    	String trackName = markerData.getName().replace(" ", "_").replace("#", "_");
	    	Namespace ns = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
	    	Element kmlElement = new Element("kml", ns);
	    	Element name = new Element("name", ns);
	    	name.addContent(markerData.getName());
	    	Element description = new Element("description", ns);
	    	description.addContent(markerData.getDescription());
	    	kmlDocumentCenter.addContent(name);
	    	kmlDocumentCenter.addContent(description);
	    	kmlDocumentCenter.addContent(addMarkerPlacemark(markerData, fromSharing));
	    	
	    	document.getRootElement().addContent(kmlDocumentCenter);
	    	
	    } catch(Exception e){
	    	Log.e("PROVA","errore in createKMZforMarker "+ e.getMessage());
	    }
	}
	
	/**
	 * Appends a route's name, description, line style, stopID icon style, the route line and one
	 * placemark per stop to kmlDocumentCenter, then attaches that element to the document root.
	 * Exceptions are logged only.
	 */
	public void createKMLforRoute(GCRoute route, Document document, Element kmlDocumentCenter){
		try{
			String androidColor;
			RouteData routeData = route.getRouteData();
			String trackName = routeData.getName().replace(" ", "_").replace("#", "_");
	    	Namespace ns = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
	    	Element kmlElement = new Element("kml", ns);
	    	Element description = new Element("description", ns);
	    	description.addContent(routeData.getDescription());
	    	Element name = new Element("name", ns);
	    	name.addContent(routeData.getName());
	    	Element style = new Element("Style", ns);
	    	style.setAttribute("id",convertRouteColorToStyle(routeData.getColor()));
	    	Element linestyle = new Element("LineStyle", ns);
	    	Element color = new Element("color", ns);
	    	androidColor = String.format("#%06X", 0xFFFFFF & GCRouteStop.getColorAndroid(routeData.getColor()));
	    	androidColor = androidColor.replace("#", "");
	    	// KML colors are aabbggrr, so the RGB bytes are reversed
	    	String backColor = androidColor.substring(4)+androidColor.substring(2,4)+androidColor.substring(0, 2);
	    	color.addContent("ff"+backColor);
	    	Log.d("PROVA", backColor);
	    	Element width = new Element("width", ns);
	    	width.addContent("4.000000");
	    	linestyle.addContent(color);
	    	linestyle.addContent(width);
	    	style.addContent(linestyle);
	    	
	    	Element styleStart = new Element("Style", ns);
	    	styleStart.setAttribute("id", "stopID");
	    	Element iconStyle = new Element("IconStyle", ns);
	    	Element scale = new Element("scale", ns);
	    	scale.addContent("1.000000");
	    	Element icon = new Element("Icon", ns);
	    	Element href = new Element("href", ns);
	    	// This href matches the file addRouteStopPlacemark copies for the stop with index 1,
	    	// since both are named from the same route color.
	    	href.addContent("files/"+getRouteIconNameForSharing(routeData.getColor())+".png");
	    	icon.addContent(href);
	    	iconStyle.addContent(scale);
	    	iconStyle.addContent(icon);
	    	styleStart.addContent(iconStyle);
	    	
	    	kmlDocumentCenter.addContent(name);
	    	kmlDocumentCenter.addContent(description);
	    	kmlDocumentCenter.addContent(style);
	    	kmlDocumentCenter.addContent(styleStart);
	    	kmlDocumentCenter.addContent(addRoutePlacemark(route));
	    	
	    	List<GCRouteStop> stops = route.getRouteStops();
	    	Iterator<GCRouteStop> iterator = stops.iterator();
	    	while(iterator.hasNext()){
	    		GCRouteStop next = iterator.next();
	    		kmlDocumentCenter.addContent(addRouteStopPlacemark(next));
	    	}
	    	
	    	document.getRootElement().addContent(kmlDocumentCenter);
	    	
	    } catch(Exception e){
	    	Log.e("PROVA","errore in createKMZforTrack "+ e.getMessage());
	    }
    }
	  	
}
