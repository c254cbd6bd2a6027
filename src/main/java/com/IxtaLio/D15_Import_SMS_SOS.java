/*
 * Imports SOS location messages from the SMS inbox in the same way as the regular import. It
 * counts the inbox rows, walks them from last to first, and hands appendData each body that comes
 * from the stored sender, contains the stored device number, carries the LAT=, LNG=, ALT= and ---
 * markers, and also contains SOS. appendData writes the body as one location line into a file
 * under SOSFahrtenbuch plus SenderID, replacing or appending according to static file-name state
 * that onCreate resets before the scan. Afterwards a toast gives the count, and 3 s later a done
 * or no-data screen replaces this one.
 */
package com.IxtaLio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class D15_Import_SMS_SOS extends AppCompatActivity
{
    private static final int DIALOG_LEGAL = 0;
    private static final int DIALOG_SIM = 2;
    static final String SHARED_PREF_NAME = "mysettingstracking";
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
    static final String KEY_SENDERID = "SenderID";
    static final String KEY_LEGAL_OK = "legaled";
    /**
     * Settings are loaded from shared preferences in onCreate. SMSMessage holds the body under
     * test and is the input of appendData.
     */
    String Prename, Fullname, Password, EmailName, EmailProvider, GPSNotTaken, GPSIntervall, AppStartOnMove, CarMinSpeed, CarMaxSpeed, PedMinSpeed, PedMaxSpeed, TransferData, DeviceID, SenderID, SMSMessage, SMSSender;
    EditText editSenderID, editDeviceID;
    Button buttonExport;
    SharedPreferences sharedPreferencesRECEIVER;
    SharedPreferences.Editor editor;
    double latitude, longitude;
    /**
     * Static, so these survive across launches. Old_filename keeps the name from the previous
     * appendData call for comparison with the next one.
     */
    static String My_Number, filename = "", Old_filename = "", filepath = "";
    /**
     * 1 means the line is appended to the file of the previous call; 0 means that file name
     * changed and the file is rewritten.
     */
    int File_Check = 0;
    boolean legaled, simed;
    LocationRequest locationRequest;
    LocationCallback locationCallBack;
    TextView MyPhoneNumber_txt;
    X_LocationTrack locationTrack;
    TelephonyManager telephonyManager = null;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d10_activity_import_sms);

/************************************************************************************************/

        // get saved values (shared preference):
        sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        Prename = sharedPreferencesRECEIVER.getString(KEY_PRENAME, null);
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
        // A missing key gives null. The prefix checks below call substring(0,2) on SenderID and
        // DeviceID, so a scan needs both stored with two or more characters.
        SenderID = sharedPreferencesRECEIVER.getString(KEY_SENDERID, null);
        legaled = sharedPreferencesRECEIVER.getBoolean(KEY_LEGAL_OK, false); // do not show again Legal Notice = true

        setTitle("[GPS Receiver]");

/************************************************************************************************/

        // Request inbox permissions eventually:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            // The request does not block, so the import starts again only when it is opened again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {            ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_SMS},
                        123);
            }
            return;
        }

