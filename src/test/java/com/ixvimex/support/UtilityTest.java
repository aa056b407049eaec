/*
 * Checks how Utility formats distances, speeds, depths, temperatures, fuel, coordinates, dates and
 * durations, with the default locale fixed to US so that numbers come out as the asserts spell
 * them. With nothing set the units are nautical miles, feet, Celsius and litres, and each setter
 * or pref write switches the unit for the rest of that test. The tearDown puts the earlier locale
 * back and clears the com.ixvimex.mobileApp.prefs file, the file that the coordinate format is
 * written to, so each test starts from the defaults.
 */
package com.ixvimex.support;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvimex.GCInterface.myGeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The unit rules every screen shows its values by; units are the ones the settings store. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Locale in force before the test, put back after it.
     */
    private Locale mLocale;

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
    }

    @Before
    public void usLocale() {
        mLocale = Locale.getDefault();
        // US gives a dot as the decimal sign and Western digits, which the expected strings
        // assume.
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        Locale.setDefault(mLocale);
        prefs().edit().clear().commit();
    }

    @Test
    public void distanceAndSpeedFollowTheDistanceUnit() {
        assertEquals("unset is nautical miles", Utility.lenghtUnitEnum.lenghtUnitNm, Utility.getDistanceUnit());
        // 1852 m is exactly 1 NM. 100 m falls under the short-distance rule and shows as 100 /
        // 0.3048 = 328 ft. 10 m/s × 3600 / 1852 = 19.4 kn.
        assertEquals("1.00 NM", Utility.distanceString(1852, true));
        assertEquals("short NM distances in feet", "328 ft", Utility.distanceString(100, true));
        assertEquals("19.4 kn", Utility.speedString(10));

        Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitNmmt);
        // NM+m keeps nautical miles for distances but shows short distances in metres instead of
        // feet.
        assertEquals("short NM+m distances in metres", "100 m", Utility.distanceString(100, true));
        assertEquals("m", Utility.distanceStringUnit());

        Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitKm);
        // 1500 m shows as 1.50 km, while 500 m stays in metres with the flag true or false. 10 m/s
        // × 3.6 = 36.0 km/h, and speedMS turns 36 km/h back into 10 m/s.
        assertEquals("1.50 km", Utility.distanceString(1500, true));
        assertEquals("500 m", Utility.distanceString(500, true));
        assertEquals("500 m", Utility.distanceString(500, false));
        assertEquals("36.0 km/h", Utility.speedString(10));
        assertEquals(10f, Utility.speedMS(36f), 1e-4);

        Utility.setDistanceUnit(Utility.lenghtUnitEnum.lenghtUnitMi);
        // 1609.344 m is one statute mile, 20000 m / 1609.344 = 12.43 mi, and 10 m/s × 2.23694 =
        // 22.4 mph.
        assertEquals("1.00 mi", Utility.distanceString(1609.344, true));
        assertEquals("12.4 mi", Utility.distanceString(20000, true));
        assertEquals("22.4 mph", Utility.speedString(10));
    }

    @Test
    public void depthTemperatureAndFuelFollowTheirUnits() {
        // 10 m / 0.3048 = 32.8 ft; depthMeter turns a value in the shown unit back into metres, so
        // 32.8084 ft gives 10 m.
        assertEquals("unset is feet", "32.8 ft", Utility.depthString(10));
        assertEquals(10f, Utility.depthMeter(32.8084f), 1e-3);
        Utility.setMapDepthUnit("meter");
        assertEquals("10.0 m", Utility.depthString(10));
        assertEquals(5.5f, Utility.depthMeter(5.5f), 0f);
        // Altitude is shown in whole metres, so 1234.4 m becomes 1234.
        assertEquals("1234 m", Utility.altString(1234.4));

        assertEquals("unset is Celsius", "18.5 °C", Utility.temperatureString(18.5));
        Utility.setTemperatureUnit(Utility.temperatureUnitEnum.FahrenheitTempUnit);
        // °F = °C × 9/5 + 32, so 100 gives 212, and -40 gives -40, where the two scales meet.
        assertEquals("212.0 °F", Utility.temperatureString(100));
        assertEquals("-40.0 °F", Utility.temperatureString(-40));

        assertEquals("unset is litres", "10.0 l", Utility.fuelTotString(10));
        Utility.setFuelUnit(Utility.fuelUnitEnum.fuelUnitGallon);
        // 10 l / 3.785 = 2.64, shown as 2.6 gal. 3.785411784 l/h is exactly 1 gal/h, and
        // fuelRateLH turns 2 gal/h back into 7.571 l/h.
        assertEquals("2.6 gal", Utility.fuelTotString(10));
        assertEquals("1.0 gal/h", Utility.fuelRateString(3.785411784));
        assertEquals(7.5708f, Utility.fuelRateLH(2f), 1e-3);
    }

    @Test
    public void coordinatesFollowTheChosenFormatAndCarryRoundedSeconds() {
        // 0.50423611° × 60 = 30.2542 min, and 0.2542 × 60 = 15.25 s. A west longitude gets W and
        // three-digit degrees, 009.
        assertEquals("45°30'15.25\"N 009°10'05.50\"W", Utility.preferencesCoordinateStamp(45.50423611, -9.16819444));
        // -45.999999999 rounds to 60.00 seconds, which carries into a whole degree, giving
        // 46°00'00.00"; the minus sign becomes S.
        assertEquals("rounding carries into degrees", "46°00'00.00\"S", Utility.shortformatCoordinateLatitude(-45.999999999));
        // The Seconds pref set to Minute switches the format to degrees and decimal minutes with
        // four decimals.
        prefs().edit().putString("Seconds", "Minute").commit();
        assertEquals("45°30.2542'N 009°10.0917'W", Utility.preferencesCoordinateStamp(45.50423611, -9.16819444));

        myGeoPoint p = new myGeoPoint(-33.8568, 151.2153);
        // Splitting a point into components and joining them again must return the point to within
        // 1e-6 degree, for both component forms.
        myGeoPoint back = Utility.makeLatLonFromComponents(Utility.splitLatLonInComponents(p));
        assertEquals(p.getLatitude(), back.getLatitude(), 1e-6);
        assertEquals(p.getLongitude(), back.getLongitude(), 1e-6);
        back = Utility.makeLatLonFromComponentsPrime(Utility.splitLatLonInComponentsPrime(p));
        assertEquals(p.getLatitude(), back.getLatitude(), 1e-6);
        assertEquals(p.getLongitude(), back.getLongitude(), 1e-6);
    }

    @Test
    public void datesAndDurations() {
        // Results are epoch seconds. A date with no time is read as midnight UTC, one second
        // before the first case, and a +02:00 offset puts the instant 7200 s earlier. An
        // unreadable string gives -1.
        assertEquals(1780272001L, Utility.iso8601Epoch("2026-06-01T00:00:01Z"));
        assertEquals("no offset is UTC", 1780272001L, Utility.iso8601Epoch("2026-06-01 00:00:01"));
        assertEquals(1780272001L - 7200, Utility.iso8601Epoch("2026-06-01T00:00:01+02:00"));
        assertEquals(1780272000L, Utility.iso8601Epoch("2026-06-01"));
        assertEquals(-1L, Utility.iso8601Epoch("June"));

        // 93784 s is 1 d 2 h 3 m 4 s and shows only its two largest parts; 3900 s is 1 h 5 m, and
        // 249 s is 4 m 9 s.
        assertEquals("1d 02h", Utility.elapsedTimeString(93784));
        assertEquals("1h 05m", Utility.elapsedTimeString(3900));
        assertEquals("4m 09s", Utility.elapsedTimeString(249));
        // The fraction is dropped, so 12400 ms shows as 12s.
        assertEquals("12s", Utility.formatDurationMillis(12_400));
    }
}
