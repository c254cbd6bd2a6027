/*
 * Robolectric tests for the screens that list a sender's day files and draw one day on an osmdroid
 * map. The base class writes day files straight into the app's external files folder, in the line
 * format the SMS import produces, so no SMS are needed here. A tap on a list row is traced to the
 * map activity it starts and that activity's trans_date extra. A map is then built from such an
 * intent, and its overlays are read back as markers and a polyline. The current position comes
 * from the location manager's shadow.
 */
package com.IxtaLio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DayFilesAndMapsTest extends AppTest {

    /**
     * Reuses the import's line and swaps its fixed longitude: line("20240102_100000", "48.3",
     * "11.7") turns the ",11.5 " that follows the latitude into ",11.7 ".
     */
    static String line(String time, String lat, String lng) {
        return ImportTest.line(time, lat).replace(",11.5 ", "," + lng + " ");
    }

    /**
     * Clicks the row, passing its position as the id too, lets no clock time pass and returns the
     * first activity started; get(0) throws when the tap started none.
     */
    Intent tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return startedAfter(0).get(0);
    }

    /**
     * The adapter's items in row order, which is the order the screen shows them.
     */
    static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void dayFilesListNewestFirstAndOpenTheDaysMap() throws Exception {
        saveSender();
        writeDayFile("/Fahrtenbuch", "20240102", line("20240102_100000", "48.1", "11.5"));
        writeDayFile("/Fahrtenbuch", "20240103", line("20240103_100000", "48.3", "11.7"));
        A10_MainActivity main = Robolectric.setupActivity(A10_MainActivity.class);
        // The clicked view is passed as null; the started list screen is collected after 500 ms of
        // clock.
        main.show_day_data_files(null);
        Intent intent = startedAfter(500).get(0);
        assertEquals(C12_Show_DayData_Files.class.getName(), intent.getComponent().getClassName());

        C12_Show_DayData_Files files = Robolectric.buildActivity(C12_Show_DayData_Files.class, intent).setup().get();
        ListView list = files.findViewById(R.id.lv_saved_files);
        // Newest first: the 3 January file sits above the 2 January one.
        assertEquals(Arrays.asList("20240103_GPS_DATA.txt", "20240102_GPS_DATA.txt"), items(list));
        // Row 1 is the 2 January file, so the map receives that file name's date part, 20240102,
        // as trans_date.
        Intent map = tap(list, 1);
        assertEquals(B10_MainActivity_OSM.class.getName(), map.getComponent().getClassName());
        assertEquals("20240102", map.getStringExtra("trans_date"));
    }

    @Test
    public void dayFilesWithoutFolderSayNoDataShowNoRowAndClose() {
        saveSender();
        // The track list and the SOS list are expected to react alike when the sender has no
        // folder yet.
        for (Class<? extends Activity> screen : Arrays.asList(C12_Show_DayData_Files.class, C15_Show_DayData_Files_SOS.class)) {
            Activity files = Robolectric.setupActivity(screen);
            assertEquals("No Data Files found!", ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((ListView) files.findViewById(R.id.lv_saved_files)).getCount());
            // After 3000 ms the screen must be finishing; whatever it started is drained and
            // ignored.
            startedAfter(3000);
            assertTrue(files.isFinishing());
        }
    }

    // One file a day from 2024-01-01 on, each with one position.
    void writeDays(String folder, int days) throws Exception {
        for (int day = 1; day <= days; day++) {
            // Day 5 gives "20240105" and day 32 gives "20240132", which is only a file name, not a
            // real date.
            String date = String.format("202401%02d", day);
            writeDayFile(folder, date, line(date + "_100000", "48.1", "11.5"));
        }
    }

    @Test
    public void dayFilesPastTheThirtyFirstOpenNoMap() throws Exception {
        saveSender();
        // 32 files, so the rows run from index 0 to index 31.
        writeDays("/Fahrtenbuch", 32);
        ListView list = Robolectric.setupActivity(C12_Show_DayData_Files.class).findViewById(R.id.lv_saved_files);
        // Index 31 is the last row, which holds 20240101 in newest-first order; the tap is
        // expected to start no activity at all.
        list.performItemClick(list.getAdapter().getView(31, null, list), 31, 31);
        assertEquals(Collections.emptyList(), startedAfter(0));
    }

    @Test
    public void sosDayFilesOpenTheSosMapOnEveryRow() throws Exception {
        saveSender();
        // 21 files, so in newest-first order row r holds day 21 - r.
        writeDays("/SOSFahrtenbuch", 21);
        ListView list = Robolectric.setupActivity(C15_Show_DayData_Files_SOS.class).findViewById(R.id.lv_saved_files);
        for (int row : new int[]{0, 20}) {
            Intent map = tap(list, row);
            assertEquals(B15_MainActivity_OSM_SOS.class.getName(), map.getComponent().getClassName());
            // Row 0 gives 20240121 and row 20 gives 20240101, the two ends of the list.
            assertEquals(String.format("202401%02d", 21 - row), map.getStringExtra("trans_date"));
        }
    }

    /**
     * Enables the GPS provider in the location shadow and gives it a fix, so a last-known-location
     * lookup on that provider returns this point; the maps below show it as "Your actual
     * position.".
     */
    void hereAt(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    /**
     * Keeps only Marker overlays, in the map's overlay order; the assertions depend on that order:
     * day positions first, current position last.
     */
    static List<Marker> markers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        return markers;
    }

    /**
     * Coordinates are compared within 1e-9, and the icon by the drawable resource id its shadow
     * says it was created from.
     */
    static void assertMarker(Marker marker, String title, double lat, double lng, int icon) {
        assertEquals(title, marker.getTitle());
        assertEquals(lat, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(lng, marker.getPosition().getLongitude(), 1e-9);
        assertEquals(icon, shadowOf(marker.getIcon()).getCreatedFromResId());
    }

    /**
     * Starts the activity with trans_date as its only extra, runs it through setup to the resumed
     * state and returns its MapView.
     */
    MapView openMap(Class<? extends android.app.Activity> activity, String date) {
        Intent intent = new Intent(app, activity).putExtra("trans_date", date);
        return Robolectric.buildActivity(activity, intent).setup().get().findViewById(R.id.mapview);
    }

    @Test
    public void trackMapShowsTheDaysPositionsAndTheCurrentOne() throws Exception {
        saveSender();
        writeDayFile("/Fahrtenbuch", "20240102", line("20240102_100000", "48.1", "11.5"),
                line("20240102_110000", "48.25", "11.6"), line("20240102_120000", "48.3", "11.75"));
        hereAt(47.5, 10.5);
        MapView map = openMap(B10_MainActivity_OSM.class, "20240102");

        // The title rewrites trans_date 20240102 as 2024-01-02.
        assertEquals("GSM Positions Date: 2024-01-02", ((android.app.Activity) map.getContext()).getTitle().toString());
        List<Marker> markers = markers(map);
        // Three day positions plus the current position.
        assertEquals(4, markers.size());
        // The first and last positions get the start and end icons; the middle one gets the car
        // icon.
        assertMarker(markers.get(0), "Position 1", 48.1, 11.5, R.drawable.ic_trip_start);
        assertMarker(markers.get(1), "Position 2", 48.25, 11.6, R.drawable.ic_trip_way_car);
        assertMarker(markers.get(2), "Position 3", 48.3, 11.75, R.drawable.ic_trip_end);
        // The snippet rewrites the line's time 20240102_110000 as 2024/01/02 11:00:00, and the sub
        // description has two spaces before lng.
        assertEquals("2024/01/02 11:00:00", markers.get(1).getSnippet());
        assertEquals("lat=48.25  lng=11.6", markers.get(1).getSubDescription());
        assertMarker(markers.get(3), "Your actual position.", 47.5, 10.5, R.drawable.ic_baseline_adjust_24);

        // Keeps the last Polyline overlay found; it must run through the day's points in file
        // order.
        Polyline line = null;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) line = (Polyline) overlay;
        }
        assertEquals(Arrays.asList(new GeoPoint(48.1, 11.5), new GeoPoint(48.25, 11.6), new GeoPoint(48.3, 11.75)),
                line.getActualPoints());
        // The map is centred on the day's last position, 48.3/11.75, within 1e-4.
        IGeoPoint center = map.getMapCenter();
        assertEquals(48.3, center.getLatitude(), 1e-4);
        assertEquals(11.75, center.getLongitude(), 1e-4);
    }

    @Test
    public void mapsAskNoMoreForGrantedPermissions() {
        saveSender();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        for (Class<? extends Activity> screen : Arrays.asList(B10_MainActivity_OSM.class, B15_MainActivity_OSM_SOS.class)) {
            // The MapView's context is its activity.
            Activity map = (Activity) openMap(screen, "20240102").getContext();
            // Both location permissions come back granted under request code 1, so neither map
            // should have any permission request left on record.
            map.onRequestPermissionsResult(1, location, granted);
            assertNull(shadowOf(map).getLastRequestedPermission());
        }
    }

    @Test
    public void trackMapWithoutFileSaysNoData() {
        saveSender();
        // No file exists for 4 January, so the map can only report that it has no data.
        openMap(B10_MainActivity_OSM.class, "20240104");
        assertEquals("Error/No data available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sosMapShowsTheSosPositionsAndTheCurrentOne() throws Exception {
        saveSender();
        writeDayFile("/SOSFahrtenbuch", "20240102", line("20240102_100000", "48.1", "11.5"),
                line("20240102_110000", "48.3", "11.7"));
        hereAt(47.5, 10.5);
        MapView map = openMap(B15_MainActivity_OSM_SOS.class, "20240102");

        // The SOS map uses its own title wording for the same date.
        assertEquals("GSM SOS Position Date: 2024-01-02", ((android.app.Activity) map.getContext()).getTitle().toString());
        List<Marker> markers = markers(map);
        // Two SOS positions plus the current one; every SOS position shares one icon, unlike the
        // track map's start, car and end icons.
        assertEquals(3, markers.size());
        assertMarker(markers.get(0), "Position 1", 48.1, 11.5, R.drawable.sos_trans_40_40);
        assertMarker(markers.get(1), "Position 2", 48.3, 11.7, R.drawable.sos_trans_40_40);
        assertEquals("2024/01/02 11:00:00", markers.get(1).getSnippet());
        assertMarker(markers.get(2), "Your actual position.", 47.5, 10.5, R.drawable.ic_baseline_adjust_24);
    }
}
