/*
 * Imports location messages from the SMS inbox. It reads the stored sender and device numbers from
 * the shared settings, counts the inbox rows, then walks them from last to first. Each body from
 * that sender that contains the device number and the LAT=, LNG=, ALT= and --- markers is handed
 * to appendData, which rewrites it as one location line in a text file under a folder named
 * Fahrtenbuch plus SenderID. onCreate passes the body through the SMSMessage field, and appendData
 * keeps static file-name state between calls, so onCreate resets that state before scanning. After
 * the scan a toast gives the count, and 3 s later the SOS import and a done or no-data screen are
 * started.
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

public class D10_Import_SMS extends AppCompatActivity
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
     * Settings loaded in onCreate; a key never stored leaves its field null. SMSMessage and
     * SMSSender hold the inbox row being examined, and appendData reads SMSMessage instead of
     * taking a parameter.
     */
    String Prename, Fullname, Password, EmailName, EmailProvider, GPSNotTaken, GPSIntervall, AppStartOnMove, CarMinSpeed, CarMaxSpeed, PedMinSpeed, PedMaxSpeed, TransferData, DeviceID, SenderID, SMSMessage, SMSSender;
    EditText editSenderID, editDeviceID;
    Button buttonExport;
    SharedPreferences sharedPreferencesRECEIVER;
    SharedPreferences.Editor editor;
    double latitude, longitude;
    /**
     * Static, so these outlive one launch of this screen. filename and Old_filename carry the file
     * name of the previous appendData call into the next one.
     */
    static String My_Number, filename = "", Old_filename = "", filepath = "";
    /**
     * 1 when the current message goes to the same file as the previous one, so the line is
     * appended; 0 when the name changed, so the file is replaced.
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
        // SenderID and DeviceID are read below with substring(0,2), so a scan needs both stored
        // with at least two characters.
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
        SenderID = sharedPreferencesRECEIVER.getString(KEY_SENDERID, null);
        legaled = sharedPreferencesRECEIVER.getBoolean(KEY_LEGAL_OK, false); // do not show again Legal Notice = true

        setTitle("[GPS Receiver]");

/************************************************************************************************/

        // Request inbox permissions eventually:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, so the import starts again only when the
            // user opens it again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {            ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_SMS},
                        123);
            }
            return;
        }

