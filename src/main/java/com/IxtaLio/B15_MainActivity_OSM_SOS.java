/*
 * Shows on an OpenStreetMap view the positions recorded in one day's GPS text log. onCreate takes
 * the day from the "trans_date" intent extra and builds the log file path from it and the stored
 * sender id. It reads every line, parses coordinates and the timestamp at fixed text offsets, then
 * adds a numbered marker per line, a blue polyline through them and a compass. When a location
 * permission is held and the tracker reports a location, it also marks the device's current
 * position. Missing permissions are requested through requestPermissionsIfNecessary, and
 * onRequestPermissionsResult asks again for denials the user can still be prompted about.
 */
package com.IxtaLio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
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

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.compass.CompassOverlay;

public class B15_MainActivity_OSM_SOS extends AppCompatActivity {

    //variables for shared preferences
    static final String SHARED_PREF_NAME = "mysettingstracking";
    //variables for shared preferences keys
    static final String KEY_PRENAME = "prename";
    static final String KEY_FULLNAME = "fullname";
    static final String KEY_PASSWORD = "password";
    static final String KEY_EMAIL = "emailname";
    static final String KEY_EMAILPROVIDER = "emailprovider";
    static final String KEY_GPSNOTTAKEN = "gpsnottaken";
    static final String KEY_GPSINTERVALL = "gpsintervall";
    static final String KEY_APPSTARTONMOVE = "appstartonmove";
    static final String KEY_CARMAXSPEED = "CarMaxSpeed";
    static final String KEY_CARMINSPEED = "CarMinSpeed";
    static final String KEY_PEDMAXSPEED = "PedMaxSpeed";
    static final String KEY_PEDMINSPEED = "PedMinSpeed";
    static final String KEY_TRANSFERDATA = "transferdata";

    static final String KEY_DEVICEID = "DeviceID";

    /**
     * The value stored under this key is appended to filepath to choose the directory that the log
     * file is read from.
     */
    static final String KEY_SENDERID = "SenderID";

    private MapView map = null;
    private String address;
    /**
     * Each log line with its first 16 characters removed, holding the coordinate text; it stays
     * null until at least one line has been read.
     */
    List<String> savedData;
    /**
     * The full log lines, used for the timestamp fields; index l here and in savedData always
     * refers to the same line.
     */
    List<String> time_savedData;
    /**
     * lat/lng hold the point parsed in the current loop pass, lat1/lng1 the previous line's point,
     * and the start/end pairs the first and last lines of the file.
     */
    private double lat,lng,lat1,lng1, lat_start, lng_start, lat_end, lng_end;
    private double average_marker_speed;
    /**
     * Collects every parsed point in file order and is later handed to the polyline as its
     * vertices.
     */
    private List<GeoPoint> marker_points = new ArrayList<GeoPoint>();
    final List<GeoPoint> points = new ArrayList<GeoPoint>();

    /**
     * Starts as today's date in yyyyMMdd form plus the suffix, and onCreate replaces it with the
     * name built from the trans_date extra; being static, the last assignment is seen by every
     * instance.
     */
    static String filename = new SimpleDateFormat("yyyyMMdd'_GPS_DATA.txt'").format(new Date());
    /**
     * Appended directly to the storage root and followed by the sender id with no separator, so
     * sender id 7 gives the directory /SOSFahrtenbuch7/.
     */
    static String filepath = "/SOSFahrtenbuch";

    /**
     * Opened in private mode under SHARED_PREF_NAME and read once at the start of onCreate.
     */
    SharedPreferences sharedPreferencesRECEIVER;

    //FusedLocation variablen
    LocationRequest locationRequest;
    LocationCallback locationCallBack;
    X_LocationTrack locationTrack;
    double longitude, latitude;


    /**
     * A yyyyMMdd string taken from the launching intent; it names the file to read and is shown in
     * the title.
     */
    String trans_date;


