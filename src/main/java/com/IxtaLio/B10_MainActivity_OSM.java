/*
 * Shows one day's recorded GPS track on an osmdroid map, together with the device's current
 * position. onCreate takes a yyyyMMdd date from the intent extra "trans_date", reads the matching
 * "<date>_GPS_DATA.txt" from a per-sender folder in external storage, and parses a latitude and
 * longitude from each line. It then adds one marker per record and a single blue polyline through
 * all records in file order. The file is held in savedData and time_savedData, which share
 * indexes, and all drawing happens after the whole file is read. Location permissions are
 * requested up front by requestPermissionsIfNecessary and again in onRequestPermissionsResult; the
 * current-position marker is added only if permission is already granted while onCreate runs and
 * X_LocationTrack reports a location.
 */
package com.IxtaLio;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.compass.CompassOverlay;

public class B10_MainActivity_OSM extends AppCompatActivity {
    private MapView map = null;
    final List<GeoPoint> points = new ArrayList<GeoPoint>();
    /**
     * Every parsed position, in file order. The polyline is drawn through exactly these points, so
     * the line and the markers always match.
     */
    private List<GeoPoint> marker_points = new ArrayList<GeoPoint>();

    String trans_date;
    /**
     * Joined to the storage root with the sender id appended directly, with no separator, giving
     * root + "/Fahrtenbuch" + senderId + "/".
     */
    static String filepath = "/Fahrtenbuch";
    /**
     * Defaults to today's date. onCreate overwrites this static value from the intent, and the
     * change persists for later instances of this activity in the same process.
     */
    static String filename = new SimpleDateFormat("yyyyMMdd'_GPS_DATA.txt'").format(new Date());
    /**
     * Each file line with its first 16 characters removed, so only the location text remains.
     * Index i here matches index i in time_savedData.
     */
    List<String> savedData;
    /**
     * The complete file lines. Only their timestamp prefix is read: year at characters 0-3, month
     * at 4-5, day at 6-7, hour at 9-10, minute at 11-12 and second at 13-14.
     */
    List<String> time_savedData;
    /**
     * lat and lng hold the record being processed in the loop. lat1 and lng1 hold the previous
     * record. The start and end pairs are taken from the first and last records.
     */
    private double lat, lng, lat1, lng1, lat_end, lng_end, lat_start, lng_start;
    double latitude;
    double longitude;
    private String address;
    private double average_marker_speed;

    static final String SHARED_PREF_NAME = "mysettingstracking";
    static final String KEY_PRENAME = "prename";
    static final String KEY_FULLNAME = "fullname";
    static final String KEY_PASSWORD = "password";
    static final String KEY_EMAIL = "emailname";
    static final String KEY_EMAILPROVIDER = "emailprovider";
    static final String KEY_GPSINTERVALL = "gpsintervall";
    static final String KEY_APPSTARTONMOVE = "appstartonmove";
    static final String KEY_CARMINSPEED = "CarMinSpeed";
    static final String KEY_CARMAXSPEED = "CarMaxSpeed";
    static final String KEY_PEDMINSPEED = "PedMinSpeed";
    static final String KEY_PEDMAXSPEED = "PedMaxSpeed";
    static final String KEY_TRANSFERDATA = "transferdata";
    static final String KEY_DEVICEID = "DeviceID";
    static final String KEY_SENDERID = "SenderID";  //Send off ID
    static final String KEY_GPSNOTTAKEN = "gpsnottaken";
    /**
     * Opened in onCreate. The sender id read from it chooses the folder the track file is loaded
     * from.
     */
    SharedPreferences sharedPreferencesRECEIVER;


