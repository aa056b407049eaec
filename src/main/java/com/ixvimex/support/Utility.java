package com.ixvimex.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.location.Location;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCInterface.myGeoPoint;
import com.ixvimex.GCInterface.myGeometryMath;
import com.ixvimex.constants.MobileAppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Unit handling and text formatting shared by the whole app, plus small file helpers.
 *
 * Values are kept in SI units (metres, m/s, litres, litres per hour, degrees Celsius) and shown in
 * the units chosen in the settings, stored as enum ordinals in the app prefs: "distUnit",
 * "depthUnit", "fuelUnit", "temperatureUnit". The distance unit also sets the speed unit (km/h,
 * mph, kn) and the unit of short distances (m for km and NM+m, ft for mi and NM). The depth unit
 * also sets the unit of altitudes and boat sizes. Coordinates follow the pref "Seconds":
 * "Second" for degrees, minutes and seconds, "Minute" for degrees and decimal minutes.
 */
public class Utility {

    private static final String TAG = "Utility";
    private static final String PREFS = "com.ixvimex.mobileApp.prefs";

    private static final double METERS_PER_KM = 1000.0;
    private static final double METERS_PER_MILE = 1609.344;
    private static final double METERS_PER_NM = 1852.0;
    private static final double FEET_PER_METER = 3.280839895;
    private static final double LITERS_PER_GALLON = 3.785411784;

    public enum lenghtUnitEnum { lenghtUnitKm, lenghtUnitMi, lenghtUnitNm, lenghtUnitNmmt }

    public enum depthUnitEnum { depthUnitFeet, depthUnitMeters }

    public enum fuelUnitEnum { fuelUnitLiters, fuelUnitGallon }

    public enum temperatureUnitEnum { FahrenheitTempUnit, CelsiusTempUnit }

    /** A position as degrees, minutes, seconds and hundredths of a second, with N/S and E/W. */
    public static class splittedPosition {
        public int LatDegrees, LatMinutes, LatSeconds, LatCents;
        public char LatDirection = 'N';
        public int LongDegrees, LongMinutes, LongSeconds, LongCents;
        public char LongDirection = 'E';
    }

    /** A position as degrees and minutes with four decimal digits of minute, with N/S and E/W. */
    public static class splittedPositionPrime {
        public int LatDegreesPrime, LatMinutesPrime, LatDecimal1Prime, LatDecimal2Prime, LatDecimal3Prime, LatDecimal4Prime;
        public char LatDirectionPrime = 'N';
        public int LongDegreesPrime, LongMinutesPrime, LongDecimal1Prime, LongDecimal2Prime, LongDecimal3Prime, LongDecimal4Prime;
        public char LongDirectionPrime = 'E';
    }

