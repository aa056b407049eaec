package com.ixvimex.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.util.Log;
import com.ixvimex.GCRoute;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCMarker;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.data.UserDatabaseHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.jdom2.CDATA;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Builds KML placemarks for tracks, routes, route stops and markers, and copies the icon and photo
 * files they reference into the KMZ temp "files" folder.
 */
public class KmlManager {

	/**
	 * Must be set before any add method runs; resources and the user database are reached through
	 * it.
	 */
	Context context;
	
	private Element addStartPlacemark(Track tr) {
		UserDatabaseHelper.TrackPointCursor c;
		int trackid = (int) tr.getId();
		c = UserDatabaseHelper.get(context).queryLocationsForTrack(trackid);

		// An empty prefix makes KML the default namespace, so elements serialize without a prefix.
		Namespace namespace = Namespace.getNamespace("",
				"http://www.opengis.net/kml/2.2");

		Element placemark = new Element("Placemark", namespace);
		Element name = new Element("name", namespace);
		String st = "" + tr.getStartDate();
		String st2 = "Inizio " + st;
		name.addContent(new CDATA(st2));

		Element extendeddata = new Element("ExtendedData", namespace);
		Element styleurl = new Element("styleUrl", namespace);
		styleurl.addContent("#startID");
		Element data = new Element("Data", namespace);
		data.setAttribute("name", "typeOfObject");
		Element value = new Element("value", namespace);
		// "typeOfObject" tags each placemark; start, end and stop markers use FAKE, unlike ROUTE
		// and MARKER.
		value.addContent("FAKE");

		data.addContent(value);
		extendeddata.addContent(data);

		Element point = new Element("Point", namespace);
		Element coordinates = new Element("coordinates", namespace);
		
		// mettiamo la descrizione
		Element description = new Element("description", namespace);
		String cdata = createcDataHtml(tr);
		description.addContent(new CDATA(cdata));
		
		
		// The track must have at least one point; on an empty cursor moveToFirst fails and reading
		// the columns throws.
		c.moveToFirst();
		
		String s = "";
		s +=  c.getString(c.getColumnIndex("longitude"));
		s +=  "," +c.getString(c.getColumnIndex("latitude"));
		s +=  "," +c.getString(c.getColumnIndex("altitude"));	

		coordinates.addContent(s);
		point.addContent(coordinates);

		// Children are added in the KML 2.2 schema order: name, Snippet, description, styleUrl,
		// Style, ExtendedData, geometry.
		placemark.addContent(name);
		placemark.addContent(description);
		placemark.addContent(styleurl);
		placemark.addContent(extendeddata);
		placemark.addContent(point);

		try {
			int iddrawable = this.context.getResources().getIdentifier("startf",
					"drawable", this.context.getPackageName());
			InputStream in = this.context.getResources().openRawResource(
					iddrawable);
			// The icon is copied under "files/" in the KMZ temp folder; a file from an earlier
			// export is overwritten.
			File f = new File(MobileAppConstants.dirKMZTEMP + "/files/"
					+ "startf.png");
			OutputStream out = new FileOutputStream(f);
			copyFiles(in, out);

		} catch (IOException e) {
			Log.e("PROVA", "Failed to copy startf.png");
		}

		return placemark;
	}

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