    /**
     * Runs everything in one pass: read preferences and the date extra, set the title and layout,
     * configure the map, request permissions, read the log, add markers and the polyline, then the
     * current-position marker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //get the shared preferences
        sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        //read data out of shared preferences
        String savedPRENAME = sharedPreferencesRECEIVER.getString(KEY_PRENAME, null);
        //NACHNAME
        String savedFULLNAME = sharedPreferencesRECEIVER.getString(KEY_FULLNAME, null);
        //PASSWORD
        String savedPASSWORD = sharedPreferencesRECEIVER.getString(KEY_PASSWORD, null);

        //EMAILNAME
        String savedEmail = sharedPreferencesRECEIVER.getString(KEY_EMAIL, null);
        //EMAILPROVIDER
        String savedEmailProvider = sharedPreferencesRECEIVER.getString(KEY_EMAILPROVIDER, null);

        String gpsnottaken = sharedPreferencesRECEIVER.getString(KEY_GPSNOTTAKEN, null);

        //gps intervall
        String gpsintervall = sharedPreferencesRECEIVER.getString(KEY_GPSINTERVALL, null);

        //Parameters for AUTO mode
        String appstartonmove = sharedPreferencesRECEIVER.getString(KEY_APPSTARTONMOVE,null);
        String carmaxspeed = sharedPreferencesRECEIVER.getString(KEY_CARMAXSPEED,null);
        String carminspeed = sharedPreferencesRECEIVER.getString(KEY_CARMINSPEED,null);
        String pedmaxspeed = sharedPreferencesRECEIVER.getString(KEY_PEDMAXSPEED,null);
        String pedminspeed = sharedPreferencesRECEIVER.getString(KEY_PEDMINSPEED,null);
        String transferdata = sharedPreferencesRECEIVER.getString(KEY_TRANSFERDATA,null);

        String deviceid = sharedPreferencesRECEIVER.getString(KEY_DEVICEID,null);
        // senderid selects the per-sender subdirectory used further down.
        String senderid = sharedPreferencesRECEIVER.getString(KEY_SENDERID,null);

        //get filename from previous intent
        try{
            Intent intent = this.getIntent();
            // The caller must supply trans_date with at least eight characters, because the title
            // slices it at offsets 0–4, 4–6 and 6–8 outside any try; a value in yyyyMMdd form
            // gives the file name yyyyMMdd_GPS_DATA.txt.
            trans_date = intent.getStringExtra("trans_date");
            //set filename
            filename =  trans_date + "_GPS_DATA.txt";

        }catch (Exception e){
            Toast.makeText(this, "Transfer Date Problem !", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        //anzeigen des datums der uebertragung
        setTitle("GSM SOS Position Date: " + trans_date.substring(0,4) + "-"+ trans_date.substring(4,6)+ "-"+ trans_date.substring(6,8));

        setContentView(R.layout.b10_activity_main_osm_sos);

        Context ctx = getApplicationContext();
        // osmdroid loads its settings from the application's default shared preferences before
        // tiles are requested.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        map = findViewById(R.id.mapview);
        map.setTileSource(TileSourceFactory.MAPNIK);

        map.getController().setZoom(18.0);


        //berechtigungen notwendig gewesen
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        // Asks, with request code 1, only for those location permissions not yet granted; the
        // request is asynchronous, so onCreate carries on without waiting for the answer.
        requestPermissionsIfNecessary(permissions);

        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        map.setMultiTouchControls(true);

        //setup compass
        CompassOverlay compassOverlay = new CompassOverlay(B15_MainActivity_OSM_SOS.this, map);
        // The compass overlay follows the device orientation and is added before any marker, so
        // markers are drawn over it.
        compassOverlay.enableCompass();
        map.getOverlays().add(compassOverlay);

        //end setup compass

        List<String> newsavedData = new ArrayList<String>();
        // Filled line by line while reading and then published into savedData and time_savedData.
        List<String> timeSavedData = new ArrayList<String>();


        //set file directory
        File dir = null;
        // From Android 10 on, the app-specific external files directory is used; on older versions
        // it is the shared external storage root, and both append filepath and senderid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(getExternalFilesDir(null) + filepath + senderid + "/");
        }else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath + senderid + "/");
        }


        // When external storage is not mounted, nothing is read, savedData stays null and the
        // parsing block below ends in the error toast.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "There is no sd card", Toast.LENGTH_LONG).show();
        } else {
            // Read text from file
            BufferedReader bufferedReader = null;
            String fileContent = null;

            try {

                File file = new File(dir.getAbsolutePath()  + File.separator + filename);

                bufferedReader = new BufferedReader(new FileReader(file));

                while ((fileContent = bufferedReader.readLine()) != null) {
                    // Each line begins with a 16-character timestamp prefix, which is stripped for
                    // coordinate parsing and kept in the parallel list for the date fields.
                    newsavedData.add(fileContent.substring(16));//wegen start hour min sec
                    timeSavedData.add(fileContent);//wegen start hour min sec
                    // Assigned inside the loop, so an empty file leaves both fields null.
                    savedData = newsavedData;

                    time_savedData = timeSavedData;//wegen start hour min sec
                }

            } catch (IOException e) {
                // A read failure, such as a missing file, is only printed; the parsing below then
                // reports it through its own catch.
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException bE) {
                        bE.printStackTrace();
                    }

                }
            }
        }

        GeoPoint point = null;

        try {
            // When savedData is still null, this call throws and the outer catch shows "Error/No
            // data available!".
            int max_index = savedData.size() - 1;

            for (int l = 0; l <= max_index; l++) {
                int lat_start_position = (savedData.get(l).lastIndexOf("fused"));//Note also empty space between fused sign ":"
                int lat_end_position = (savedData.get(l)).lastIndexOf(",");
                // Latitude is the text from 6 characters after the last "fused" up to the last
                // comma. Both ends rely on lastIndexOf, so a later
                // "fused" or comma in the same line moves the bounds. Text that is not a number
                // throws NumberFormatException, which the outer catch turns into the "No data"
                // toast.
                lat = Double.parseDouble((savedData.get(l)).substring(lat_start_position + 6, lat_end_position));//beginn - ende
                int lng_end_position = (savedData.get(l)).lastIndexOf("hAcc");
                // Longitude is the text between the last comma and the character before "hAcc", so
                // for the tail "11.5 hAcc" the parsed value is 11.5.
                lng = Double.parseDouble((savedData.get(l)).substring(lat_end_position + 1, lng_end_position - 1));//beginn - ende

                GeoPoint geoPoint = new GeoPoint(lat, lng);
                marker_points.add(geoPoint);

                // The first line's coordinates become the start pair.
                if (l == 0) {

                    //mit date, beginn - ende
                    String yearString = (time_savedData.get(l)).substring(0, 4);
                    String monthString = (time_savedData.get(l)).substring(4, 6);
                    String dayString = (time_savedData.get(l)).substring(6, 8);

                    //ebenso fuer Uhrzeit
                    String hourString = (time_savedData.get(l)).substring(9, 11);
                    String minuteString = (time_savedData.get(l)).substring(11, 13);
                    String secondString = (time_savedData.get(l)).substring(13, 15);

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                    lat_start = lat;
                    lng_start = lng;
                }

                // Timestamp fields sit at fixed offsets of the full line: year 0–4, month 4–6, day
                // 6–8, hour 9–11, minute 11–13, second 13–15, so characters 8 and 15 are skipped
                // as separators.
                String yearString = (time_savedData.get(l)).substring(0, 4);
                String monthString = (time_savedData.get(l)).substring(4, 6);
                String dayString = (time_savedData.get(l)).substring(6, 8);

                String hourString = (time_savedData.get(l)).substring(9, 11);
                String minuteString = (time_savedData.get(l)).substring(11, 13);
                String secondString = (time_savedData.get(l)).substring(13, 15);

                // Produces text such as yyyy/MM/dd HH:mm:ss for the marker snippet, built by
                // concatenation without parsing.
                String set_time = yearString + "/" + monthString + "/" + dayString + " " + hourString + ":" + minuteString + ":" + secondString;


                // From the second line on, the previous line's point is parsed again with the same
                // offsets into lat1/lng1, and distanceTo returns the approximate distance in
                // metres from it to the current point.
                if (l > 0) {
                    //a variables
                    int position = (l - 1);
                    int lat_start_position_a = (savedData.get(position)).lastIndexOf("fused");
                    int lat_end_position_a = (savedData.get(position)).lastIndexOf(",");
                    lat1 = Double.parseDouble((savedData.get(position)).substring(lat_start_position_a + 6, lat_end_position_a));//beginn - ende
                    int lng_end_position_a = (savedData.get(position)).lastIndexOf("hAcc");
                    lng1 = Double.parseDouble((savedData.get(position)).substring(lat_end_position_a + 1, lng_end_position_a - 1));//beginn - ende

                    String yearString_a = (time_savedData.get(position)).substring(0, 4);
                    String monthString_a = (time_savedData.get(position)).substring(4, 6);
                    String dayString_a = (time_savedData.get(position)).substring(6, 8);

                    String hourString_a = (time_savedData.get(position)).substring(9, 11);
                    String minuteString_a = (time_savedData.get(position)).substring(11, 13);
                    String secondString_a = (time_savedData.get(position)).substring(13, 15);


                    Location point_A = new Location("A");//lat1, lng1
                    point_A.setLatitude(lat1);
                    point_A.setLongitude(lng1);
                    //b variables
                    Location point_B = new Location("B");//lat, lng
                    point_B.setLatitude(lat);
                    point_B.setLongitude(lng);
                    float distance_m = point_A.distanceTo(point_B);//entfernung
                }

                //Position of the last value
                if (l == max_index) {
                    String yearString_end = (time_savedData.get(l)).substring(0, 4);
                    String monthString_end = (time_savedData.get(l)).substring(4, 6);
                    String dayString_end = (time_savedData.get(l)).substring(6, 8);

                    String hourString_end = (time_savedData.get(l)).substring(9, 11);
                    String minuteString_end = (time_savedData.get(l)).substring(11, 13);
                    String secondString_end = (time_savedData.get(l)).substring(13, 15);

                    SimpleDateFormat simpleDateFormatEnd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                    // The last line's coordinates become the end pair; for a one-line file this is
                    // the same pass that set the start pair.
                    lat_end = lat;
                    lng_end = lng;
                }

                // The icon is loaded again in every pass, one per marker.
                Drawable icon = getResources().getDrawable(R.drawable.sos_trans_40_40);

                point = new GeoPoint(lat, lng);

                //init
                Marker marker = new Marker(map);
                //end init

                marker.setPosition(point);
                // Bottom-centre anchoring puts the bottom edge of the icon on the coordinate
                // instead of centring the image over it.
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

                marker.setIcon(icon);

                // Markers are numbered from 1 in file order.
                marker.setTitle("Position " + (l + 1));

                marker.setSnippet(set_time);

                // Up to six decimals with trailing zeros dropped, so 48.1234567 shows as 48.123457
                // and 11.5 as 11.5.
                DecimalFormat formatter = new DecimalFormat("#.######");
                marker.setSubDescription("lat=" + formatter.format(lat) + "  lng=" + formatter.format(lng));

                map.getOverlays().add(marker);
            }
            // After the loop, point holds the last parsed point, so the map centres on the most
            // recent entry in the file.
            map.getController().setCenter(point);


            //polyline with OSM
            Polyline polyline = new Polyline(map);

            float polyline_width = 3f;
            // The polyline is added after all markers, so it is drawn above them; its vertices
            // follow marker_points in file order.
            polyline.getOutlinePaint().setColor(Color.BLUE);
            polyline.getOutlinePaint().setStrokeWidth(polyline_width);
            polyline.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);

            polyline.setPoints(marker_points);

            map.getOverlays().add(polyline);


            //pointing to my position
            //Receive Location from FusedLocationProvider
            if (ActivityCompat.checkSelfPermission(getApplication(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplication(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // This branch runs only when both permissions are missing; holding either one
                // leads to the current-position marker, and request code 99 gets no special
                // handling in onRequestPermissionsResult.
                Toast.makeText(this, "Allow to use GPS fine Location!", Toast.LENGTH_LONG).show();

                //notwendigkeitsalrts bei Geolocation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 99);
                }
            } else {
                //new instance of the location tracker
                locationTrack = new X_LocationTrack(B15_MainActivity_OSM_SOS.this);

                // If no location can be obtained, no "actual position" marker is added.
                if (locationTrack.canGetLocation(locationRequest, locationCallBack, null)){
                    //save track position
                    latitude = locationTrack.getLatitude();
                    longitude = locationTrack.getLongitude();
                } else {
                    // Leaving here ends onCreate with the log markers and polyline already on the
                    // map.
                    return;
                }

                GeoPoint currentLocation = new GeoPoint(latitude, longitude);
                Marker marker = new Marker(map);
                marker.setPosition(currentLocation);//geopoint
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                marker.setIcon(getResources().getDrawable(R.drawable.ic_baseline_adjust_24));
                marker.setTitle("Your actual position.");

                DecimalFormat formatter = new DecimalFormat("#.######");
                // The coordinates are read again from locationTrack rather than from the saved
                // latitude and longitude fields.
                marker.setSubDescription("lat=" + formatter.format(locationTrack.getLatitude()) + " lng=" + formatter.format(locationTrack.getLongitude()));

                map.getOverlays().add(marker);
            }

        } catch (Exception e) {
            // The catch covers parsing, marker creation and the location lookup; overlays added
            // before a failure stay on the map.
            Toast.makeText(this, "Error/No data available!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Handles the result of every request code in the same way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> permissionsList = new ArrayList<>();
        // Only a denied permission that the system may still ask the user for is collected.
        for (int i = 0; i < grantResults.length; i++) {
            // shouldShowRequestPermissionRationale is false once the user has chosen not to be
            // asked again, so those denials are not requested again.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                permissionsList.add(permissions[i]);
            }
        }

        // Those are requested again with request code 1.
        if (permissionsList.size() > 0) {
            // Each further denial comes back to this method and can prompt again, until the user
            // grants or picks not to be asked again.
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[0]),
                    1);
        }
    }

    /**
     * Filters the given permissions down to those not yet granted and requests them together with
     * code 1, so the user sees one prompt for the set.
     */
    private void requestPermissionsIfNecessary(String[] permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        // When every permission is already granted, no request is made and no callback follows.
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    1);
        }
    }


}
