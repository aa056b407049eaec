package com.ixvimex.share;

import android.content.Context;
import android.util.Log;
import com.ixvimex.GCRoute;
import com.ixvimex.MarkerManager;
import com.ixvimex.RouteManager;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.GCUserData;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class KmlManager {
	
	Context context;
	
	public void createKMZfromArray(ArrayList<Long> array,UserDatabaseHelper.UserDataCursor mCursor, String name){
		
		// The temp folder is cleared before any KML is built, and writeKMZ runs only after every
		// selected item has been added.
		cleanTempFolder();
		
		Namespace ns = Namespace.getNamespace("", "http://www.opengis.net/kml/2.2");
		Element kmlElement = new Element("kml", ns);
		Document kmlDocument = new Document(kmlElement);
		Element kmlDocumentCenter = new Element("Document", ns);
		for (int i=0;i<array.size();i++){
			GCUserData data= userdataFromId(array.get(i), mCursor);
			// Type 1 is written as a marker and type 2 as a track. Any other value is treated as a
			// route id.
			if (data.getEntityType()== 1)
				createKMLforMarker(MarkerManager.get().getMarkerData(data.getId()), true, kmlDocument, kmlDocumentCenter);
			else if (data.getEntityType()== 2)
				createKMLforTrack(array.get(i), true, kmlDocument, kmlDocumentCenter);
			else
				createKMLforRoute(RouteManager.get().findRouteByID(array.get(i)), kmlDocument, kmlDocumentCenter);
		}
		
		writeKMZ(kmlDocument, name);
		
	}
	
	/**
	 * This is a linear scan of the cursor. It returns null when no row has the id.
	 */
	private GCUserData userdataFromId(Long id, UserDatabaseHelper.UserDataCursor mCursor){
		mCursor.moveToFirst();
		for (int i=0;i<mCursor.getCount();i++){
			GCUserData data = mCursor.getUserData();
			if (data.getId() == id){
				// The cursor is rewound on both exits, so the next lookup with the same cursor
				// starts at the first row.
				mCursor.moveToFirst();
				return data;
			}
			mCursor.moveToNext();
		}
		mCursor.moveToFirst();
		return null;
	}

	public void createKMLforTrack(long trackId, boolean fromSharing, Document kmlDocument, Element kmlDocumentCenter){
		try{
			Track track = null;
			UserDatabaseHelper.TrackCursor tCursor = UserDatabaseHelper.get(context).queryTrack(trackId); 
			tCursor.moveToFirst();
			// If no row matches, track stays null. The dereference below then throws into the
			// catch, before anything is added to kmlDocumentCenter.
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
	    	// Masking with 0xFFFFFF drops the alpha byte, so the format always yields exactly six
	    	// hex digits, e.g. 0x80FF3366 gives "#FF3366".
	    	String androidColor = String.format("#%06X", 0xFFFFFF & track.getColorAndroid());
	    	androidColor = androidColor.replace("#", "");
	    	// KML colors are aabbggrr, so the RGB bytes are reversed
	    	String backColor = androidColor.substring(4)+androidColor.substring(2,4)+androidColor.substring(0, 2);
	    	// Alpha is always written as ff (opaque). Worked example: FF3366 is split into FF, 33
	    	// and 66, then written as ff6633FF.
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
	    	href.addContent("files/start.png");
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
	    	
	    	// Order inside the Document: name, description and the three styles come first, then
	    	// the track line, the start and end placemarks, and finally the attached markers.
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
				// When the marker row is missing, markerData stays null and is still passed to
				// addMarkerPlacemark.
				if (!mCursor.isAfterLast())
					markerData = mCursor.getMarker();
				mCursor.close();
				kmlDocumentCenter.addContent(addMarkerPlacemark(markerData, fromSharing));
	    	}
	    
	    	// The Document element is attached to the root only after all its children are built,
	    	// so an exception before this line leaves the root unchanged.
	    	kmlDocument.getRootElement().addContent(kmlDocumentCenter);
	    	
	    } catch(Exception e){
	    	// Errors are only logged. Callers are never told that an item was skipped.
	    	Log.e("PROVA","errore in createKMLforTrack "+ e.getMessage());
	    }
	}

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
	    	// This uses the same mask as for tracks, so a route colour always reduces to six RGB
	    	// digits before the byte swap below.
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
	    	// The stop icon file name depends on the route colour. Every stop shares the single
	    	// "stopID" style.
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
	    	// Stops are emitted in the order the route's list returns them.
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
