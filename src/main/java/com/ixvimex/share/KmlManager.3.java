package com.ixvimex.share;

import android.content.Context;
import android.util.Log;
import com.ixvimex.R;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.Track;
import com.ixvimex.support.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class KmlManager {

	/**
	 * Must be non-null before createRoutecDataHtml or createRouteStopcDataHtml runs, because both
	 * read their labels through it.
	 */
	Context context;

	private String createcDataHtml(Track track)
	{
		// Total distance is divided by 100 before being shown as km, e.g. 25000 becomes "250.00
		// km".
		float distanceKM = (float) track.getTotalDistance()/100.0F;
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
            		+ String.format("%.2f", (float)(distanceKM/(track.getEndDate().getTime()-track.getStartDate().getTime()) * 1000 * 3.6))+" km/h"
            		+"</td></tr>" +
					"<tr><td style=\"font-weight: bold; width: 60px;\">Velocità massima:</td><td ALIGN=right>"
					+ String.format("%.2f", track.getMaxSpeed())+" km/h"
					+"</td></tr>"
                    +"</table>";
		return html;
	}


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
		// Travel time is taken as seconds and the average fuel as a per-hour rate, e.g. 5400 s
		// gives 1.5 times the average fuel.
		float litri = (travelTime/3600)*(routestop.getRoute().getRouteData().getAverageFuel());
		html += Utility.fuelTotString(litri);
		html += " </td>\n" +
				"\t\t</tr>\n" +
				"\t</table>";
		return html;
	}



	/**
	 * Returns false only when building or writing doc.kml throws. Failures inside zipFolderKmz and
	 * copyFile are logged there and still end in true.
	 */
	private boolean writeKMZ(Document doc, String fileName)
	{
		try {
			XMLOutputter xmlOutput = new XMLOutputter();

			// display nice nice
			xmlOutput.setFormat(Format.getPrettyFormat());
			// The trailing slash matters because zipFolderKmz appends fileName to this path with
			// no separator, and copyFile then looks for the .kmz in this same folder.
			String fileTemp = MobileAppConstants.dirKMZTEMP+"/";
			Log.d("PROVA",fileTemp);
			File myFile = new File(fileTemp, "doc.kml");
			// doc.kml must be written before zipping, since zipFolderKmz reads it from this
			// folder.
			xmlOutput.output(doc, new FileWriter(myFile));
			Log.d("PROVA","ho finito KML "+fileName);
			Log.d("PROVA","creo kmz");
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
	 * doc.kml goes in at the archive root. Any error is only logged.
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

			// The .kmz is created in srcFolder, not in files/, so it never ends up inside itself.
			File srcFile = new File(srcFolder+"/files/");

			File[] files = srcFile.listFiles();
			// A missing files/ folder is not an error; the archive then holds only doc.kml.
			if (files == null) {
				Log.d("PROVA", "no file folder");
			}
			else {
				for (int i = 0; i < files.length; i++)
				{
					Log.d("PROVA", "Adding file: " + files[i].getName());
					FileInputStream in = new FileInputStream(files[i]);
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
		}
	}

	/**
	 * Each stream is closed in its own try, so a failed close of the input still lets the output
	 * close.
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


	private static void copyFiles(InputStream in, OutputStream out) throws IOException {

	        byte[] buffer = new byte[1024];
	        int read;
	        // Only -1 ends the copy; a read of 0 bytes just writes nothing and loops again.
	        while ((read = in.read(buffer)) != -1) {
	          out.write(buffer, 0, read);
	        }
	    }


	/**
	 * The extract folder is cleared both before and after extraction. Unlike the import methods,
	 * the log line assumes both "track" and "marker" keys are present in a non-null map.
	 */
	public boolean extractDataFromKmz(String path, String fileName)
	{
		Map<String, ArrayList> mappa;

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
			Log.d("PROVA", "Estratti dati kml "+mappa.get("track").size()+" tracks and "+mappa.get("marker").size() +" markers");
			return true;
		}
	}


	/**
	 * Clears the extract folder only before copying, so the extracted files stay until the next
	 * clean. Returns null when extraction fails.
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
			if (mappa.containsKey("route"))
				markers = mappa.get("route").size();
			Log.d("PROVA","Estratti dati kml "+tracks+" tracks and "+markers+" markers0 routes");

		}
		return  mappa;
	}

	/**
	 * Like importDataFromKml, this cleans only beforehand and returns null on failure.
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
	 * Copies the archive into outputPath first, then unzips from that copy. The copied archive
	 * stays in outputPath next to the extracted entries. Errors in either step are only logged.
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
			// outputPath already ends in "/", and the resulting doubled separator still resolves
			// to the file copied above.
			zis = new ZipInputStream(new FileInputStream(outputPath + "/" + fileName));
			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String name = ze.getName();
				File unzipFile = new File(outputPath + File.separator + name);
				String canonicalPath = unzipFile.getCanonicalPath();
				// An entry such as "../x" resolves outside outputPath and fails this prefix test,
				// so it is skipped instead of written.
				if (canonicalPath.startsWith(outputPath)) {
					//create all non exists folders
					//else you will hit FileNotFoundException for compressed folder
					new File(unzipFile.getParent()).mkdirs();

					FileOutputStream fout = new FileOutputStream(unzipFile);

					// zis.read returns data only for the current entry, so this loop stops at that
					// entry's end.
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

}
