/*
 * Lists the files of a per-sender folder on external storage and lets the user open one of them in
 * B10_MainActivity_OSM. onCreate reads SenderID from the shared preferences, lists the folder,
 * sorts the names in descending order ignoring case, and shows them in a ListView. The list rows
 * and mySavedFiles stay in the same order, so a tapped row's position is also the index of its
 * file name. The tap handler sends the first eight characters of that name as the "trans_date"
 * extra. If the folder cannot be listed, a toast is shown and the activity closes itself three
 * seconds later.
 */
package com.IxtaLio;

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
 * All work happens in onCreate and the item-click listener it installs; the fields hold settings
 * and the file list that the listener reads after onCreate has returned.
 */
public class C12_Show_DayData_Files extends AppCompatActivity {

    /**
     * Bound to R.id.lv_saved_files only after setContentView, so it is null before that call.
     */
    ListView lv_savedFiles;
    /**
     * Opened in private mode on SHARED_PREF_NAME; of the values read from it, only SenderID is
     * used in this class.
     */
    SharedPreferences sharedPreferencesRECEIVER;
    String Prename;
    String Fullname;
    String Password;
    String EmailName;
    String EmailProvider;
    String GPSNotTaken;
    String GPSIntervall;
    String AppStartOnMove;
    String CarMaxSpeed;
    String CarMinSpeed;
    String PedMaxSpeed;
    String PedMinSpeed;
    String TransferData;
    String DeviceID;
    String SenderID;
    /**
     * Counts every entry returned by listFiles, including any subfolders, and later bounds the
     * loop that builds the display text; it equals mySavedFiles.size().
     */
    int FileCounter = 0;
    String trans_date;

    /**
     * Holds the bare file names, with no paths. After sorting, index i is the file shown at list
     * position i, which the click handler relies on.
     */
    ArrayList<String> mySavedFiles = new ArrayList<String>();
    /**
     * Points to the same list object as mySavedFiles once at least one file was added, because the
     * assignment shares the reference and does not copy it; with an empty folder it stays null.
     */
    List<String> _mySavedFiles = null;
    /**
     * Reused as a scratch variable for one file name per pass of the text-building loop.
     */
    String Files_in_List = null;



    /**
     * Keys must match the ones used wherever these settings are written, or each getString here
     * falls back to its null default.
     */
    static final String SHARED_PREF_NAME = "mysettingstracking";
    static final String KEY_PRENAME = "prename";
    static final String KEY_FULLNAME = "fullname";
    static final String KEY_PASSWORD = "password";
    static final String KEY_EMAIL = "emailname";
    static final String KEY_EMAILPROVIDER ="emailprovider";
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
     * Static, so one value is shared by all instances; onCreate replaces it with a path that
     * includes SenderID before it is used.
     */
    static String filepath = "/Fahrtenbuch";

