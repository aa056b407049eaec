package com.ixvimex.share;

import android.content.Context;
import android.util.Log;
import com.ixvimex.GCRoute;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import java.util.ArrayList;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Builds KML 2.2 documents for a track, a route or a single marker and hands them to writeKMZ;
 * each public method returns the path of the written .kmz, or null on any failure.
 */
public class KmlManager {
	private static final String TAG = "KmlManager";

    Context context;
    /**
     * Starts at 1 and nothing in this class changes it, so addTrackPlacemark always takes the
     * version-1 branch that swaps the up and down distances.
     */
    private int mKmlVersion = 1;
    
    public KmlManager(Context context){
    	this.context = context;
    }

    /**
     * Returns the sharing path of the new KMZ, or null if the track is missing, writing fails or
     * anything throws. The temp folder is cleared before the track is checked, so it is emptied
     * even when this returns null.
     */
    public String createKMZforTrack(long trackId, boolean optionOutputLabelTypeInShare){
			try{
				Track track;
	     		UserDatabaseHelper.TrackCursor cursor = UserDatabaseHelper.get(context).queryTrack(trackId);
	     		cursor.moveToFirst();
	     		if (!cursor.isAfterLast()) track = cursor.getTrack();
	     		else track = null;
	     		cursor.close();
	     		//clean folder
				cleanTempFolder();
	     		// If the cursor found no row, track is null here and this throws; the catch below
	     		// turns that into a null return.
	     		String kmzName = track.getName();
	     		
	     		// File name derived from the track name, for example "Run #2" becomes "Run__2";
	     		// the returned path uses the same name plus ".kmz".
	     		String nomeKML = kmzName.replace(" ", "_").replace("#", "_");
	     		// Default namespace; every element below must be created with mainNS, or JDOM
	     		// gives it a different namespace from its parent.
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
				// This id must equal the styleUrl built in addTrackPlacemark, which adds a leading
				// "#", or the line loses its style.
				style.setAttribute("id", convertTrackColorToStyle(track.getColor()));
				Element lstyle = new Element("LineStyle", mainNS);
				Element color = new Element("color", mainNS);
				// i componenti di colore sono scritti in ordine BGR
				String tmpcolor = String.format("#%06X",track.getColorAndroid()&0xFFFFFF).replace("#", "");
				// Swaps red and blue for KML's aabbggrr order, for example "FF3366" becomes
				// "6633FF".
				tmpcolor = tmpcolor.substring(4)+tmpcolor.substring(2, 4)+tmpcolor.substring(0, 2);
				// Alpha is always written as ff, so the line is fully opaque whatever the Android
				// alpha was.
				color.addContent("ff" + tmpcolor);
				Log.d("PROVA", tmpcolor);
				Element width = new Element("width", mainNS);
				width.addContent("4.000000");
				lstyle.addContent(color);
				lstyle.addContent(width);
				style.addContent(lstyle);
				//creo lo stile dei punti di partenza e finish
				Element styleS = new Element("Style",mainNS);
				styleS.setAttribute("id", "startID");
				Element iconStyleS = new Element("IconStyle", mainNS);
				Element scaleS = new Element("scale", mainNS);
				scaleS.addContent("1.000000");
				Element iconS = new Element("Icon", mainNS);
				Element hrefS = new Element("href", mainNS);
				// Relative path; the icon must sit at files/startf.png next to the KML for the
				// start placemark to show.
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
				docKml.addContent(addEndPlacemark(track));
				//aggiungo i markers se ha dei segnalibri
				Log.d("PROVA", "passo a markers");
				ArrayList<Long> markers = track.getListOfItems();
				// A null list simply produces no marker placemarks.
				if(markers!=null){
					for(int i=0;i<markers.size();i++){
						long markerId = markers.get(i);
						GCMarkerData markerTmp=null;
						UserDatabaseHelper.MarkerCursor cursor1 = UserDatabaseHelper.get(context).queryMarker(markerId);
						cursor1.moveToFirst();
						// A marker id with no matching row leaves markerTmp null, and that null is
						// still passed to addMarkerPlacemark.
						if (!cursor1.isAfterLast()) markerTmp = cursor1.getMarker();
						else markerTmp = null;
						cursor1.close();
						docKml.addContent(addMarkerPlacemark(markerTmp,optionOutputLabelTypeInShare));
					}			
				}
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
     * Same layout as the track export, but with a single stop icon style and one placemark per
     * route stop. Returns the KMZ path, or null on failure.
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
				style.setAttribute("id", convertRouteColorToStyle(rd.getColor()));
				
				Element lstyle = new Element("LineStyle",mainNS);
				Element color = new Element("color",mainNS);
				// i componenti di colore sono scritti in ordine BGR
				String tmpcolor = String.format("#%06X",GCRouteStop.getColorAndroid(rd.getColor())&0xFFFFFF).replace("#", "");
				// Same red/blue swap as the track color: "RRGGBB" becomes "BBGGRR".
				tmpcolor = tmpcolor.substring(4)+tmpcolor.substring(2, 4)+tmpcolor.substring(0, 2);
				color.addContent("ff" + tmpcolor);
				Log.d("PROVA", tmpcolor);
				Element width = new Element("width",mainNS);
				width.addContent("4.000000");
				lstyle.addContent(color);
				lstyle.addContent(width);
				style.addContent(lstyle);
				
				Element styleS = new Element("Style",mainNS);
				styleS.setAttribute("id", "stopID");
				Element iconStyleS = new Element("IconStyle", mainNS);
				Element scaleS = new Element("scale", mainNS);
				scaleS.addContent("1.000000");
				Element iconS = new Element("Icon", mainNS);
				Element hrefS = new Element("href", mainNS);
				// The stop icon file name depends on the route color code, so a png for each name
				// in getRouteIconNameForSharing must be available under files/.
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
     * Maps a route color code to a stop icon name; any code not listed falls back to
     * route_magenta.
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
	 * A marker export has no Style elements: only name, description and the marker placemark.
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
	     * Builds the LineString placemark with the track statistics as ExtendedData. Returns null
	     * if anything throws.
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
	     		String tmp=createcDataHtml(track);
	     		// CDATA keeps the HTML in the description from being escaped.
	     		description.addContent(new CDATA(tmp));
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
		     		value.addContent("" + track.getTotalDistance());
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// TIME MOVING
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "timeMoving");
		     		Element value = new Element("value",mainNS);
		     		// Milliseconds to seconds as a float, for example 90500 becomes 90.5.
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
		     		// Epoch seconds; integer division drops the milliseconds, for example
		     		// 1700000000999 becomes 1700000000.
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
		     		// Since mKmlVersion is 1, this writes getDistanceTotalDown() under the name
		     		// distanceTotalUp; readers of version-1 files must expect the swap.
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
		     		// The cast comes before the division so fractional seconds are kept.
		     		value.addContent("" + ((float)track.getTimeMovingDown()/1000));
		     		data.addContent(value);
		     		extendedData.addContent(data);
	     		}{
	     			// timeMovingUp
	     			Element data = new Element("Data",mainNS);
		     		data.setAttribute("name", "timeMovingUp");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("" + ((float)track.getTimeMovingUp()/1000));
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
	     		// Tour data is written only when getIsTour() is exactly 1; any other value omits
	     		// both jsonStringFH and isTourFH.
	     		if(track.getIsTour() == 1){
	     			// dati del tour
	     			Element data = new Element("Data",mainNS);
	     			data.setAttribute("name", "jsonStringFH");
	     			Element value = new Element("value",mainNS);
	     			// String concatenation writes a null json string as the text "null".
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
		     		data.setAttribute("name", "typeOfObject");
		     		Element value = new Element("value",mainNS);
		     		value.addContent("TRACK");
		     		data.addContent(value);
		     		extendedData.addContent(data);		     			
	     		}
	     		
		     		
	     			// GeometryLine
	     		Element lineString = new Element("LineString",mainNS);
	     		Element tessellate = new Element("tessellate",mainNS);
	     		// KML tessellation lets the line follow the terrain.
	     		tessellate.addContent("1");
	     		Element coordinates = new Element("coordinates",mainNS); 
	     		int trackid=(int) track.getId(); 
	     		String acoord="";
	     		UserDatabaseHelper.TrackPointCursor cursor = UserDatabaseHelper.get(context).queryLocationsForTrack(trackid);
	     		String tmpcoordinate="";
	     		
	     		int i=0;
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
		    			// i runs from 0 to maxpoints before a block is closed, so each full block
		    			// holds 101 points. The blocks are joined back together below, so the
		    			// output is every point in cursor order.
		    			if(i==maxpoints){
	    					//aggiungo a lista blocchi di coordinate
	    					listofpoints.add(tmpcoordinate);
	    					tmpcoordinate="";
	    					i=0;
	    				}
	    				else i++;
	     			} while (cursor.moveToNext());
					// Adds the last partial block, which is an empty string when the point count
					// is an exact multiple of 101.
					listofpoints.add(tmpcoordinate);
					for(String block:listofpoints){
						acoord = acoord+block;
					}
					listofpoints.clear();
				}
				cursor.close();
	     		// With no track points the coordinates element is empty.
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
	  	
}