    LocationRequest locationRequest;
    LocationCallback locationCallBack;
    /**
     * Created only after the track has been drawn and location permission has been confirmed. It
     * is the only source of the current-position marker.
     */
    X_LocationTrack locationTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the setting values from SharedPreferences
        sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        sharedPreferencesRECEIVER.getString(KEY_PRENAME, null);
        sharedPreferencesRECEIVER.getString(KEY_FULLNAME, null);
        sharedPreferencesRECEIVER.getString(KEY_PASSWORD, null);
        sharedPreferencesRECEIVER.getString(KEY_EMAIL, null);
        sharedPreferencesRECEIVER.getString(KEY_EMAILPROVIDER, null);
        sharedPreferencesRECEIVER.getString(KEY_GPSNOTTAKEN, null);
        sharedPreferencesRECEIVER.getString(KEY_GPSINTERVALL, null);
        sharedPreferencesRECEIVER.getString(KEY_APPSTARTONMOVE, null);
        sharedPreferencesRECEIVER.getString(KEY_CARMAXSPEED, null);
        sharedPreferencesRECEIVER.getString(KEY_CARMINSPEED, null);
        sharedPreferencesRECEIVER.getString(KEY_PEDMAXSPEED, null);
        sharedPreferencesRECEIVER.getString(KEY_PEDMINSPEED, null);
        sharedPreferencesRECEIVER.getString(KEY_TRANSFERDATA, null);
        sharedPreferencesRECEIVER.getString(KEY_DEVICEID, null);
        String senderId = sharedPreferencesRECEIVER.getString(KEY_SENDERID, null);

