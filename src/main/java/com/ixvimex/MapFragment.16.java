package com.ixvimex;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationProvider;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.ixvimex.GCInterface.TouchEventListener;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myIOrientationConsumer;
import com.ixvimex.GCInterface.myMapView;
import com.ixvimex.NMEA.ConnectionServer;
import com.ixvimex.NMEA.DataElem;
import com.ixvimex.anchoralarm.AnchorAlarmManager;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.ExternalDataManager;
import com.ixvimex.support.Utility;
import com.ixvimex.tileprovider.GECTile;
import com.ixvimex.tileprovider.GECTileManager;
import com.ixvimex.tileprovider.MapTileGEC;
import com.ixvimex.tileprovider.TilesDatabaseHelper;
import com.ixvimex.weather.WeatherManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapFragment extends Fragment implements MobileAppConstants, myIOrientationConsumer,
		ActivityCompat.OnRequestPermissionsResultCallback, ComponentCallbacks2, TouchEventListener
{
	
	private myMapView mMapView;

	/**
	 * The compass check treats a value of 0 as the mode in which GPS heading is enough to show the
	 * panel.
	 */
	int mRotationMode;
	/**
	 * Compared with LocationProvider.AVAILABLE when deciding whether the compass panel can be
	 * shown.
	 */
	private int mGPSStatus;
	
	private boolean mGridIsShown;
	private boolean ignoreTabChange;
	
	/**
	 * These are static so that other classes can read them through the take methods without an
	 * instance. They are null until first assigned and are shared by every instance.
	 */
	private static myGeoPoint mTouchedPoint;
	private static myGeoPoint mMapCenterPoint;
	
	private SharedPreferences mPrefs;

	private Set<String> mListOfDownloadeTiles;
	LinearLayout mWeatherTypes_ll;
	TextView mWeatherLabel1_tv;
	TextView mWeatherLabel2_tv;
	TextView mWeatherLabel3_tv;
	TextView mWeatherLabel4_tv;
	TextView mWeatherLabel5_tv;
	TextView mWeatherLabel6_tv;
	TextView mWeatherLabel7_tv;
	FrameLayout mWeatherLegend_fl;
	TextView mWeatherUnit_tv;
	FrameLayout mWeatherOpacity_fl;
	private TabHost tb_editOptions;
	private FrameLayout mCompassData_fl;
	private TextView mCompassAngle_tv;
	private TextView mCompassTitle_tv;
	private FrameLayout mWindData_fl;
	private FrameLayout mDepthData_fl;
	private FrameLayout mAISData_fl;
	private TextView mWindType_tv;
	private TextView mWindSpee_tv;
	private TextView mWindAngle_tv;

	/**
	 * Fills the seven legend labels for the current weather type. Only the first step's string
	 * supplies the unit, and every label keeps only its number. For example, "1.5 kn" gives a unit
	 * of "kn" and a label of "1.5". If a string has no space, both the unit and the label get the
	 * whole string.
	 */
	private void drawWeatherBar(boolean show) {
		if(show){
			switch (WeatherManager.get().getWeatherType()) {
				case WeatherCurrents:
					// Currents and winds sample steps 1 to 5, then 7 and 9. The other types sample
					// 1 to 6, then 8. Each label position keeps its step within its own type.
					String step1 = Utility.speedString((float)WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherCurrents));
					String[] array = step1.split(" ");
					mWeatherUnit_tv.setText(array[array.length -1]);
					mWeatherLabel1_tv.setText(array[0]);
					mWeatherLabel2_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(7, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(9, WeatherManager.WeatherType.WeatherCurrents)).split(" ")[0]);
					break;
				case WeatherWinds:
					String step11 = Utility.speedString((float)WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherWinds));
					String[] array1 = step11.split(" ");
					mWeatherUnit_tv.setText(array1[array1.length -1]);
					mWeatherLabel1_tv.setText(array1[0]);
					mWeatherLabel2_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(7, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.speedString((float)WeatherManager.get().getStepValue(9, WeatherManager.WeatherType.WeatherWinds)).split(" ")[0]);

					break;
				case WeatherWaves:
					String step2 = Utility.depthString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherWaves));
					String[] array2 = step2.split(" ");
					mWeatherUnit_tv.setText(array2[array2.length -1]);
					mWeatherLabel1_tv.setText(array2[0]);
					mWeatherLabel2_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.depthString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherWaves)).split(" ")[0]);

					break;
				case WeatherGust:
					String step22 = Utility.speedString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherGust));
					String[] array22 = step22.split(" ");
					mWeatherUnit_tv.setText(array22[array22.length -1]);
					mWeatherLabel1_tv.setText(array22[0]);
					mWeatherLabel2_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.speedString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherGust)).split(" ")[0]);

					break;
				case WeatherSSTemperature:
					String step3 = Utility.temperatureString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherSSTemperature));
					String[] array3 = step3.split(" ");
					mWeatherUnit_tv.setText(array3[array3.length -1]);
					mWeatherLabel1_tv.setText(array3[0]);
					mWeatherLabel2_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.temperatureString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherSSTemperature)).split(" ")[0]);

					break;
				case WeatherSeaSalinity:
					String step4 = Utility.salinityString((float) WeatherManager.get().getStepValue(1, WeatherManager.WeatherType.WeatherSeaSalinity));
					String[] array4 = step4.split(" ");
					mWeatherUnit_tv.setText(array4[array4.length -1]);
					mWeatherLabel1_tv.setText(array4[0]);
					mWeatherLabel2_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(2, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel3_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(3, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel4_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(4, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel5_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(5, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel6_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(6, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);
					mWeatherLabel7_tv.setText(Utility.salinityString((float) WeatherManager.get().getStepValue(8, WeatherManager.WeatherType.WeatherSeaSalinity)).split(" ")[0]);

					break;
				// An unknown type leaves the labels unchanged, but the legend is still made
				// visible below.
				default:
					break;
			}
			mWeatherLegend_fl.setVisibility(View.VISIBLE);
		}else{
			mWeatherLegend_fl.setVisibility(View.GONE);
		}
	}

	private void switchMenuWeatherTypeVisibility() {
		if ( mWeatherOpacity_fl.getVisibility() == View.VISIBLE) {
			//GONE
			hideWeatherTypeMenu();
			mWeatherOpacity_fl.setVisibility(View.GONE);
		}else{
			//VISIBLE The base
			mWeatherOpacity_fl.setVisibility(View.VISIBLE);
			// The #AARRGGBB form puts alpha B3 (179 of 255, about 70%) in front, so the map stays
			// partly visible behind the overlay.
			mWeatherOpacity_fl.setBackgroundColor(Color.parseColor("#B31B3C63"));
			closeWeatherFragment(mWeatherOpacity_fl);
			showWeatherTypeMenu();
		}
	}

	/**
	 * A click anywhere on the overlay hides it. Each call replaces the overlay's previous click
	 * listener.
	 */
	private void closeWeatherFragment(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWeatherOpacity_fl.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The fade-out runs for 2000 ms against 500 ms for the fade-in. INVISIBLE keeps the menu's
	 * layout space reserved.
	 */
	private void hideWeatherTypeMenu() {
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(2000);
		mWeatherTypes_ll.setAnimation(anim);
		mWeatherTypes_ll.setVisibility(View.INVISIBLE);
	}
	private void showWeatherTypeMenu() {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		mWeatherTypes_ll.setAnimation(anim);
		mWeatherTypes_ll.setVisibility(View.VISIBLE);
	}


	public static myGeoPoint takeMapCenterLocation() {
		return mMapCenterPoint;
	}

	private void initMapCenter() {
		// A new point is built from the current latitude and longitude, so the stored centre is a
		// separate object from the one the map returns.
		mMapCenterPoint = new myGeoPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
	}

	public static myGeoPoint takeLastTouchedLocation()	{ return mTouchedPoint; }

	/**
	 * Extracts every entry of the archive into dirKMZTEMP. Returns false on the first IOException,
	 * and files already written are left in place. An archive with no entries still returns true.
	 */
	public static boolean unzipArchive(String filePath)
	{
		File archive = new File(filePath);

		String outputDir = dirKMZTEMP;
		new File(outputDir).mkdirs();
		// The trailing slash lets each entry name be appended directly, making it a child of the
		// output folder.
		outputDir += "/";

		try {
			// Entries are copied in chunks of at most 1024 bytes. Only the bytes actually read are
			// written, so a short final chunk is handled.
			byte[] buffer = new byte[1024];
			// The separator is appended before the prefix test so that a sibling folder whose name
			// merely begins with the output folder's name does not pass the check.
			String canonicalOutputDir = new File(outputDir).getCanonicalPath() + File.separator;

			FileInputStream fis = new FileInputStream(archive);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			int count;
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				// Skip entries that would be written outside the output folder
				if (!new File(outputDir + filename).getCanonicalPath().startsWith(canonicalOutputDir)) {
					zis.closeEntry();
					continue;
				}

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					new File(outputDir + filename).mkdirs();
					continue;
				}
				if(filename.contains("/")) {
					String folders[] = filename.split("/");
					for(String folder: folders){
						File f = new File(outputDir + folder);
						if(!folder.contains(".") && !f.exists()){
							f.mkdirs();
							Log.d("created folder", folder);
						}

					}
				}
				FileOutputStream fout = new FileOutputStream(outputDir + filename);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.close();
				zis.closeEntry();
			}
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Downloads again only the downloaded tiles whose source contains "usace", compared
	 * case-insensitively. The list of downloaded tiles is loaded once and kept. If loading yields
	 * null, it is tried again on the next call.
	 */
	private void downloadUSACE() {
		//Take all the tiles that are already downloaded
		if (mListOfDownloadeTiles == null)
			mListOfDownloadeTiles = GECTileManager.loadListOfDownloadedTiles();

		ArrayList<GECTile> list = new ArrayList<GECTile>();

		if (mListOfDownloadeTiles != null && mListOfDownloadeTiles.size()>0) {
			for (String key : mListOfDownloadeTiles) {
				MapTileGEC tile = MapTileGEC.filenameToTile(key, 1);

				String source = TilesDatabaseHelper.getDatabase().tileExtraInApps(tile);
				if (source.toLowerCase().contains("usace")) {
					list.add(new GECTile(tile));
				}
			}
		}
		// The grid is entered, shown and set to the download state before startDownload is called.
		// With no matching tiles, nothing in the view changes.
		if (list.size()>0){
			setViewsEnterGrid();
			mGridIsShown = true;
			showGrid(true);
			setViewsEnableStartDownload();
			setViewsStartDownload();
			startDownload(list, true);
		}
	}


	private void refreshExternalDataDisplay()
	{
		// The panels may not be bound yet. In that case nothing is refreshed.
		if (mDepthData_fl == null || mWindData_fl == null || mAISData_fl == null)
		    return;

			if (mPrefs.getBoolean("wifiConnectionsOn", false)){
				refreshExternalWindData();
				refreshExternalDepthData();
				refreshAISData();
			}
			else {
				// Without the Wi-Fi connection, only anchor-alarm wind or depth keeps the panels.
				// In this branch the AIS panel's visibility is left unchanged.
				if ( (AnchorAlarmManager.get() != null) && (AnchorAlarmManager.get().depthAvailable() || AnchorAlarmManager.get().windAvailable())) {
					refreshExternalWindData();
					refreshExternalDepthData();
				}
				else {
					mDepthData_fl.setVisibility(View.GONE);
					mWindData_fl.setVisibility(View.GONE);
					mAISData_fl.setVisibility(View.GONE);
				}
			}
	}
	private void refreshExternalWindData()
	{
		Log.i("MapFragmentClass", "WIND : Entered Refresh Wind Data");
		
		// Wind is shown only when some source supplies it and the grid, the weather legend and a
		// lack of screen space do not hide it.
		if ((ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.Wind_Data) ||
			(AnchorAlarmManager.get() != null && AnchorAlarmManager.get().windAvailable())) &&
			!mGridIsShown && spaceForExternalDataWindowOnDevice() && !WeatherManager.get().drawLegendaActive())
				mWindData_fl.setVisibility(View.VISIBLE);
		else
			mWindData_fl.setVisibility(View.GONE);

		
		// Even when the visibility test above passed, the panel is hidden again if
		// ExternalDataManager has no wind value.
		if (ExternalDataManager.get(getContext()).mWindIsAvailable) {
			double dSpeed = ExternalDataManager.get(getContext()).mWindSpeed;
			float speed = (float)dSpeed;
			Log.i("MapFragmentClass", "WIND : Entered Wind Data Update with Speed: " + speed );

			if (ExternalDataManager.get(getContext()).mWindIsApparent) 
				mWindType_tv.setText(R.string.wind_app);
			else
				mWindType_tv.setText(R.string.wind_true);
				
			mWindSpee_tv.setText(Utility.spannableStringForUnits(Utility.speedString(speed), getContext()));

			// A speed of zero or below has no meaningful direction, so a placeholder is shown
			// instead.
			if (speed > 0) {
				// Let's update the WIND direction field in the compass tile
				if (ExternalDataManager.get(getContext()).mWindDirIsAngle) 
					mWindAngle_tv.setText(Utility.spannableStringForUnits(Utility.indicationString(ExternalDataManager.get(getContext()).mWindDir), getContext()));
				else {
					// compass type 1: magnetic
					if (mPrefs.getInt("gec_compass_type", 0) == 1) 
					{
						// The stored direction is true, so the declination correction is
						// subtracted to give a magnetic value. A compass type of 0, the default,
						// keeps it true.
						double dMagHeading = ExternalDataManager.get(getContext()).mWindDir - Utility.getMagneticDeclinationCorrection();
						mWindAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(dMagHeading, MyHeadingUnits.MagneticHeadingUnit), getContext()));
					}
					else
						mWindAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(ExternalDataManager.get(getContext()).mWindDir, MyHeadingUnits.TrueHeadingUnit), getContext()));
				}					
			}
			else 
				mWindAngle_tv.setText(Utility.spannableStringForUnits("- - -", getContext()));
		}
		else 
			mWindData_fl.setVisibility(View.GONE);
	}
	
	private void refreshCompassView(float degrees, int compasType)
	{
		if  (mCompassData_fl == null || ConnectionServer.get(getActivity()) == null)
			return;

		// The compass is shown when there is a GPS fix in rotation mode 0, or when heading data
		// arrives from the connection server or the anchor alarm.
		if ((mGPSStatus == LocationProvider.AVAILABLE && mRotationMode == 0) ||
			ConnectionServer.get(getActivity()).isReceivingDataForType(DataElem.DataType.Heading_Data) ||
			(AnchorAlarmManager.get() != null && AnchorAlarmManager.get().headingAvailable())            ) {
			if (!mGridIsShown && spaceForExternalDataWindowOnDevice() && WeatherManager.get() != null && ! WeatherManager.get().drawLegendaActive()) {
				mCompassData_fl.setVisibility(View.VISIBLE);
				// A negative angle leaves the previous text in place while the panel stays
				// visible.
				if (degrees >= 0) {
					// compass type 1: magnetic
					if (compasType == 1){
						mCompassAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(degrees, MyHeadingUnits.MagneticHeadingUnit), getContext()));
						mCompassTitle_tv.setText(getResources().getString(R.string.elem_heading_label));
					}
					else {
						mCompassAngle_tv.setText(Utility.spannableStringForUnits(Utility.directionString(degrees, MyHeadingUnits.TrueHeadingUnit), getContext()));
						mCompassTitle_tv.setText(getResources().getString(R.string.elem_heading_label));
					}
				}
			}
			else
				mCompassData_fl.setVisibility(View.GONE);	
		}
		else
			mCompassData_fl.setVisibility(View.GONE);
	}
	
	private void disableCompassView()
	{
		if  (mCompassData_fl != null)
			mCompassData_fl.setVisibility(View.GONE);
	}
	
	/**
	 * The flag is true only while the tab is switched here. It must be cleared afterwards, or
	 * later tab changes would also see it set.
	 */
	private void setEditModeTab()
	{
		if (RouteManager.get().isEditingModeAuto())//smart
		{
			ignoreTabChange = true;
			tb_editOptions.setCurrentTabByTag("Smart");
			ignoreTabChange = false;
		}
		else
		{
			ignoreTabChange = true;
			tb_editOptions.setCurrentTabByTag("Manual");
			ignoreTabChange = false;
		}
	}
}
