package com.ixvimex.constants;

/**
 * Base addresses (scheme and host) of the remote servers the app reaches; every server URL in the
 * code is one of these plus a path. The defaults are the code's own addresses. The one setting,
 * the system property ixvimex.server.base (e.g. http://127.0.0.1:8765), replaces the scheme and
 * host of every base, so runs and tests reach the stand-in server (com.ixvimex.standin) instead.
 */
public final class ServerBase {

    /** App service: accounts, purchases, uploads, live sharing. */
    public static final String APP = base("https://www.appservice.example");
    /** Account web app: login page, folder viewer. */
    public static final String WEB = base("https://www.chartviewer.example");
    public static final String MAIL = base("https://api.mailservice.example");
    /** Public-folder files. */
    public static final String FOLDERS = base("https://www.maps.example");
    /** Sail250 database and tall-ship icons. */
    public static final String MAPS = base("https://maps.example");
    public static final String TALLSHIPS = base("https://tallships.example");
    public static final String FLAGS = base("https://flags.example");
    /** Coast-guard LNM databases. */
    public static final String MAPSERVER = base("https://mapserver.example");
    public static final String LNM = base("https://lnm.example");
    /** Profile pages. */
    public static final String SEAMAPS = base("https://www.seamaps.example");
    public static final String LANDMAPS = base("https://www.landmaps.example");
    /** ActiveCaptain single sign-on. */
    public static final String SSO = base("https://sso.garmin.com");
    public static final String TRAILS = base("https://www.trailportal.example");
    /** Trail map site, its logos and tracks. */
    public static final String TRAILMAPS = base("https://www.globalterramaps.com");
    public static final String GEONAMES = base("http://api.geonames.org");
    public static final String TELEGRAM = base("https://api.telegram.org");

    private ServerBase() {
    }

    private static String base(String address) {
        return System.getProperty("ixvimex.server.base", address);
    }
}
