package com.ixvimex.constants;

import android.content.Context;

import com.ixvimex.ApplicationContextProvider;

import java.io.File;

/**
 * Build flags, defaults and folders of this build (com.ixvimex.MarineApp.WorldViewerLite: the Lite
 * AquaMap vector-chart app). Flags are the strings "True"/"False", compared with equals("True").
 *
 * Folders: absolute paths under one base folder, the app's files dir
 * (ApplicationContextProvider.getContext().getFilesDir()), fixed when this interface is first
 * initialised (first read of a non-literal field). The Application sets its context in
 * attachBaseContext, before any component runs, so the base is known by then; without a context
 * (plain JVM code) the base is <java.io.tmpdir>/ixvimex. Each folder is created when missing.
 *
 * Servers: built on the bases of ServerBase (app service, account web app), which a system property
 * points at 127.0.0.1 for runs and tests.
 */
public interface MobileAppConstants {

    // ---- build flags ----
    String APPTYPE = "AquaMap";
    String APPMAPSTYPE = "Vector";
    String bundleID = "WorldViewerLite";
    String IS_LITE_APP = "True";
    String IS_MAP_BUNDLE = "False";
    String ISINAPP = "True";
    String INAPP_PRO = "True";
    String HAS_TIDES = "True";
    String HAS_OVERLAY = "True";
    String HAS_SHADING = "False";
    String HAS_EXTRA = "True";
    boolean DEBUG = false;
    boolean AUTOPILOT = true;

    // ---- servers (bases in ServerBase, one per host family) ----
    String SERVER = ServerBase.APP;
    String WEATHER_SERVER_PATH = ServerBase.APP + "/Weather";
    String LOGINURLFULL = ServerBase.WEB + "/MBViewerNew.html?layer=2&from=app&udw=1";
    /** Basic-auth value for the map server: none in this build. */
    char[] encodedAuthMapServer = new char[0];

    // ---- folders ----
    String mobileAssetDir = folder("MyAssets");
    String mobileAppTmpDir = folder("tmp");
    String inAppHlpDir = folder("MyAssets/InAppHelp");
    String dirTILES = folder("Tiles");
    String dirMBTILES0 = folder("MBTiles0");
    String dirMBTILES1 = folder("MBTiles1");
    String dirOverlayTiles = folder("OverlayTiles");
    String dirShadingTiles = folder("ShadingTiles");
    String dirExtraTiles = folder("ExtraTiles");
    String dirKMZTEMP = folder("KMZTemp");
    String dirSHARING = folder("Sharing");
    String dirMarkersImages = folder("MarkersImages");
    String dirIMAGEFH = folder("ImagesFH");
    String dirWGData = folder("WGData");
    String dirARBlackWhiteBD = folder("ARBlackWhite");
    String csbNoaaDir = folder("CSBNoaa");

    // ---- zoom levels ----
    int VECTORTILEZOOMLEVEL = 8;
    int MBTILEZOOMLEVEL = 6;
    int ZOOMFORTC = 7;
    int ZOOMFORTCDETAILED = 10;
    int ZOOM_AIS = 7;
    int ZOOM_FOR_AIS_NAMES = 12;
    int ZOOM_FOR_MARKER_NAMES = 12;
    int WGZOOM_FOR_NAMES = 12;
    int ACZOOMSTARTDISPLAY = 9;
    int WGZOOMSTARTDISPLAY = 9;

    // ---- search boxes: half side in degrees for a 1024 px screen side ----
    double AISBOUNDARYHALFSIDE = 0.5;
    double TCBOUNDARYHALFSIDE = 1.0;
    double WGBOUNDARYHALFSIDE = 0.5;
    double FRIENDSBOUNDARYHALFSIDE = 1.0;

    // ---- sizes (seek bar values 0..80, scale (v+70)/100) and other defaults ----
    Integer PREFS_USERDATA_MARKERWIDTH_DEFAULT = 30;
    int MAPICONS_SIZE_DEFAULT = 30;
    int MAPTEXT_SIZE_DEFAULT = 30;
    int PREFS_USERDATA_LINESWIDTH_DEFAULT = 5;
    int PREFS_USERDATA_HEADLINE_DEFAULT = 30;
    int PREFS_LOCATION_ICON_SIZE_DEFAULT = 30;
    /** minutes */
    int DEFAULT_MYBOAT_TIMESTICK = 10;
    int LITE_NUMBEROFTILES = 3;
    int FRIENDSTOTALINTERESTS = 10;
    /** metres */
    float DEFAULT_AIS_CPA = 926.0f;
    float DEFAULT_MYBOAT_VRM = 0.0f;
    Float PREFS_ROUTEEXPLORER_ANCHORAGEMINDISTANCE_DEFAULT = 1852.0f;
    Float PREFS_ROUTEEXPLORER_HAZARDMINDISTANCE_DEFAULT = 500.0f;
    Float PREFS_ROUTEEXPLORER_MARINAMINDISTANCE_DEFAULT = 1852.0f;
    Float PREFS_ROUTEEXPLORER_MARINANOFUELMINDISTANCE_DEFAULT = 1852.0f;
    float SR_DRAFTMARGIN_DEFAULT = 0.5f;
    float SR_HEIGHTMARGIN_DEFAULT = 1.0f;
    /** m/s */
    double MINSPEEDTOAVOIDFLICKER = 0.5;
    /** metres */
    double PREFS_PAIRBRIDGEINTERSECTIONWITHEOMARKERCOORD = 200.0;

    // ---- route manager states and edit modes ----
    Integer ROUTEMANAGER_STATUS_IDLE = 0;
    Integer ROUTEMANAGER_STATUS_EDITING = 1;
    Integer ROUTEMANAGER_STATUS_NAVIGATION = 2;
    int ROUTEMANAGER_EDITMODE_MANUAL = 0;
    int ROUTEMANAGER_EDITMODE_AUTO = 1;

    enum MyHeadingUnits { MagneticHeadingUnit, TrueHeadingUnit }

    /** The named folder under the base folder, created when missing. */
    private static String folder(String name) {
        Context context = ApplicationContextProvider.getContext();
        File base = (context != null) ? context.getFilesDir()
                : new File(System.getProperty("java.io.tmpdir"), "ixvimex");
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