		// The last point gives the end position; an empty track fails here the same way.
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

		} catch (IOException e) {
			Log.e("PROVA", "Failed to copy end.png");
		}

		return placemark;
	}

	private Element addRoutePlacemark(GCRoute rt) {
        
		try
		{
			RouteData rd = rt.getRouteData();
	
			Namespace namespace = Namespace.getNamespace("",
					"http://www.opengis.net/kml/2.2");
	
			Element placemark = new Element("Placemark", namespace);
			Element name = new Element("name", namespace);
			name.addContent(rd.getName());
	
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
			// Milliseconds become whole seconds, dropping any remainder: 1234567 ms is written as
			// 1234.
			long lsdate = rd.getStartDate().getTime() / 1000; // a patto di non avere unita
			// inferiori al secondo
			String std = String.valueOf(lsdate);
			value.addContent(std);
			data.addContent(value);
			extendeddata.addContent(data);
	
			data = new Element("Data", namespace);
			data.setAttribute("name", "endDate");
	
			value = new Element("value", namespace);
			lsdate = rd.getEditingDate().getTime() / 1000;
			std = String.valueOf(lsdate);
			value.addContent(std);
			data.addContent(value);
			extendeddata.addContent(data);
	
			Element linestring = new Element("LineString", namespace);
			Element tessellate = new Element("tessellate", namespace);
			// A value of 1 makes the line follow the terrain.
			tessellate.addContent("1");
	
			Element coordinates = new Element("coordinates", namespace);
	
			String stg = "";
	
			Iterator<GCRouteStop> iter = rt.getRouteStops().iterator();
			GCRouteStop routestop;
			
			
			while (iter.hasNext()) {
				
				routestop = iter.next();
				// String.format follows the default locale, so a comma decimal separator would
				// read as a KML tuple separator; replacing it keeps "12.345678,45.678901".
				stg +=String.format("%2.6f", routestop.getMarkerData()
						.getLongitude()).replace(",", ".")
						+ ","
						+ String.format("%2.6f", routestop.getMarkerData()
								.getLatitude()).replace(",", ".");
				
				// i tipi di modifica vengono codificati come quota negativa
				float ff = (routestop.getPointEditType().ordinal() + 8.0f
						* routestop.getConnEditType().ordinal());
				
				// The trailing space separates tuples, since KML coordinates are
				// whitespace-delimited.
				stg += "," +String.format("%2.6f", -ff).replace(",", ".") + " ";
						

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
		
		// Any failure while building the route yields null, so callers must handle a missing
		// placemark.
		return null;

	}

	private Element addRouteStopPlacemark(GCRouteStop routestop) {

		Namespace namespace = Namespace.getNamespace("",
				"http://www.opengis.net/kml/2.2");

		Element placemark = new Element("Placemark", namespace);
		Element name = new Element("name", namespace);

		name.addContent(String.format("%d", routestop.getIndexinRoute()));

		Element description = null;
		// The first stop gets no description and instead carries the route icon copied below.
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
		value.addContent("FAKE");

		data.addContent(value);
		extendeddata.addContent(data);
		

		Element point = new Element("Point", namespace);
		Element coordinates = new Element("coordinates", namespace);
		
		String stg = String.format("%2.6f",
				routestop.getMarkerData().getLongitude()).replace(",", ".")
				+ ","
				+ String.format("%2.6f",
						routestop.getMarkerData().getLatitude()).replace(",",
						".");
		// Same negative-altitude encoding as route coordinates, so a stop and its route vertex
		// carry the same third value.
		stg += ","
				+ String.format(
						"%2.6f",
						-(routestop.getPointEditType().ordinal() + 8.0f
								* routestop.getConnEditType().ordinal()))
						.replace(",", ".");

		coordinates.addContent(stg);

		point.addContent(coordinates);

		placemark.addContent(name);
		
		// Same condition as where description was built, so a null description is never added.
		if (routestop.getIndexinRoute() != 1) {
			placemark.addContent(description);
		}
		
		
		placemark.addContent(styleurl);
		placemark.addContent(extendeddata);
		placemark.addContent(point);

		// Only the first stop copies the route color icon, once per route.
		if (routestop.getIndexinRoute() == 1) {
			try {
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

			} catch (IOException e) {
				Log.e("PROVA", "Failed to copy routestop png");
			}
		}
		return placemark;
	}

	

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

		// Both operands are evaluated because of the single &; a photo row appears only when a
		// name exists and images are requested.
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
		snippet.addContent("Your Marker"); 

		Element styleurl = new Element("styleUrl", namespace);
		styleurl.addContent("#" 
				+ convertMarkerColorToStyle(gcmark.getColor()));

		Element style = new Element("Style", namespace); 
		style.setAttribute("id",
				 convertMarkerColorToStyle(gcmark.getColor()));
		
		Element iconstyle = new Element("IconStyle", namespace);
		Element scale = new Element("scale", namespace);
		scale.addContent("1.000000");

		Element icon = new Element("Icon", namespace);
		Element href = new Element("href", namespace);

		// The icon is referenced by marker name, so the PNG written later must be
		// "files/<name>.png" inside the KMZ temp folder.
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

		String path = MobileAppConstants.dirMarkersImages + "/";
		String filename = gcmark.getImageName();

		if ((filename != null) & sendimages) {
			// creo un file compresso
			Log.d("PROVA", "cerco file " + filename);
			File fget = new File(path + filename);
			if (fget.exists()) {

				try {
					Bitmap bitmap = BitmapFactory.decodeFile(path + filename);
					File f = new File(MobileAppConstants.dirKMZTEMP
							+ "/files/" + filename);
					// Orientation is read before compressing because the re-encoded JPEG carries
					// no EXIF; 1 is the value used when the tag is absent.
					ExifInterface e = new ExifInterface(path + filename); 
                    int val = e.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					FileOutputStream out = new FileOutputStream(f);

					// Quality 30 keeps shared photos small; the output keeps the source filename
					// so the description's "files/" link resolves.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
				
					// This must run after the compressed file is written, since it opens and
					// rewrites that file's EXIF.
					ExifInterface e2 = new ExifInterface(MobileAppConstants.dirKMZTEMP + "/files/" + filename);
					e2.setAttribute(ExifInterface.TAG_ORIENTATION,Integer.toString(val));
					e2.saveAttributes();
				} catch (IOException e) {
					Log.e("PROVA", "Failed building compressed photo", e);
				}

				// thumbnails
				File f2 = new File(path + "T_" + filename);
				// A custom icon is rendered only when a "T_" thumbnail sits beside the photo;
				// otherwise no PNG is written for this marker.
				if (f2.exists()) {
					try {

						String filename1 = gcmark.getName() + ".png";
						File f = new File(MobileAppConstants.dirKMZTEMP
								+ "/files/" + filename1);

						LayerDrawable bitmap = (LayerDrawable) GCMarker
								.getMarkerIcon(gcmark);

						Bitmap bmpicon = Bitmap.createBitmap(
								bitmap.getIntrinsicWidth(),
								bitmap.getIntrinsicHeight(),
								Bitmap.Config.ARGB_8888);
						// A fully transparent fill keeps the drawable's uncovered pixels
						// transparent in the PNG.
						bmpicon.setHasAlpha(true);
						bmpicon.eraseColor(Color.argb(0, 255, 255, 255));
						Canvas canvas = new Canvas(bmpicon);
						// Bounds match the bitmap, which was sized from the drawable's intrinsic
						// size, so it draws unscaled.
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

			// With no photo sent, the plain color icon fills the same name the style points to; an
			// existing file is left as is.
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

				} catch (IOException e) {
					Log.e("PROVA", "Failed to get asset file list.", e);
				}
			}

		}
		return placemark;
	}

	

	
}