    /**
     * Runs everything in order: load the settings, inflate the layout, locate the folder, list and
     * sort its files, then fill the list and attach the click handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Each setting is read with a null default, so a key that was never saved leaves its field
        // null and not empty.
        sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        Prename = sharedPreferencesRECEIVER.getString(KEY_PRENAME,null);
        Fullname = sharedPreferencesRECEIVER.getString(KEY_FULLNAME,null);
        Password = sharedPreferencesRECEIVER.getString(KEY_PASSWORD,null);
        EmailName = sharedPreferencesRECEIVER.getString(KEY_EMAIL,null);
        EmailProvider = sharedPreferencesRECEIVER.getString(KEY_EMAILPROVIDER,null);
        GPSNotTaken = sharedPreferencesRECEIVER.getString(KEY_GPSNOTTAKEN,null);
        GPSIntervall = sharedPreferencesRECEIVER.getString(KEY_GPSINTERVALL,null);
        AppStartOnMove = sharedPreferencesRECEIVER.getString(KEY_APPSTARTONMOVE,null);
        CarMaxSpeed = sharedPreferencesRECEIVER.getString(KEY_CARMAXSPEED,null);
        CarMinSpeed = sharedPreferencesRECEIVER.getString(KEY_CARMINSPEED,null);
        PedMaxSpeed = sharedPreferencesRECEIVER.getString(KEY_PEDMAXSPEED,null);
        PedMinSpeed = sharedPreferencesRECEIVER.getString(KEY_PEDMINSPEED,null);
        TransferData = sharedPreferencesRECEIVER.getString(KEY_TRANSFERDATA,null);
        DeviceID = sharedPreferencesRECEIVER.getString(KEY_DEVICEID,null);
        SenderID = sharedPreferencesRECEIVER.getString(KEY_SENDERID,null);

        // Must precede findViewById for lv_saved_files, which would otherwise return null.
        setContentView(R.layout.c12_show_day_data_files);

        this.setTitle("Saved Data Files (max.30 days)");

        File sdpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // Built from SenderID, so each sender has its own folder. If SenderID is null, string
        // concatenation inserts the text "null", giving "/Fahrtenbuchnull/".
        filepath = "/Fahrtenbuch"+SenderID+"/";

        File dir;
        // From Android 10 (Q) on, the folder lives under the app's own external files directory;
        // on older versions it is resolved from the root of shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(getExternalFilesDir(null) + filepath);
        } else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath);
        }


        // File.listFiles returns null when the path is not a folder or cannot be read. The
        // for-each loop then throws a NullPointerException, and control moves to the catch block.
        try {
            File[] files = dir.listFiles();
            // listFiles guarantees no order, which is why the names are sorted after the loop and
            // not as they are read.
            for (File file : files) {

                String f = file.getName();
                FileCounter++;
                mySavedFiles.add(f);

                _mySavedFiles = mySavedFiles;

            }

        }
        catch (Exception e) {
            // Only the missing-folder case lands here. An existing but empty folder leaves the
            // loop with no entries and shows no toast, just an empty list.
            Toast.makeText(this,"No Data Files found!", Toast.LENGTH_SHORT).show();
            // Delays finish by 3000 ms so the toast can be read. onCreate meanwhile carries on and
            // builds an empty list, because nothing after the catch checks whether it ran.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 3000);

            e.printStackTrace();
        }

        // file names in descending order, ignoring case
        Collections.sort(mySavedFiles, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                // Negating the case-insensitive result reverses the order. For example, "b.txt",
                // "A.txt" and "c.txt" come out as "c.txt", "b.txt", "A.txt".
                return s1.compareToIgnoreCase(s2) * -1;
            }
        });

        // Joins the sorted names into one newline-separated string that is split again below. Row
        // i therefore shows mySavedFiles.get(i).
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<FileCounter;i++){

            Files_in_List = mySavedFiles.get(i);

            sb.append(Files_in_List);
            sb.append("\n");

        }
        // For the three names above, arr is "c.txt\nb.txt\nA.txt\n"; split drops the trailing
        // empty string and yields exactly three rows.
        String arr = sb.toString();

        // With no files, arr is "" and the list stays empty: split would give one blank row, whose
        // tap would read mySavedFiles.get(0) of an empty list.
        ArrayList<String> arrList = new ArrayList<>(Arrays.asList(arr.isEmpty() ? new String[0] : arr.split("\n")));

        lv_savedFiles = findViewById(R.id.lv_saved_files);

        // simple_list_item_1 shows each string as a single line of text. The adapter keeps
        // arrList, so the rows keep the sorted order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1, arrList);

        lv_savedFiles.setAdapter(adapter);

        // The listener runs on each tap after onCreate has finished and reads the fields
        // mySavedFiles and trans_date filled in above.
        lv_savedFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {



            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Stays null unless one of the cases below assigns it, and that null is what the
                // final check tests.
                Intent intent = null;

                // Only list positions 0 to 30 are handled; a tap on any later row leaves intent
                // null, and nothing is started.
                switch(position) {

                    // Every case builds the same kind of intent and differs only in the index it
                    // reads. Position p always uses mySavedFiles.get(p), which is the name shown
                    // in the tapped row.
                    case (0):

                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        // Takes the characters at indexes 0 to 7 of the file name; for a name such
                        // as "abcdefgh_x.txt", trans_date becomes "abcdefgh".
                        trans_date = mySavedFiles.get(0).substring(0, 8);
                        // Sent under the key "trans_date", so the receiving activity must read
                        // that exact key.
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (1):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(1).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (2):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(2).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (3):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(3).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (4):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(4).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (5):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(5).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (6):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(6).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (7):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(7).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (8):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(8).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (9):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(9).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (10):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(10).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (11):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(11).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (12):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(12).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (13):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(13).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (14):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(14).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (15):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(15).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (16):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(16).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (17):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(17).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (18):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(18).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (19):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(19).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (20):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(20).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (21):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(21).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (22):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(22).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (23):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(23).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (24):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(24).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (25):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(25).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (26):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(26).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (27):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(27).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (28):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(28).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (29):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        trans_date = mySavedFiles.get(29).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;

                    case (30):
                        intent = new Intent(C12_Show_DayData_Files.this, B10_MainActivity_OSM.class);
                        // Position 30 is the last handled row, so at most 31 files, positions 0 to
                        // 30, can be opened from this list.
                        trans_date = mySavedFiles.get(30).substring(0, 8);
                        intent.putExtra("trans_date",trans_date);
                        break;
                }

                // Prevents startActivity from being called with null when the tapped position has
                // no matching case.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }
}
