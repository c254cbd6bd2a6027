/*
 * Shows the entries of a per-sender folder on external storage as a tappable list, and opens
 * B15_MainActivity_OSM_SOS for the row picked. onCreate reads the stored settings and builds the
 * folder path from SenderID. It lists the folder into mySavedFiles, sorts that list in reverse
 * case-insensitive order and gives the same order to the ListView. The click listener depends on
 * each row position matching the same index in mySavedFiles, and passes the first eight characters
 * of that name as the trans_date extra. When the folder cannot be listed, a toast appears and the
 * activity closes itself three seconds later.
 */
package com.IxtaLio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A new instance starts with FileCounter at zero and an empty mySavedFiles, so each creation of
 * the activity lists the folder afresh instead of adding to an earlier listing.
 */
public class C15_Show_DayData_Files_SOS extends AppCompatActivity {

    ListView lv_savedFiles;
    /**
     * Handle to the private preferences file named by SHARED_PREF_NAME, used only while onCreate
     * reads the settings below.
     */
    SharedPreferences sharedPreferencesRECEIVER;
    /**
     * Settings copied from preferences in onCreate; of these strings only SenderID is used further
     * in this class, and each is null when its key was never stored.
     */
    String Prename, Fullname, Password, EmailName, EmailProvider, GPSNotTaken, AppStartOnMove, GPSIntervall, CarMaxSpeed, CarMinSpeed, PedMaxSpeed, PedMinSpeed, TransferData, DeviceID, SenderID;
    /**
     * Preference file name and keys; they must match the names under which the settings were
     * saved, or every getString below falls back to its null default.
     */
    static final String SHARED_PREF_NAME = "mysettingstracking";
    static final String KEY_PRENAME = "prename";
    static final String KEY_FULLNAME = "fullname";
    static final String KEY_PASSWORD = "password";
    static final String KEY_EMAIL = "emailname";
    static final String KEY_EMAILPROVIDER = "emailprovider";
    static final String KEY_GPSNOTTAKEN = "gpsnottaken";
    static final String KEY_GPSINTERVALL = "gpsintervall";
    static final String KEY_APPSTARTONMOVE = "appstartonmove";
    static final String KEY_CARMAXSPEED = "carmaxspeed";
    static final String KEY_CARMINSPEED = "carminspeed";
    static final String KEY_PEDMAXSPEED = "pedmaxspeed";
    static final String KEY_PEDMINSPEED = "pedminspeed";
    static final String KEY_TRANSFERDATA = "transferdata";
    static final String KEY_DEVICEID = "DeviceID";
    static final String KEY_SENDERID = "SenderID";
    /**
     * Number of entries added from the folder; the join loop reads exactly this many names, which
     * works because it is incremented together with each add to mySavedFiles.
     */
    int  FileCounter=0;
    ArrayList<String> mySavedFiles = new ArrayList<>();
    /**
     * Stays null when the folder has no entries, since it is assigned only inside the listing
     * loop.
     */
    List<String> _mySavedFiles = null;
    /**
     * Holds whichever name the join loop read last; it is only a temporary for that loop.
     */
    String Files_in_List=null;
    /**
     * Static, so a single value is shared by every instance; onCreate replaces this default with
     * the sender-specific folder before any path is built from it.
     */
    static String filepath = "/SOSFahrtenbuch";
    /**
     * First eight characters of the tapped file name, set in the click listener just before it is
     * put into the Intent.
     */
    String trans_date;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
        // Each getString passes null as its default, so a missing key yields null rather than an
        // empty string.
        Prename = sharedPreferencesRECEIVER.getString(KEY_PRENAME,null);
        Fullname = sharedPreferencesRECEIVER.getString(KEY_FULLNAME, null);
        Password = sharedPreferencesRECEIVER.getString(KEY_PASSWORD, null);
        EmailName = sharedPreferencesRECEIVER.getString(KEY_EMAIL, null);
        EmailProvider = sharedPreferencesRECEIVER.getString(KEY_EMAILPROVIDER, null);
        GPSNotTaken = sharedPreferencesRECEIVER.getString(KEY_GPSNOTTAKEN, null);
        GPSIntervall = sharedPreferencesRECEIVER.getString(KEY_GPSINTERVALL, null);
        AppStartOnMove = sharedPreferencesRECEIVER.getString(KEY_APPSTARTONMOVE, null);
        CarMaxSpeed = sharedPreferencesRECEIVER.getString(KEY_CARMAXSPEED, null);
        CarMinSpeed = sharedPreferencesRECEIVER.getString(KEY_CARMINSPEED, null);
        PedMaxSpeed = sharedPreferencesRECEIVER.getString(KEY_PEDMAXSPEED, null);
        PedMinSpeed = sharedPreferencesRECEIVER.getString(KEY_PEDMINSPEED, null);
        TransferData = sharedPreferencesRECEIVER.getString(KEY_TRANSFERDATA, null);
        DeviceID = sharedPreferencesRECEIVER.getString(KEY_DEVICEID, null);
        SenderID = sharedPreferencesRECEIVER.getString(KEY_SENDERID, null);

        setContentView(R.layout.c12_show_day_data_files);
        setTitle("Saved Data Files (max.30 days)");

