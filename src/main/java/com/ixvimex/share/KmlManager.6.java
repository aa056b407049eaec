package com.ixvimex.share;
import android.location.Location;
import android.util.Log;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.R;
import com.ixvimex.data.GCMarkerData;
import com.ixvimex.data.RouteData;
import com.ixvimex.data.RouteTrackPoint;
import com.ixvimex.data.Track;
import com.ixvimex.data.TrackPoint;
import java.io.File;
import java.io.IOException;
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

public class KmlManager {
	
	private int 	mKmlVersion 	= 1;

	public Map<String, ArrayList> extractFH(String filepath) {
		
		ArrayList<Track> alTrack = new  ArrayList<Track>();
		ArrayList<GCMarkerData> alMarker = new  ArrayList<GCMarkerData>();
		ArrayList<RouteData> alRoute = new  ArrayList<RouteData>();
		
		String kmlPath = "";
		File dirPath = new File(filepath);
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
				File xmlFile = new File(filepath + kmlPath);
				Log.d("PROVA","file kml: " + xmlFile.getName());
				Document document = (Document) builder.build(xmlFile);
				Element rootNode = document.getRootElement();
				Namespace namespace = rootNode.getNamespace();

				Element child = rootNode.getChild("Document", namespace);
				Element folder = null;
				List<Element> list = null;

				if (child != null) {
					folder = child.getChild("Folder", namespace);
				}
				else {
					folder = rootNode.getChild("Folder", namespace);
				}

				if (folder != null) {
					list = folder.getChildren("Placemark", namespace);
				}
				else {
					list = child.getChildren("Placemark", namespace);
				}
				if (list == null) {
					Log.d("PROVA","no placemarks found");
					return null;
				}
				Log.d("PROVA","numero placemarks trovati: " + list.size());
				for (int i = 0; i < list.size(); i++) {
					String typeOfObject = "";
					Element node = (Element) list.get(i);
					Log.d("PROVA", "analizzo placemark da nuova funzione" + node.getChildText("name",namespace));

					Element extendedDataElement = node.getChild("ExtendedData", namespace);
					List<Element> valuesList = null;
					if (extendedDataElement != null) {
						valuesList = extendedDataElement.getChildren();
					}
					if (valuesList != null) {

						for (int j = 0; j < valuesList.size(); j++) {
							Element datiJ = (Element) valuesList.get(j);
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
									Element datiJ = (Element) valuesList.get(j);

									String currentAttribute = datiJ.getAttributeValue("name");
									if(currentAttribute.equals("createdDate")) {
										Log.d("PROVA", "created date: " + datiJ.getChildText("value", namespace));
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
										try {
											Date date = (Date)dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											route.setStartDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												float numerofloat = Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000;
												long num = Float.valueOf(numerofloat).longValue();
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
											Date date = (Date)dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											route.setEditingDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												float numerofloat = Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000;
												long num = Float.valueOf(numerofloat).longValue();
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
							GCMarkerData gcMarker = new GCMarkerData();
							Element style = node.getChild("Style", namespace);
							Element iconStyle = node.getChild("IconStyle", namespace);
							Element icon = node.getChild("Icon",namespace);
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
												float numerofloat = Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000;
												long num = Float.valueOf(numerofloat).longValue();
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

							track.setName("Itinerario TRL");
							track.setDescription("Itinerario importato da trails.example");

							if (style != null) {
								track.setColor(convertTrackStyleToColor(style.getValue()));
							}

							track.setCalculateImportedData(true);
							if (typeOfObject.equals("TRACK")) {
								for (int j = 0; j < valuesList.size(); j++) {

									Element datiJ = (Element) valuesList.get(j);

									String currentAttribute = datiJ.getAttributeValue("name");

									if(currentAttribute.equals("createdDate")) {
										Log.d("PROVA", "created date: " + datiJ.getChildText("value", namespace));
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
										try {
											Date date = (Date)dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											track.setStartDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												float numerofloat = Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000;
												long num = Float.valueOf(numerofloat).longValue();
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
											Date date = (Date)dateFormat.parse(datiJ.getChildText("value", namespace));
											Timestamp parsedTimestamp = new Timestamp(date.getTime());
											track.setEndDate(parsedTimestamp);
										} catch(Exception e) {
											Log.e("PROVA", "errore creazione timestamp");
											try {
												float numerofloat = Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000;
												long num = Float.valueOf(numerofloat).longValue();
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
										track.setTimeMovingUp((long)Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000);
									}
									else if(currentAttribute.equals("timeMovingDown")) {
										Log.d("PROVA", "time moving down: " + datiJ.getChildText("value", namespace));
										track.setTimeMovingDown((long)Float.parseFloat(datiJ.getChildText("value", namespace)) * 1000);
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
	
}