    private static SharedPreferences prefs() {
        return ApplicationContextProvider.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static <E extends Enum<E>> E unitFromPrefs(String key, E[] values, E unset) {
        int ordinal = prefs().getInt(key, -1);
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : unset;
    }

    private static void sendEvent(String action) {
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(new Intent(action));
    }

    // ------------------------------------------------------------------ units

    /** Unset: nautical miles. */
    public static lenghtUnitEnum getDistanceUnit() {
        return unitFromPrefs("distUnit", lenghtUnitEnum.values(), lenghtUnitEnum.lenghtUnitNm);
    }

    /** Stores the unit and tells the screens (Gec_Event_UnitChanged). */
    public static void setDistanceUnit(lenghtUnitEnum unit) {
        prefs().edit().putInt("distUnit", unit.ordinal()).apply();
        sendEvent("Gec_Event_UnitChanged");
    }

    /** Unset: feet. */
    public static depthUnitEnum getDepthUnit() {
        return unitFromPrefs("depthUnit", depthUnitEnum.values(), depthUnitEnum.depthUnitFeet);
    }

    /** Stores the unit; the caller announces it with sendUnitChangedEvent. */
    public static void setDepthUnit(depthUnitEnum unit) {
        prefs().edit().putInt("depthUnit", unit.ordinal()).apply();
    }

    /** From the settings tab tags "feet" and "meter". */
    public static void setMapDepthUnit(String tag) {
        setDepthUnit("feet".equals(tag) ? depthUnitEnum.depthUnitFeet : depthUnitEnum.depthUnitMeters);
        sendUnitChangedEvent();
    }

    /** Tells the screens that the depth unit changed (Gec_Event_UnitDepthChanged). */
    public static void sendUnitChangedEvent() {
        sendEvent("Gec_Event_UnitDepthChanged");
    }

    /** Unset: litres. */
    public static fuelUnitEnum getFuelUnit() {
        return unitFromPrefs("fuelUnit", fuelUnitEnum.values(), fuelUnitEnum.fuelUnitLiters);
    }

    public static void setFuelUnit(fuelUnitEnum unit) {
        prefs().edit().putInt("fuelUnit", unit.ordinal()).apply();
    }

    /** Unset: Celsius. */
    public static temperatureUnitEnum getTemperatureUnit() {
        return unitFromPrefs("temperatureUnit", temperatureUnitEnum.values(), temperatureUnitEnum.CelsiusTempUnit);
    }

    /** Stores the unit and tells the screens (Gec_Event_UnitChanged). */
    public static void setTemperatureUnit(temperatureUnitEnum unit) {
        prefs().edit().putInt("temperatureUnit", unit.ordinal()).apply();
        sendEvent("Gec_Event_UnitChanged");
    }

    public static LocaleData.MeasurementSystem getMeasurementSystemUsed() {
        return LocaleData.getMeasurementSystem(ULocale.getDefault());
    }

    // ------------------------------------------------------------------ distance and speed

    private static String number(double value) {
        double abs = Math.abs(value);
        if (abs < 10)
            return String.format(Locale.getDefault(), "%.2f", value);
        if (abs < 100)
            return String.format(Locale.getDefault(), "%.1f", value);
        return String.format(Locale.getDefault(), "%.0f", value);
    }

    private static boolean shortInMeters() {
        lenghtUnitEnum unit = getDistanceUnit();
        return unit == lenghtUnitEnum.lenghtUnitKm || unit == lenghtUnitEnum.lenghtUnitNmmt;
    }

    /**
     * meters in the distance unit. Distances under 1 km / 0.1 mi / 0.1 NM are shown in the short
     * unit (m or ft) whatever smallUnits is: callers pass false for lengths and true for totals.
     * -1, the distance of a friend while its position or the fix is not known, and Float.MAX_VALUE,
     * an AIS target's CPA before the boat's own fix, are "- - -".
     */
    public static String distanceString(double meters, boolean smallUnits) {
        if (meters == -1 || meters == Float.MAX_VALUE)
            return "- - -";
        switch (getDistanceUnit()) {
            case lenghtUnitKm:
                if (Math.abs(meters) < METERS_PER_KM)
                    return String.format(Locale.getDefault(), "%.0f m", meters);
                return number(meters / METERS_PER_KM) + " km";
            case lenghtUnitMi:
                if (Math.abs(meters) < 0.1 * METERS_PER_MILE)
                    return String.format(Locale.getDefault(), "%.0f ft", meters * FEET_PER_METER);
                return number(meters / METERS_PER_MILE) + " mi";
            default:
                if (Math.abs(meters) < 0.1 * METERS_PER_NM)
                    return shortInMeters() ? String.format(Locale.getDefault(), "%.0f m", meters)
                            : String.format(Locale.getDefault(), "%.0f ft", meters * FEET_PER_METER);
                return number(meters / METERS_PER_NM) + " NM";
        }
    }

    /** meters in the short unit (m or ft), without the unit. */
    public static String distanceStringNumber(double meters) {
        return String.format(Locale.getDefault(), "%.0f", shortInMeters() ? meters : meters * FEET_PER_METER);
    }

    /** The short distance unit: "m" or "ft". */
    public static String distanceStringUnit() {
        return shortInMeters() ? "m" : "ft";
    }

    private static double speedFactor() {
        switch (getDistanceUnit()) {
            case lenghtUnitKm:
                return 3.6;
            case lenghtUnitMi:
                return 3600.0 / METERS_PER_MILE;
            default:
                return 3600.0 / METERS_PER_NM;
        }
    }

    /** m/s in the speed unit, one decimal, with the unit; -1, a speed not known (no fix yet), is "- - -". */
    public static String speedString(double metersPerSecond) {
        if (metersPerSecond == -1)
            return "- - -";
        return speedStringNumber(metersPerSecond) + " " + speedStringUnit(metersPerSecond);
    }

    public static String speedStringNumber(double metersPerSecond) {
        return String.format(Locale.getDefault(), "%.1f", metersPerSecond * speedFactor());
    }

    /** The speed unit: "km/h", "mph" or "kn". */
    public static String speedStringUnit(double metersPerSecond) {
        switch (getDistanceUnit()) {
            case lenghtUnitKm:
                return "km/h";
            case lenghtUnitMi:
                return "mph";
            default:
                return "kn";
        }
    }

    /** A speed typed in the speed unit, in m/s. */
    public static float speedMS(float displayed) {
        return (float) (displayed / speedFactor());
    }

    /** Velocity made good, shown like a speed. */
    public static String speedVMGString(double metersPerSecond) {
        return "VMG " + speedString(metersPerSecond);
    }

    // ------------------------------------------------------------------ depth, altitude, weather

    private static boolean depthInFeet() {
        return getDepthUnit() == depthUnitEnum.depthUnitFeet;
    }

    private static double toDepthUnit(double meters) {
        return depthInFeet() ? meters * FEET_PER_METER : meters;
    }

    /** meters in the depth unit, one decimal, with the unit ("12.3 m"). */
    public static String depthString(double meters) {
        return depthStringNumber(meters) + " " + depthStringUnit();
    }

    public static String depthStringNumber(double meters) {
        return String.format(Locale.getDefault(), "%.1f", toDepthUnit(meters));
    }

    /** The depth unit: "m" or "ft". */
    public static String depthStringUnit() {
        return depthInFeet() ? "ft" : "m";
    }

    /** A value typed in the depth unit, in metres. */
    public static float depthMeter(float displayed) {
        return (float) (depthInFeet() ? displayed / FEET_PER_METER : displayed);
    }

    /** meters in the depth unit with two decimals. */
    public static String depthStringHiResForBob(double meters) {
        return String.format(Locale.getDefault(), "%.2f", toDepthUnit(meters)) + " " + depthStringUnit();
    }

    /** An altitude in metres, whole units of the depth unit. */
    public static String altString(double meters) {
        return String.format(Locale.getDefault(), "%.0f", toDepthUnit(meters)) + " " + depthStringUnit();
    }

    /** celsius in the temperature unit ("18.5 °C"). */
    public static String temperatureString(double celsius) {
        if (getTemperatureUnit() == temperatureUnitEnum.FahrenheitTempUnit)
            return String.format(Locale.getDefault(), "%.1f °F", celsius * 9.0 / 5.0 + 32.0);
        return String.format(Locale.getDefault(), "%.1f °C", celsius);
    }

    /** Sea salinity in practical salinity units. */
    public static String salinityString(double psu) {
        return String.format(Locale.getDefault(), "%.1f psu", psu);
    }

    // ------------------------------------------------------------------ fuel

    private static boolean fuelInGallons() {
        return getFuelUnit() == fuelUnitEnum.fuelUnitGallon;
    }

    /** A quantity in litres, in the fuel unit. */
    public static String fuelTotString(double liters) {
        if (fuelInGallons())
            return String.format(Locale.getDefault(), "%.1f gal", liters / LITERS_PER_GALLON);
        return String.format(Locale.getDefault(), "%.1f l", liters);
    }

    /** A consumption in l/h, in the fuel unit, with the unit. */
    public static String fuelRateString(double litersPerHour) {
        return fuelRateStringNumber(litersPerHour) + " " + fuelRateStringUnit(litersPerHour);
    }

    public static String fuelRateStringNumber(double litersPerHour) {
        return String.format(Locale.getDefault(), "%.1f", fuelInGallons() ? litersPerHour / LITERS_PER_GALLON : litersPerHour);
    }

    /** "l/h" or "gal/h". */
    public static String fuelRateStringUnit(double litersPerHour) {
        return fuelInGallons() ? "gal/h" : "l/h";
    }

    /** A consumption typed in the fuel unit, in l/h. */
    public static float fuelRateLH(float displayed) {
        return (float) (fuelInGallons() ? displayed * LITERS_PER_GALLON : displayed);
    }

    // ------------------------------------------------------------------ directions

    private static double normalizeDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d < 0)
            d += 360.0;
        return Math.round(d) % 360;
    }

    /** "045°T" or "045°M". */
    public static String directionString(double degrees, MobileAppConstants.MyHeadingUnits unit) {
        return String.format(Locale.US, "%03.0f°", normalizeDegrees(degrees))
                + (unit == MobileAppConstants.MyHeadingUnits.MagneticHeadingUnit ? "M" : "T");
    }

    /** "045°T" with trueNorthMark, "045°" without; Float.MAX_VALUE, a bearing not known, is "- - -". */
    public static String directionString(double degrees, boolean trueNorthMark) {
        if (degrees == Float.MAX_VALUE)
            return "- - -";
        return String.format(Locale.US, "%03.0f°", normalizeDegrees(degrees)) + (trueNorthMark ? "T" : "");
    }

    /** An angle from the bow: starboard for 0..180, port for 180..360 ("45° STB"). */
    public static String indicationString(double degrees) {
        double d = normalizeDegrees(degrees);
        if (d == 0 || d == 180)
            return String.format(Locale.US, "%.0f°", d);
        return d < 180 ? String.format(Locale.US, "%.0f° STB", d) : String.format(Locale.US, "%.0f° PRT", 360 - d);
    }

    /**
     * Declination at the last known position today, in degrees (east positive): true = magnetic +
     * declination. 0 without a position.
     */
    public static float getMagneticDeclinationCorrection() {
        Location location = LocationUpdatesService.takeLastLocation();
        if (location == null)
            return 0f;
        GeomagneticField field = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis());
        return field.getDeclination();
    }

    // ------------------------------------------------------------------ times

    /** A duration in seconds: "2d 03h", "1h 05m", "4m 09s" or "12s"; Float.MAX_VALUE, an AIS target's TCPA not known, is "- - -". */
    public static String elapsedTimeString(double seconds) {
        if (seconds == Float.MAX_VALUE)
            return "- - -";
        long s = Math.max(0, Math.round(seconds));
        long days = s / 86400, hours = (s % 86400) / 3600, minutes = (s % 3600) / 60, secs = s % 60;
        if (days > 0)
            return String.format(Locale.US, "%dd %02dh", days, hours);
        if (hours > 0)
            return String.format(Locale.US, "%dh %02dm", hours, minutes);
        if (minutes > 0)
            return String.format(Locale.US, "%dm %02ds", minutes, secs);
        return String.format(Locale.US, "%ds", secs);
    }

    public static String formatDurationMillis(long millis) {
        return elapsedTimeString(millis / 1000.0);
    }

    public static String minutesString(int minutes) {
        return String.valueOf(minutes);
    }

    /** The local clock time "HH:mm". */
    public static String clockTimeString(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /** An ISO 8601 date or date-time (UTC when no offset is given) in epoch seconds; -1 if unreadable. */
    public static long iso8601Epoch(String text) {
        if (text == null)
            return -1;
        String value = text.trim().replace(' ', 'T');
        try {
            return OffsetDateTime.parse(value).toEpochSecond();
        } catch (RuntimeException ignored) {
        }
        try {
            return LocalDateTime.parse(value).toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException ignored) {
        }
        try {
            return LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------ spans

    /**
     * Shows the unit words of a value text smaller: every run of non-digit characters that follows
     * a digit (after an optional space) and ends at a space or at the end, e.g. "12.3 NM", "045°T",
     * "1h 05m".
     */
    private static Spannable smallUnits(CharSequence text) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        String s = span.toString();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (!Character.isDigit(c) && c != ' ' && i > 0) {
                int prev = i - 1;
                if (s.charAt(prev) == ' ' && prev > 0)
                    prev--;
                if (Character.isDigit(s.charAt(prev))) {
                    int end = i;
                    while (end < s.length() && s.charAt(end) != ' ' && !Character.isDigit(s.charAt(end)))
                        end++;
                    boolean separator = (c == '.' || c == ',' || c == ':') && end < s.length() && Character.isDigit(s.charAt(end)) && end == i + 1;
                    if (!separator)
                        span.setSpan(new RelativeSizeSpan(0.6f), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = end;
                    continue;
                }
            }
            i++;
        }
        return span;
    }

    public static Spannable spannableStringForUnits(CharSequence text, Context context) {
        return smallUnits(text);
    }

    public static Spannable spannableStringForTimeString(CharSequence text, Context context) {
        return smallUnits(text);
    }

    // ------------------------------------------------------------------ coordinates

    public static splittedPosition splitLatLonInComponents(myGeoPoint point) {
        splittedPosition p = new splittedPosition();
        long lat = Math.round(Math.abs(point.getLatitude()) * 360000.0);
        long lon = Math.round(Math.abs(point.getLongitude()) * 360000.0);
        p.LatDegrees = (int) (lat / 360000);
        p.LatMinutes = (int) (lat / 6000 % 60);
        p.LatSeconds = (int) (lat / 100 % 60);
        p.LatCents = (int) (lat % 100);
        p.LatDirection = point.getLatitude() < 0 ? 'S' : 'N';
        p.LongDegrees = (int) (lon / 360000);
        p.LongMinutes = (int) (lon / 6000 % 60);
        p.LongSeconds = (int) (lon / 100 % 60);
        p.LongCents = (int) (lon % 100);
        p.LongDirection = point.getLongitude() < 0 ? 'W' : 'E';
        return p;
    }

    public static myGeoPoint makeLatLonFromComponents(splittedPosition p) {
        double lat = p.LatDegrees + p.LatMinutes / 60.0 + (p.LatSeconds + p.LatCents / 100.0) / 3600.0;
        double lon = p.LongDegrees + p.LongMinutes / 60.0 + (p.LongSeconds + p.LongCents / 100.0) / 3600.0;
        return new myGeoPoint(p.LatDirection == 'S' ? -lat : lat, p.LongDirection == 'W' ? -lon : lon);
    }

    public static splittedPositionPrime splitLatLonInComponentsPrime(myGeoPoint point) {
        splittedPositionPrime p = new splittedPositionPrime();
        long lat = Math.round(Math.abs(point.getLatitude()) * 600000.0);
        long lon = Math.round(Math.abs(point.getLongitude()) * 600000.0);
        p.LatDegreesPrime = (int) (lat / 600000);
        p.LatMinutesPrime = (int) (lat / 10000 % 60);
        p.LatDecimal1Prime = (int) (lat / 1000 % 10);
        p.LatDecimal2Prime = (int) (lat / 100 % 10);
        p.LatDecimal3Prime = (int) (lat / 10 % 10);
        p.LatDecimal4Prime = (int) (lat % 10);
        p.LatDirectionPrime = point.getLatitude() < 0 ? 'S' : 'N';
        p.LongDegreesPrime = (int) (lon / 600000);
        p.LongMinutesPrime = (int) (lon / 10000 % 60);
        p.LongDecimal1Prime = (int) (lon / 1000 % 10);
        p.LongDecimal2Prime = (int) (lon / 100 % 10);
        p.LongDecimal3Prime = (int) (lon / 10 % 10);
        p.LongDecimal4Prime = (int) (lon % 10);
        p.LongDirectionPrime = point.getLongitude() < 0 ? 'W' : 'E';
        return p;
    }

    public static myGeoPoint makeLatLonFromComponentsPrime(splittedPositionPrime p) {
        double latMin = p.LatMinutesPrime + p.LatDecimal1Prime / 10.0 + p.LatDecimal2Prime / 100.0
                + p.LatDecimal3Prime / 1000.0 + p.LatDecimal4Prime / 10000.0;
        double lonMin = p.LongMinutesPrime + p.LongDecimal1Prime / 10.0 + p.LongDecimal2Prime / 100.0
                + p.LongDecimal3Prime / 1000.0 + p.LongDecimal4Prime / 10000.0;
        double lat = p.LatDegreesPrime + latMin / 60.0;
        double lon = p.LongDegreesPrime + lonMin / 60.0;
        return new myGeoPoint(p.LatDirectionPrime == 'S' ? -lat : lat, p.LongDirectionPrime == 'W' ? -lon : lon);
    }

    /** 45°30'15.25"N */
    public static String shortformatCoordinateLatitude(double latitude) {
        splittedPosition p = splitLatLonInComponents(new myGeoPoint(latitude, 0));
        return String.format(Locale.US, "%02d°%02d'%02d.%02d\"%c", p.LatDegrees, p.LatMinutes, p.LatSeconds, p.LatCents, p.LatDirection);
    }

    /** 009°10'05.50"E */
    public static String shortformatCoordinateLongitude(double longitude) {
        splittedPosition p = splitLatLonInComponents(new myGeoPoint(0, longitude));
        return String.format(Locale.US, "%03d°%02d'%02d.%02d\"%c", p.LongDegrees, p.LongMinutes, p.LongSeconds, p.LongCents, p.LongDirection);
    }

    /** N 45° 30' 15.25" */
    public static String formatCoordinateLatitude(double latitude) {
        splittedPosition p = splitLatLonInComponents(new myGeoPoint(latitude, 0));
        return String.format(Locale.US, "%c %02d° %02d' %02d.%02d\"", p.LatDirection, p.LatDegrees, p.LatMinutes, p.LatSeconds, p.LatCents);
    }

    /** E 009° 10' 05.50" */
    public static String formatCoordinateLongitude(double longitude) {
        splittedPosition p = splitLatLonInComponents(new myGeoPoint(0, longitude));
        return String.format(Locale.US, "%c %03d° %02d' %02d.%02d\"", p.LongDirection, p.LongDegrees, p.LongMinutes, p.LongSeconds, p.LongCents);
    }

    /** 45°30.2541'N */
    public static String formatCoordinateLatitudeDegreeDecimalPrime(double latitude) {
        splittedPositionPrime p = splitLatLonInComponentsPrime(new myGeoPoint(latitude, 0));
        return String.format(Locale.US, "%02d°%02d.%d%d%d%d'%c", p.LatDegreesPrime, p.LatMinutesPrime, p.LatDecimal1Prime,
                p.LatDecimal2Prime, p.LatDecimal3Prime, p.LatDecimal4Prime, p.LatDirectionPrime);
    }

    /** 009°10.0917'E */
    public static String formatCoordinateLongitudeDegreeDecimalPrime(double longitude) {
        splittedPositionPrime p = splitLatLonInComponentsPrime(new myGeoPoint(0, longitude));
        return String.format(Locale.US, "%03d°%02d.%d%d%d%d'%c", p.LongDegreesPrime, p.LongMinutesPrime, p.LongDecimal1Prime,
                p.LongDecimal2Prime, p.LongDecimal3Prime, p.LongDecimal4Prime, p.LongDirectionPrime);
    }

    private static boolean prefersSeconds() {
        return prefs().getString("Seconds", "Second").equals("Second");
    }

    public static String preferencesCoordinateLatitude(double latitude) {
        return prefersSeconds() ? shortformatCoordinateLatitude(latitude) : formatCoordinateLatitudeDegreeDecimalPrime(latitude);
    }

    public static String preferencesCoordinateLongitude(double longitude) {
        return prefersSeconds() ? shortformatCoordinateLongitude(longitude) : formatCoordinateLongitudeDegreeDecimalPrime(longitude);
    }

    /** Latitude and longitude in the chosen format, e.g. 45°30'15.25"N 009°10'05.50"E. */
    public static String preferencesCoordinateStamp(double latitude, double longitude) {
        return preferencesCoordinateLatitude(latitude) + " " + preferencesCoordinateLongitude(longitude);
    }

    /** "32T 512345E 5040123N" */
    public static String formatUTMCoordinate(double northing, double easting, int zone, char letter) {
        return String.format(Locale.US, "%d%c %.0fE %.0fN", zone, letter, easting, northing);
    }

    /** Distance in metres from p to the segment a-b. */
    public static double distancePointToSegment(myGeoPoint p, myGeoPoint a, myGeoPoint b) {
        return myGeometryMath.linearDistancePointToSegment(p, a, b, null, null);
    }

    // ------------------------------------------------------------------ misc

    /** "#RRGGBB" (the alpha is dropped). */
    public static String convertColorToHex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /** Code 0..2 as sent by the server (POWER, SAIL, OTHER); anything else is UNKNOWN. */
    public static String propulsionString(int code) {
        switch (code) {
            case 0:
                return "POWER";
            case 1:
                return "SAIL";
            case 2:
                return "OTHER";
            default:
                return "UNKNOWN";
        }
    }

    /** Numbers stored as strings; null gives an empty set, unreadable entries are skipped. */
    public static HashSet<Integer> getIntSetFromStringSet(Set<String> strings) {
        HashSet<Integer> result = new HashSet<>();
        if (strings == null)
            return result;
        for (String s : strings) {
            try {
                result.add(Integer.valueOf(s.trim()));
            } catch (NumberFormatException e) {
                Log.w(TAG, "not a number: " + s);
            }
        }
        return result;
    }

    public static Set<String> getStringSetFromIntSet(Set<Integer> ints) {
        Set<String> result = new HashSet<>();
        if (ints != null)
            for (Integer i : ints)
                result.add(String.valueOf(i));
        return result;
    }

    /** The trial of demo builds (bundle id with "Demo"); this build is not one. */
    public static boolean isDemoApp() {
        return MobileAppConstants.bundleID.contains("Demo");
    }

    /** The trial end stored by MapFragment (lk_demo_endtime, epoch seconds) has passed or is unset. */
    public static boolean isDemoExpired() {
        return prefs().getLong("lk_demo_endtime", 0) <= System.currentTimeMillis() / 1000;
    }

    /** A demo build inside its started, unexpired trial. */
    public static boolean isDemoActive() {
        return isDemoApp() && prefs().getBoolean("lk_demo_active", false) && !isDemoExpired();
    }

    // ------------------------------------------------------------------ files and memory

    /** Free bytes in the folder the tiles are written to. */
    public static long getAvailableInternalMemorySize() {
        return new File(MobileAppConstants.dirTILES).getUsableSpace();
    }

    /** "512 KB", "12.3 MB", "1.25 GB". */
    public static String formatMemorySize(long bytes) {
        if (bytes < 1024L * 1024)
            return String.format(Locale.getDefault(), "%.0f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.getDefault(), "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** A new empty JPEG file for the camera, in the app's pictures folder. */
    public static File createImageFile() throws IOException {
        Context context = ApplicationContextProvider.getContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }

    private static void copyFile(File source, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null)
            parent.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
    }

    /** Copies the image; a failure is logged. */
    public static void copyImageFile(String sourcePath, String destPath) {
        try {
            copyFile(new File(sourcePath), new File(destPath));
        } catch (IOException e) {
            Log.e(TAG, "copyImageFile " + sourcePath + " -> " + destPath, e);
        }
    }

    /** Copies the file when it exists and the copy is missing or older. */
    public static void checkAndCopyFile(String sourcePath, String destPath) {
        File source = new File(sourcePath);
        File dest = new File(destPath);
        if (!source.exists() || (dest.exists() && dest.lastModified() >= source.lastModified()))
            return;
        try {
            copyFile(source, dest);
        } catch (IOException e) {
            Log.e(TAG, "checkAndCopyFile " + sourcePath + " -> " + destPath, e);
        }
    }

    /** The file's text (UTF-8). */
    public static String createStringFromFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Names of the files in the folder (an ArrayList; empty when the folder is missing). */
    public static List<String> getDirectoryContents(String path) {
        ArrayList<String> names = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile())
                    names.add(f.getName());
        return names;
    }
}