/************************************************************************************************/

        filename = ""; Old_filename = ""; File_Check = 0; // init

        Uri uri = Uri.parse("content://sms/inbox");
        Cursor c = getContentResolver().query(uri, null, null ,null,null);
        c.moveToFirst();

        // Counts the rows read before reading fails; this value also limits the number of rows the
        // second pass visits.
        int Counter = 0;

        // Zeilen zählen, bis getString hinter dem Ende eine Exception wirft
        while (c != null) {
            try {
                SMSMessage = c.getString(c.getColumnIndex("body"));
                SMSSender = c.getString(c.getColumnIndex("address"));
                if (SMSSender != "") {
                    Counter++;
                }
            } catch (Exception e) {break; }
            c.moveToNext();
        }
        c.close();
        // Ausgabe Anzahl gelesener SMS:
        Toast.makeText(getApplicationContext(), "Total SMS read: " + Counter, Toast.LENGTH_LONG).show();

        // A second query is needed because the counting cursor is closed.
        Uri uri2 = Uri.parse("content://sms/inbox");
        Cursor c2 = getContentResolver().query(uri2, null, null ,null,null);

        // Starting at the last row and calling moveToPrevious, the loop visits Counter rows in
        // reverse cursor order.
        c2.moveToLast();
        int Found = 0;

        for (int i = 0; i < Counter; i++) {
            SMSSender = c2.getString(c2.getColumnIndex("address"));
            SMSMessage = c2.getString(c2.getColumnIndex("body"));
            String Absender = SenderID;
            String Device_Number = DeviceID;

            // Only the digits after a prefix are searched for: '+12345' gives '345', '012345'
            // gives '12345', and for '0012345' the '00' rule runs after the '0' rule and overrides
            // its result with '345'.
            if (SenderID.substring(0,1).equals("+")) {Absender = SenderID.substring(3);}
            if (SenderID.substring(0,1).equals("0")) {Absender = SenderID.substring(1);}
            if (SenderID.substring(0,2).equals("00")) {Absender = SenderID.substring(4);}

            // Device_Number is cut with the same rules and order as Absender.
            if (DeviceID.substring(0,1).equals("+")) {Device_Number = DeviceID.substring(3);}
            if (DeviceID.substring(0,1).equals("0")) {Device_Number = DeviceID.substring(1);}
            if (DeviceID.substring(0,2).equals("00")) {Device_Number = DeviceID.substring(4);}

            // A substring test, so the shortened number matches an address that carries any prefix
            // before those digits.
            if (SMSSender.contains(Absender))     // nur Sender suchen
            {
                if (SMSMessage.contains(Device_Number))      // ob DID dabei ist
                {
                        if (SMSMessage.contains("LAT=") && SMSMessage.contains("LNG=") && SMSMessage.contains("ALT=") && SMSMessage.contains("---"))
                        {
                            // SOS may appear anywhere in the body. Unlike the regular import, only
                            // messages with all four coordinate markers and this text reach
                            // appendData.
                            if (SMSMessage.contains("SOS")){
                            // Found grows only when appendData wrote a line; a skipped or failed
                            // write returns false.
                            if (appendData()) {
                                Found++;
                            }
                        }
                    }
                }
            }
            c2.moveToPrevious();
        }
        c2.close();
        // One of the two branches always runs. Each posts a 3 s delayed start of the matching
        // result screen and then closes this one.
        if (Found > 0)
        {
            Toast.makeText(getApplicationContext(), Found + " SMS coordinates saved. ", Toast.LENGTH_LONG).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent okintent = new Intent(D15_Import_SMS_SOS.this, X35_ImportDone_SOS.class);
                    startActivity(okintent);
                    finish();
                }
            }, 3000);
        }
        if (Found == 0)
        {
            Toast.makeText(getApplicationContext(), "No coordinates filtered!", Toast.LENGTH_LONG).show();
            // entsprechendes Dokument anzeigen:
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent okintent = new Intent(D15_Import_SMS_SOS.this, X36_ImportNoData_SOS.class);
                    startActivity(okintent);
                    finish();
                }
            }, 3000);
        }
    }

    private boolean appendData() {
        //Prüfe, ob die App die nötigen Rechte hat. Wenn nicht, dann Nachfrage
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested only when no rationale is due, and this call returns
            // false without waiting for the answer, so the message is not written.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
            }
            return false;
        }
        // The SOS folder name holds the stored SenderID as typed, prefix included, so each sender
        // gets a separate folder.
        filepath = "/SOSFahrtenbuch" + SenderID + "/";  // Unterordner der App

        File folder;

        // From Build.VERSION_CODES.Q on, the app-specific external directory is used and no
        // storage permission is needed. Older versions write under the public storage root, which
        // is why only they are checked above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = new File(getExternalFilesDir(null) + filepath);     // app-eigenes Verzeichnis
        } else {
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + (filepath));     // File storage initialisieren
        }

        if (!folder.exists()) {
            // If creation fails, the FileOutputStream below throws FileNotFoundException, which
            // the IOException catch turns into false.
            folder.mkdirs();    // Datenordner für Fahrten
        }

        try {
            // Each marker is taken at its last occurrence, so fields come from the final marker
            // block when a marker repeats.
            int pFrom = SMSMessage.lastIndexOf("LAT");
            int pTo = SMSMessage.lastIndexOf("LNG");
            int pFrom2 = SMSMessage.lastIndexOf("ALT");
            int pTo2 = SMSMessage.lastIndexOf("\n---");

            // Makes every substring below valid: the 15-character prefix must exist, and each
            // marker must sit at least its own length plus '=' and one separator after the
            // previous one, e.g. LNG at 25 needs ALT at 30 or later.
            if (SMSMessage.length() < 15 || pFrom < 0 || pTo < pFrom + 5 || pFrom2 < pTo + 5 || pTo2 < pFrom2 + 4) {
                return false;
            }

            // Index 8 of the body is left out, and each value runs from after 'XXX=' to one
            // character before the next marker. E.g. 'LAT=12.5\nLNG=3.25\nALT=100\n---' yields
            // 'fused 12.5,3.25' and 'alt=100'.
            String Message = SMSMessage.substring(0,4) + SMSMessage.substring(4,6) + SMSMessage.substring(6,8) + "_" + SMSMessage.substring(9,11) + SMSMessage.substring(11,13) + SMSMessage.substring(13,15) + "-Location[fused " + SMSMessage.substring(pFrom+4, pTo-1) + "," + SMSMessage.substring(pTo+4, pFrom2-1) + " hAcc=0.000 et=+00h00m00s00ms alt=" + SMSMessage.substring(pFrom2+4, pTo2) + " vAcc=0.000 vel=0.000 sAcc=0.000 bear=0.000 {Bundle[EMPTY_PARCEL]}]";


            // in file speichern
            filename = SMSMessage.substring(0, 4) + SMSMessage.substring(4, 6) + SMSMessage.substring(6, 8) + "_GPS_DATA.txt";

            // The first eight body characters become the file name, so a path separator there is
            // refused to keep the file inside the SOS folder.
            if (filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0) {
                return false;
            }

            // A name equal to the previous call's name means append; any other name means the
            // first write of that name in this run rewrites the file.
            if (Old_filename.equals(filename))
            {
                File_Check = 1;
            }
            else
            {
                File_Check = 0;
            }

            String Full_file_name = folder.toString() + "/" + filename;
            File file =  new File(Full_file_name);

            // Ausgabemöglichkeit prüfen
            if (file.exists() && File_Check == 0) { file.delete(); } // bei neuem Tag Datei neu anlegen
            // Only the append case. Names A, A, B, A leave A with one line, because the fourth
            // call sees a change from B and the delete above clears A first.
            if (file.exists() && File_Check == 1) {
                FileOutputStream outputStream = new FileOutputStream(new File(folder, filename) ,true);
                OutputStreamWriter osw = new OutputStreamWriter(outputStream);

                osw.write(Message + "\n");
                osw.close();
                outputStream.flush();
                outputStream.close();
            }
            // exists() is checked again after the delete, so a changed name always ends up here;
            // append mode on a missing file creates it.
            if (file.exists() == false && File_Check == 0) {
                File_Check = 1;   // jetzt vorhanden
                FileOutputStream outputStream = new FileOutputStream(new File(folder, filename) ,true);
                OutputStreamWriter osw = new OutputStreamWriter(outputStream);

                osw.write(Message + "\n");
                osw.close();
                outputStream.flush();
                outputStream.close();
            }
            // Not reached for messages refused above, so those do not change the comparison for
            // the next call.
            Old_filename = filename;
            return true;
        } catch (IOException e) {
            // On a write error a delayed toast appears, the message is not counted, and the loop
            // continues.
            Handler textit = new Handler();
            textit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error resolving!", Toast.LENGTH_LONG).show();
                }
            }, 3000);
            return false;
        }
    }
}