        File sdcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // The folder name ends with the sender ID and a slash; if SenderID is null, Java string
        // concatenation inserts the text null, giving /SOSFahrtenbuchnull/.
        filepath = "/SOSFahrtenbuch" + SenderID +"/";

        File myDir;
        // From Android 10 (API level Q) on, the folder lies under this app's external files
        // directory; older versions look under the shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) myDir = new File(getExternalFilesDir(null) + filepath);
        else
            myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath);

        // List the saved day files
        try {
            // listFiles returns null when the path is missing or is not a directory; the for-each
            // then throws NullPointerException, which lands in the catch below. An existing but
            // empty folder gives an empty array, so no toast appears and the list is simply empty.
            File list[] = myDir.listFiles();
            for( File f: list ) {
                String tempFile = f.getName();
                // Counted together with the add below, so FileCounter equals mySavedFiles.size()
                // after the loop.
                FileCounter++;
                mySavedFiles.add(tempFile);
                // Another reference to the same list, not a copy, so the sort below reorders what
                // _mySavedFiles sees as well.
                _mySavedFiles = mySavedFiles;
            }
        } catch (Exception e) {
            // onCreate does not return here: it carries on with an empty mySavedFiles, so an empty
            // list is on screen until the delayed finish closes the activity.
            Toast error = Toast.makeText(C15_Show_DayData_Files_SOS.this, "No Data Files found!", Toast.LENGTH_SHORT);
            error.show();
            // The no-argument Handler uses the looper of the calling thread, here the main thread,
            // so finish runs there after 3000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 3000);

            e.printStackTrace();
        }

        // Sort descending by name
        Collections.sort(mySavedFiles, new Comparator<String>() {
            public int compare(String o1, String o2) {
                // Negating compareToIgnoreCase reverses the order and ignores case: for abc and
                // ABD the comparison gives a negative number, which becomes positive, so ABD is
                // placed first. Names differing only in case compare equal and keep their listing
                // order, since Collections.sort is stable.
                return o1.compareToIgnoreCase(o2) * -1;
            }
        });

        StringBuilder sb = new StringBuilder();

        // Runs FileCounter times, once per listed entry; names x and y produce the text x\ny\n.
        for (int i = 0; i < FileCounter; i++) {
            Files_in_List= mySavedFiles.get(i);
            sb.append(Files_in_List).append("\n");
        }

        // split drops the trailing empty string after the last newline, so x\ny\n yields two rows,
        // not three.
        String asString = sb.toString();
        // The names are joined with newlines and split again, so each list row is one file name in
        // the sorted order. With no files the joined text is empty and the list stays empty, so
        // there is no blank row whose tap reads an empty mySavedFiles.
        ArrayList<String> arrList = new ArrayList<>(Arrays.asList(asString.isEmpty() ? new String[0] : asString.split("\n")));

        // The layout set in onCreate must contain lv_saved_files, or findViewById returns null and
        // setAdapter fails.
        lv_savedFiles = findViewById(R.id.lv_saved_files);

        // simple_list_item_1 shows each string as one text row. The adapter holds arrList, not
        // mySavedFiles, so the two lists must stay in the same order for the row positions to keep
        // matching.
        lv_savedFiles.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, arrList));

        lv_savedFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Stays null for any position the switch does not handle, and the check after the
                // switch uses that to skip starting an activity.
                Intent startActivity_myfiles = null;

                // position is the row index in arrList, which equals the index into mySavedFiles
                // because both hold the names in the same sorted order.
                switch(position)
                {

                    // Rows 0 to 30 open B15_MainActivity_OSM_SOS.
                    case 0:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        // substring(0, 8) keeps the first eight characters; a name such as
                        // abcdefgh.txt gives abcdefgh, while a name shorter than eight characters
                        // makes substring throw StringIndexOutOfBoundsException.
                        trans_date = mySavedFiles.get(0).substring(0, 8);
                        // The started activity receives the value under the key trans_date.
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    // Each further case repeats case 0 with its own index, so the tapped row
                    // number is always the list index used.
                    case 1:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(1).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 2:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(2).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 3:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(3).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 4:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(4).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 5:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(5).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 6:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(6).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 7:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(7).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 8:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(8).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 9:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(9).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 10:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(10).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 11:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(11).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 12:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(12).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 13:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(13).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 14:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(14).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    // As in the cases above, the index here matches the case label; changing one
                    // without the other would open a different file than the row shows.
                    case 15:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(15).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 16:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(16).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 17:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(17).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 18:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(18).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 19:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(19).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 20:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(20).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 21:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(21).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 22:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(22).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 23:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(23).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 24:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(24).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 25:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(25).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 26:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(26).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 27:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(27).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 28:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(28).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    case 29:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(29).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;

                    // Case 30 is the last case handled; a tap on row 31 or beyond leaves the
                    // Intent null, so nothing opens.
                    case 30:
                        startActivity_myfiles = new Intent(C15_Show_DayData_Files_SOS.this,B15_MainActivity_OSM_SOS.class);
                        trans_date = mySavedFiles.get(30).substring(0, 8);
                        startActivity_myfiles.putExtra("trans_date", trans_date);
                        break;
                }

                // Only a non-null Intent is started; finish is not called here, so this list stays
                // in the back stack beneath the opened activity.
                if (startActivity_myfiles != null) {
                    startActivity(startActivity_myfiles);
                }
            }
        });
    }
}