        try {
            trans_date = getIntent().getStringExtra("trans_date");
            // For example, an intent value in yyyyMMdd form becomes "yyyyMMdd_GPS_DATA.txt",
            // replacing the default of today's date.
            filename = trans_date + "_GPS_DATA.txt";
        } catch (Exception e) {
            Toast.makeText(this, "Transfer Date Problem !", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // This runs outside both try blocks, so trans_date must be present and at least eight
        // characters long in yyyyMMdd form.
        setTitle("GSM Positions Date: " +
                trans_date.substring(0, 4) + "-" +
                trans_date.substring(4, 6) + "-" +
                trans_date.substring(6, 8)
        );

        setContentView(R.layout.b10_activity_main_osm);
        Context ctx = getApplicationContext();
        // Loads osmdroid's configuration from the app's default preferences before any tiles are
        // requested for the map.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        map = findViewById(R.id.mapview);
        map.setTileSource(TileSourceFactory.MAPNIK);

        IMapController mapController = map.getController();
        double zoomlevel = 18;
        // Street-level zoom. The map is centred on the last track record further down.
        mapController.setZoom(zoomlevel);

        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The request is asynchronous, so onCreate carries on. On first launch, the permission
        // check further down can therefore still see the permissions as denied.
        requestPermissionsIfNecessary(permissions);

        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        map.setMultiTouchControls(true);
        CompassOverlay mCompassOverlay = new CompassOverlay(this, map);
        mCompassOverlay.enableCompass();
        map.getOverlays().add(mCompassOverlay);

        File file = null;
        // From Android Q on, the app-specific external folder is used; older versions read from
        // the shared storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(getExternalFilesDir(null) + filepath + senderId + "/");
        } else {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath + senderId + "/");
        }
        String state = Environment.getExternalStorageState();
        // Check for external storage
        if (!(state.equals(Environment.MEDIA_MOUNTED))) {
            // savedData then stays null, so the parsing try below fails at once and a second
            // toast, "Error/No data available!", follows.
            Toast.makeText(this, "There is no sd card", Toast.LENGTH_LONG).show();
        } else {
            BufferedReader bufferedReader = null;
            List<String> gpsDataList = new ArrayList<String>();
            List<String> timesList = new ArrayList<String>();
            try {
                // The track file must sit directly inside the sender folder and be named after the
                // transfer date.
                File road_file = new File(file.getAbsolutePath() + File.separator + filename);
                bufferedReader = new BufferedReader(new FileReader(road_file));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line must be at least 16 characters long. The timestamp prefix and one
                    // separator are dropped, leaving the location text that is parsed below.
                    gpsDataList.add(line.substring(16));
                    timesList.add(line);
                    // These are assigned only inside the loop, so an empty file leaves both lists
                    // null, just as a missing file does.
                    savedData = gpsDataList;
                    time_savedData = timesList;
                }
            } catch (IOException ioException) {
                // A missing file raises FileNotFoundException, which is an IOException and is
                // caught here. It leaves savedData null.
                ioException.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }

        }

        try {
            // If savedData is null, this throws, and the catch at the end shows "Error/No data
            // available!" with nothing drawn.
            int max_index = savedData.size() - 1;
            GeoPoint point = null;
            for (int i = 0; i <= max_index; i++) {
                // Latitude is read from 6 characters after the last "fused" up to the last comma.
                // Longitude is read from just after that comma up to one character before "hAcc".
                // This only works when the last comma on the line sits between latitude and
                // longitude.
                int s = savedData.get(i).lastIndexOf("fused");
                int s1 = savedData.get(i).lastIndexOf(",");
                // Worked example: for the text "fused 48.5,9.25 hAcc=3", s is 0 and s1 is 10, so
                // lat is the substring from 6 to 10, "48.5". Then s2 is 16, so lng is the
                // substring from 11 to 15, "9.25".
                lat = Double.parseDouble(savedData.get(i).substring(s + 6, s1));
                int s2 = savedData.get(i).lastIndexOf("hAcc");
                lng = Double.parseDouble(savedData.get(i).substring(s1 + 1, s2 - 1));

                marker_points.add(new GeoPoint(lat, lng));

                if (i == 0) {
                    // Convert date
                    String year = time_savedData.get(i).substring(0, 4);
                    String month = time_savedData.get(i).substring(4, 6);
                    String day = time_savedData.get(i).substring(6, 8);
                    // Convert time
                    String hour = time_savedData.get(i).substring(9, 11);
                    String minute = time_savedData.get(i).substring(11, 13);
                    String second = time_savedData.get(i).substring(13, 15);
                    // Set date pattern
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    // The first record fixes the start coordinates.
                    lat_start = lat;
                    lng_start = lng;
                }
                String year = time_savedData.get(i).substring(0, 4);
                String month = time_savedData.get(i).substring(4, 6);
                String day = time_savedData.get(i).substring(6, 8);
                // Convert time
                String hour = time_savedData.get(i).substring(9, 11);
                String minute = time_savedData.get(i).substring(11, 13);
                String second = time_savedData.get(i).substring(13, 15);
                // Rebuilt as "yyyy/MM/dd HH:mm:ss" from the line's fixed-width prefix, and shown
                // as the marker's snippet.
                String set_time = year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;

                if (i > 0) {
                    int s_1 = savedData.get(i - 1).lastIndexOf("fused");
                    int s1_1 = savedData.get(i - 1).lastIndexOf(",");
                    lat1 = Double.parseDouble(savedData.get(i - 1).substring(s_1 + 6, s1_1));
                    int s2_1 = savedData.get(i - 1).lastIndexOf("hAcc");
                    lng1 = Double.parseDouble(savedData.get(i - 1).substring(s1_1 + 1, s2_1 - 1));
                    Location loc1 = new Location("A");
                    loc1.setLatitude(lat1);
                    loc1.setLongitude(lng1);

                    Location loc2 = new Location("B");
                    loc2.setLatitude(lat);
                    loc2.setLongitude(lng);
                    double distance = loc1.distanceTo(loc2);
                    // Convert date
                    String year1 = time_savedData.get(i - 1).substring(0, 4);
                    String month1 = time_savedData.get(i - 1).substring(4, 6);
                    String day1 = time_savedData.get(i - 1).substring(6, 8);
                    // Convert time
                    String hour1 = time_savedData.get(i - 1).substring(9, 11);
                    String minute1 = time_savedData.get(i - 1).substring(11, 13);
                    String second1 = time_savedData.get(i - 1).substring(13, 15);

                }

                if (i == max_index) {
                    // Convert date
                    String year1 = time_savedData.get(i).substring(0, 4);
                    String month1 = time_savedData.get(i).substring(4, 6);
                    String day1 = time_savedData.get(i).substring(6, 8);
                    // Convert time
                    String hour1 = time_savedData.get(i).substring(9, 11);
                    String minute1 = time_savedData.get(i).substring(11, 13);
                    String second1 = time_savedData.get(i).substring(13, 15);
                    // Set date pattern
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    // The last record fixes the end coordinates.
                    lat_end = lat;
                    lng_end = lng;
                }

                // With exactly two records, no record takes the way icon: the first gets the start
                // icon and the second gets the end icon.
                Drawable icon = null;
                if (i == 0) {
                    icon = getResources().getDrawable(R.drawable.ic_trip_start);
                }
                if ((i > 0) && (i < max_index)) {
                    icon = getResources().getDrawable(R.drawable.ic_trip_way_car);
                }
                // With a single record, i is both 0 and max_index. This check comes later,
                // so the end icon replaces the start icon.
                if (i == max_index) {
                    icon = getResources().getDrawable(R.drawable.ic_trip_end);
                }

                point = new GeoPoint(lat, lng);
                Marker marker = new Marker(map);
                marker.setPosition(point);
                // Anchored at the bottom centre so the tip of the icon marks the exact position.
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setIcon(icon);
                // Numbered from 1 in file order, matching the order of the points on the polyline.
                marker.setTitle("Position " + (i + 1));
                marker.setSnippet(set_time);
                // Keeps at most six decimals and drops trailing zeros. For example, 48.12345678 is
                // shown as "48.123457" and 9.25 as "9.25".
                DecimalFormat df = new DecimalFormat("#.######");
                marker.setSubDescription("lat=" + df.format(lat) + "  lng=" + df.format(lng));

                map.getOverlays().add(marker);

            }
            // If no record was read, point is still null when it is passed here.
            mapController.setCenter(point);

            //setting polyline on map
            Polyline line = new Polyline(map);
            // The polyline is added after the markers, and osmdroid draws overlays in list order,
            // so the line is drawn over the marker icons.
            line.getOutlinePaint().setColor(Color.BLUE);
            line.getOutlinePaint().setStrokeWidth(3);
            line.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            line.setPoints(marker_points);
            map.getOverlays().add(line);

            //on request permission
            if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // This branch is taken only when both fine and coarse location are denied; if
                // either is granted, drawing continues. The return skips the current-position
                // marker, but the track is already on the map. onCreate does not run again after a
                // later grant, so the current-position marker appears only when the activity is
                // next created.
                Toast.makeText(this, "Allow to use GPS fine Location!", Toast.LENGTH_LONG).show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 99 is not treated differently: onRequestPermissionsResult never
                    // reads the code.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                }
                return;
            }

            //Lat and Lon showing on map
            locationTrack = new X_LocationTrack(this);
            // If no location is available, there is no current position to mark.
            if (locationTrack.canGetLocation(locationRequest, locationCallBack, null)) {
                // These fields are filled only on this path. The marker below reads its
                // coordinates from them.
                latitude = locationTrack.getLatitude();
                longitude = locationTrack.getLongitude();
            } else {
                return;
            }

            GeoPoint currentLocation = new GeoPoint(latitude, longitude);
            Marker marker = new Marker(map);
            marker.setPosition(currentLocation);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            // The current position uses an icon different from the start, way and end icons, so it
            // can be told apart from the recorded track.
            marker.setIcon(getResources().getDrawable(R.drawable.ic_baseline_adjust_24));
            marker.setTitle("Your actual position.");
            DecimalFormat df = new DecimalFormat("#.######");
            marker.setSubDescription("lat=" + df.format(locationTrack.getLatitude()) + " " + "lng=" + df.format(locationTrack.getLongitude()));
            map.getOverlays().add(marker);

        } catch (Exception e) {
            // This catches every failure from the null check onward, such as a missing file, a
            // line without "fused" or "hAcc", or a number that cannot be parsed. Markers added
            // before the failure stay on the map.
            Toast.makeText(this, "Error/No data available!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Handles the results of both request code 1 and request code 99 in the same way.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final ArrayList<String> permissionsList = new ArrayList<String>();
        // A denied permission is requested again with code 1 while the system may still ask the
        // user; granted ones and those denied for good are not, so the results come to an end.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                permissionsList.add(permissions[i]);
            }
        }
        if (permissionsList.size() > 0) {
            // All permissions that qualify are requested again together in one dialog.
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[0]), 1);
        }
    }

    /**
     * Requests only the permissions from the array that are not yet granted, all together with
     * request code 1. If every permission is already granted, no dialog is shown.
     */
    private void requestPermissionsIfNecessary(String[] permissions) {
        final ArrayList<String> permissionsToRequest = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    1);
        }
    }

}