/************************************************************************************************/

        filename = ""; Old_filename = ""; File_Check = 0; // init

        Uri uri = Uri.parse("content://sms/inbox");
        // Columns are read by name, so a provider with a different column order gives the same
        // fields.
        Cursor c = getContentResolver().query(uri, null, null ,null,null);
        c.moveToFirst();

        // Number of rows read in the first pass; it is shown in a toast and sets how many rows the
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

        // The counting cursor is already closed, so the second pass opens a fresh query on the
        // same inbox URI.
        Uri uri2 = Uri.parse("content://sms/inbox");
        Cursor c2 = getContentResolver().query(uri2, null, null ,null,null);

        // The second pass starts at the last row and moves backwards, so its Counter steps visit
        // the rows in reverse cursor order.
        c2.moveToLast();
        int Found = 0;

        for (int i = 0; i < Counter; i++) {
            SMSSender = c2.getString(c2.getColumnIndex("address"));
            SMSMessage = c2.getString(c2.getColumnIndex("body"));
            String Absender = SenderID;
            String Device_Number = DeviceID;

            // Leading prefixes are cut so only the remaining digits are searched for: '+12345'
            // gives '345', '012345' gives '12345', and '0012345' first gets '012345' from the '0'
            // rule, which the '00' rule then replaces with '345'. That is why the '00' rule has to
            // stay last.
            if (SenderID.substring(0,1).equals("+")) {Absender = SenderID.substring(3);}
            if (SenderID.substring(0,1).equals("0")) {Absender = SenderID.substring(1);}
            if (SenderID.substring(0,2).equals("00")) {Absender = SenderID.substring(4);}
            // Device_Number is shortened by the same three rules in the same order.
            if (DeviceID.substring(0,1).equals("+")) {Device_Number = DeviceID.substring(3);}
            if (DeviceID.substring(0,1).equals("0")) {Device_Number = DeviceID.substring(1);}
            if (DeviceID.substring(0,2).equals("00")) {Device_Number = DeviceID.substring(4);}

            // contains() lets the shortened number match an address whatever prefix it carries;
            // e.g. '345' is found in both '+12345' and '012345'.
            if (SMSSender.contains(Absender))     // nur Sender suchen
            {
                // The device number may appear anywhere in the body, not at a fixed position.
                if (SMSMessage.contains(Device_Number))      // ob DID dabei ist
                {
                    // Only messages carrying all four markers that appendData writes count as found.
                    if (SMSMessage.contains("LAT=") && SMSMessage.contains("LNG=") && SMSMessage.contains("ALT=") && SMSMessage.contains("---"))
                    {
                        // appendData works on the SMSMessage just set above and returns false when
                        // it skips or cannot write, so Found counts only lines actually written.
                        if (appendData()) {
                            Found++;
                        }
                    }
                }
            }
            c2.moveToPrevious();
        }
        c2.close();

        // SOS Info Seite nochmal anzeigen:
        Handler textSOS = new Handler();
        // Posted unconditionally, so every scan that gets this far is followed by an SOS import of
        // the same inbox 3 s later.
        textSOS.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent textintent = new Intent(D10_Import_SMS.this, D15_Import_SMS_SOS.class);
                startActivity(textintent);
            }
        }, 3000);

        // Exactly one of the two branches runs, since Found is never negative. Each shows a toast,
        // then after 3 s opens the done or the no-data screen and closes this one.
        if (Found > 0)
        {
            Toast.makeText(getApplicationContext(), Found + " SMS coordinates saved. ", Toast.LENGTH_LONG).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent okintent = new Intent(D10_Import_SMS.this, X31_ImportDone.class);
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
                    Intent okintent = new Intent(D10_Import_SMS.this, X32_ImportNoData.class);
                    startActivity(okintent);
                    finish();
                }
            }, 3000);
        }
    }

    /**
     * Writes the current SMSMessage as one line to a file named after the first 8 characters of
     * the message, and tells whether it did.
     */
    private boolean appendData() {
        //Prüfe, ob die App die nötigen Rechte hat. Wenn nicht, dann Nachfrage
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The dialog is requested only when no rationale is due. Either way this call returns
            // at once without waiting for the user's answer.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
            }
            // Below Android 10, without write permission the message is dropped, not queued; later
            // matches in the same run are dropped too until the user grants it.
            return false;
        }

        // Each sender gets its own folder, and SenderID goes into the folder name unshortened,
        // prefix included.
        filepath = "/Fahrtenbuch" + SenderID + "/";  // Unterordner der App

        File folder;

        // From Build.VERSION_CODES.Q on, the app-specific external directory is used, which needs
        // no storage permission. That is why the permission check above applies only to older
        // versions, where the public storage root is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = new File(getExternalFilesDir(null) + filepath);     // app-eigenes Verzeichnis
        } else {
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + (filepath));     // File storage initialisieren
        }

        if (!folder.exists()) {
            // If the folder cannot be created, opening the file below throws
            // FileNotFoundException, an IOException, and the catch turns it into a false result.
            folder.mkdirs();    // Datenordner für Fahrten
        }

        try {
            // lastIndexOf takes the last occurrence of each marker, so a marker repeated in the
            // body is read from its final position.
            int pFrom = SMSMessage.lastIndexOf("LAT");
            int pTo = SMSMessage.lastIndexOf("LNG");
            int pFrom2 = SMSMessage.lastIndexOf("ALT");
            int pTo2 = SMSMessage.lastIndexOf("\n---");

            // Keeps every substring below in range. The body needs its 15-character prefix, and
            // each marker must follow the previous one closely enough to leave room for its 'XXX='
            // and one separator; e.g. LAT at 16 needs LNG at 21 or later.
            if (SMSMessage.length() < 15 || pFrom < 0 || pTo < pFrom + 5 || pFrom2 < pTo + 5 || pTo2 < pFrom2 + 4) {
                return false;
            }

            // For '12345678X123456\nLAT=12.5\nLNG=3.25\nALT=100\n---' the markers sit at 16, 25,
            // 34 and 41, which gives '12345678_123456-Location[fused 12.5,3.25 hAcc=0.000 ...
            // alt=100 ...]'. The character at index 8 is skipped, and each value range drops its
            // 'XXX=' and the separator before the next marker.
            String Message = SMSMessage.substring(0,4) + SMSMessage.substring(4,6) + SMSMessage.substring(6,8) + "_" + SMSMessage.substring(9,11) + SMSMessage.substring(11,13) + SMSMessage.substring(13,15) + "-Location[fused " + SMSMessage.substring(pFrom+4, pTo-1) + "," + SMSMessage.substring(pTo+4, pFrom2-1) + " hAcc=0.000 et=+00h00m00s00ms alt=" + SMSMessage.substring(pFrom2+4, pTo2) + " vAcc=0.000 vel=0.000 sAcc=0.000 bear=0.000 {Bundle[EMPTY_PARCEL]}]";


            // in file speichern
            filename = SMSMessage.substring(0, 4) + SMSMessage.substring(4, 6) + SMSMessage.substring(6, 8) + "_GPS_DATA.txt";

            // The name comes from the first eight body characters, so a separator among them is
            // refused to keep the file inside the folder.
            if (filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0) {
                return false;
            }

            // The comparison with the previous call's name picks the mode: the first message of a
            // run for a name replaces any existing file, and directly following ones with that
            // name append.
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
            // Reached only when the name repeats the previous one. E.g. names A, A, B, A leave
            // file A with one line: the fourth call sees a changed name, and the delete above
            // removes the two lines written earlier.
            if (file.exists() && File_Check == 1) {
                FileOutputStream outputStream = new FileOutputStream(new File(folder, filename) ,true);
                OutputStreamWriter osw = new OutputStreamWriter(outputStream);

                osw.write(Message + "\n");
                osw.close();
                outputStream.flush();
                outputStream.close();
            }
            // Runs for a changed name, including right after the delete above, because exists() is
            // evaluated again; append mode on a missing file creates it.
            if (file.exists() == false && File_Check == 0) {
                File_Check = 1;   // jetzt vorhanden
                FileOutputStream outputStream = new FileOutputStream(new File(folder, filename) ,true);
                OutputStreamWriter osw = new OutputStreamWriter(outputStream);

                osw.write(Message + "\n");
                osw.close();
                outputStream.flush();
                outputStream.close();
            }
            // Updated only on the write path, so a message refused by the guards above leaves the
            // mode for the next call unchanged.
            Old_filename = filename;
            return true;
        } catch (IOException e) {
            // On a write error a toast appears after 3 s and the message is not counted; the scan
            // goes on with the next row.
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
