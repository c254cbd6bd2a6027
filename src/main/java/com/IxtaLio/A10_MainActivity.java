/*
 * Main screen of a GPS receiver app. It keeps the receiver's settings in the "mysettingstracking"
 * preferences and shows the phone's own number and an editable sender number. It also lets the
 * user open the SMS import screen and the day-data file lists, and save or load all settings as a
 * key=value text file. onCreate loads the preferences, asks for phone permissions and calls
 * readMyNumber, which stores the phone's own number as DeviceID. onResume then checks the SIM
 * state and the legal flag, and shows the dialogs built in onCreateDialog. save_id writes the
 * settings file in a fixed line order, and load_id reads values back purely by that position, so
 * the two must change together.
 */
package com.IxtaLio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class A10_MainActivity extends AppCompatActivity {

   /**
    * Both coordinates are filled only by the two show_day_data_files methods, and only when
    * X_LocationTrack reports that it can get a location.
    */
   double latitude;                                                                    // latitude
   double longitude;                                                                   // longitude

   EditText editDeviceID;
   EditText editSenderID;

   Button buttonExport;
   Button buttonListFiles;
   Button buttonShowAlerts;

   SharedPreferences sharedPreferencesRECEIVER;
   SharedPreferences.Editor editor;

   TextView MyPhoneNumber_txt;

   /**
    * Handed unchanged to X_LocationTrack.canGetLocation; neither field is assigned anywhere in
    * this class.
    */
   LocationRequest locationRequest;
   LocationCallback locationCallBack;

   X_LocationTrack locationTrack;

   /**
    * Ids passed to showDialog and switched on in onCreateDialog, so each id must stay distinct
    * from the other.
    */
   private static final int DIALOG_LEGAL = 0;                               // Legal-Dialog legal
   /**
    * The Constant DIALOG_SIM.
    */
   private static final int DIALOG_SIM = 2;                                 // Dialog SIM card
   /**
    * Each setting is kept as a String mirroring one preference key, and is null while that key has
    * never been stored.
    */
   String Prename;
   String Fullname;
   String Password;
   String EmailName;
   String EmailProvider;
   String GPSNotTaken;
   String GPSIntervall;
   String AppStartOnMove;
   String TransferData;
   String DeviceID;
   String SenderID;
   /**
    * The SMS message.
    */
   String SMSMessage;
   /**
    * The SMS sender.
    */
   String SMSSender;

   /**
    * Mirrors KEY_LEGAL_OK; onResume shows the legal dialog on every resume while this is false.
    */
   boolean legaled;
   /**
    * The simed.
    */
   boolean simed;
   /**
    * The File check.
    */
   int File_Check = 0;
   /**
    * The telephony manager.
    */
   TelephonyManager telephonyManager = null;
   /**
    * My number.
    */
   static String My_Number;
   String CarMaxSpeed;
   String CarMinSpeed;
   String PedMaxSpeed;
   String PedMinSpeed;

   static String filename = "";

   static String filepath = "";
   static String Old_filename = "";
   /**
    * Every method opens this same preferences file; renaming a key below makes values saved under
    * the old name unreachable.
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
   static final String KEY_CARMAXSPEED = "CarMaxSpeed";
   static final String KEY_CARMINSPEED = "CarMinSpeed";
   static final String KEY_PEDMAXSPEED = "PedMaxSpeed";
   static final String KEY_PEDMINSPEED = "PedMinSpeed";
   static final String KEY_TRANSFERDATA = "transferdata";
   static final String KEY_DEVICEID = "DeviceID";
   static final String KEY_SENDERID = "SenderID";
   static final String KEY_LEGAL_OK = "legaled";

   // called when the app is started the first time
   // and most times at the start of almost every function...
   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.a10_activity_main);
      setTitle("[GPS-Receiver]");

      ////  READ SHARED PREFERENCES  ////
      sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
      // Each read defaults to null, so on a fresh install every setting field starts as null.
      Prename = sharedPreferencesRECEIVER.getString(KEY_PRENAME, null);            // FLOW 00: LOAD ID/ Settings...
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
      legaled = sharedPreferencesRECEIVER.getBoolean(KEY_LEGAL_OK, false);
      // A missing SenderID is treated as a first start: the legal flag is stored as false before
      // the legal dialog is shown.
      if (SenderID == null) {
         legaled = false;
         editor = sharedPreferencesRECEIVER.edit();
         editor.putBoolean(KEY_LEGAL_OK, legaled);
         editor.apply();
         showDialog(DIALOG_LEGAL);
      }

      // Reads the number directly only when both phone permissions are granted; otherwise it asks
      // for them with request code 100.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
         readMyNumber();

      } else {
         if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Below Android 8 only READ_PHONE_STATE is requested.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {  // READ_PHONE_NUMBERS exists from Android 8 on
               requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE}, 100);
            } else {
               ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
            }
         }
      }

      // Runs whatever the permission state. The request above does not wait for the user's answer,
      // and readMyNumber catches the SecurityException, leaving the saved DeviceID unchanged.
      readMyNumber();

      MyPhoneNumber_txt = findViewById(R.id.tv_receiver);
      MyPhoneNumber_txt.setText(DeviceID);

      editSenderID = findViewById(R.id.ed_sender);
      editSenderID.setText(SenderID);

      buttonExport = findViewById(R.id.button_export);
      editor = sharedPreferencesRECEIVER.edit();
      editSenderID.setFilters(new InputFilter[]{new G10_ValidateFilter_phone_numbers()});

      // Writes the field's current text back as SenderID with + turned into 00, so "+491701234567"
      // is stored as "00491701234567". When no SenderID was saved, setText(null) left the field
      // empty, so an empty string is stored and the key is no longer null on the next start.
      editor.putString(KEY_SENDERID, editSenderID.getText().toString().replaceAll(Pattern.quote("+"), "00"));
      editor.apply();
      // When the number could not be read, My_Number is null and the label ends up empty.
      MyPhoneNumber_txt.setText(My_Number);

      // Re-reads both ids so the fields match what was just applied; apply updates the in-memory
      // preferences at once, so these reads already see the new values.
      sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
      SenderID = sharedPreferencesRECEIVER.getString(KEY_SENDERID, null);
      DeviceID = sharedPreferencesRECEIVER.getString(KEY_DEVICEID, null);

      // The export button only opens the D10_Import_SMS screen; no data is passed along with the
      // intent.
      buttonExport.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(A10_MainActivity.this, D10_Import_SMS.class);
            A10_MainActivity.this.startActivity(intent);
         }
      });
   }

   @Override
   public void onResume() {                                                     // onResume
      super.onResume();

      // Maps the SIM state to a ready flag. Each known failure state shows its own toast, while
      // any state not listed is treated as not ready without a toast.
      int simState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
      boolean isReady;
      switch (simState) {
         case (TelephonyManager.SIM_STATE_UNKNOWN):
            isReady = false;
            Toast.makeText(getApplicationContext(), "ERROR: check SIM! Status unknown!", Toast.LENGTH_SHORT).show();
            break;
         case (TelephonyManager.SIM_STATE_ABSENT):
            isReady = false;
            Toast.makeText(getApplicationContext(), "ERROR:SIM state not available!", Toast.LENGTH_SHORT).show();
            break;
         case (TelephonyManager.SIM_STATE_PIN_REQUIRED):
            isReady = false;
            Toast.makeText(getApplicationContext(), "ERROR:SIM-PIN required!", Toast.LENGTH_SHORT).show();
            break;
         case (TelephonyManager.SIM_STATE_PUK_REQUIRED):
            isReady = false;
            Toast.makeText(getApplicationContext(), "ERROR:SIM-PUK required!", Toast.LENGTH_SHORT).show();
            break;
         case (TelephonyManager.SIM_STATE_NETWORK_LOCKED):
            isReady = false;
            Toast.makeText(getApplicationContext(), "ERROR:SIM Network failure!", Toast.LENGTH_SHORT).show();
            break;
         case (TelephonyManager.SIM_STATE_READY):
            isReady = true;
            break;
         default:
            isReady = false;
      }

         // The SIM dialog's only button finishes this activity, so the screen cannot be used
         // without a ready SIM.
         if (!isReady) {
            showDialog(DIALOG_SIM);
            simed = true;
         }
         // Shown on every resume until the user accepts it. showDialog reuses the dialog that
         // onCreateDialog built for this id.
         if (!legaled) {
            showDialog(DIALOG_LEGAL);
         }
      }


      /**
       * Opens this activity again after one second. The Handler posts to the looper of the calling
       * thread, which is the UI thread for a click handler.
       */
      public void main(View view) {                                             // Return to main menu
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               Intent intent = new Intent(A10_MainActivity.this, A10_MainActivity.class);
               A10_MainActivity.this.startActivity(intent);
            }
         }, 1000); // wait 1 second
      }

      //  LOAD DATA: parameter of Onlick gets the reference of the button as
      // here "load ID" - but has no consequence to non-used variables...
      public void load_id(View view) {                                                // load data from file

         // Collects one value per line of the settings file, in file order.
         List<String> id;
         id = new ArrayList<>();
         File DatasourceFolder;
         // The folder choice must match the one in save_id, or the file written there will not be
         // found.
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            DatasourceFolder = new File((this.getExternalFilesDir(null) + "/User-Setting/"));
         } else {
            DatasourceFolder = new File((Environment.getExternalStorageDirectory().getAbsolutePath()) + "/User-Setting/");
         }
         // The read only proceeds while external storage is reported as mounted.
         if (!android.os.Environment.getExternalStorageState().equals(
               android.os.Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "There is no sd card", Toast.LENGTH_LONG).show();
         } else {
            BufferedReader buf = null;
            try {
               File file = new File(DatasourceFolder.getAbsolutePath() + File.separator + "_GPS_Receiver_Settings.txt");
               buf = new BufferedReader(new FileReader(file));
               String eachID;
               while (true) {
                  // Loops until readLine returns null at the end of the file.
                  if (!((eachID = buf.readLine()) != null)) break;
                  // Keeps the text after the last '=', so "GPSIntervall=30" gives "30". A line
                  // with no '=' gives index -1 + 1 = 0 and is kept whole. A setting saved as null
                  // was written as the text "null" and comes back as that text.
                  eachID = eachID.substring(eachID.lastIndexOf("=") + 1);
                  id.add(eachID);
               }
               // Positions 0 to 14 follow the order save_id writes. A file with fewer than 15
               // lines makes get throw an IndexOutOfBoundsException, which is neither of the two
               // caught exception types.
               Prename = id.get(0);
               Fullname = id.get(1);
               Password = id.get(2);
               EmailName = id.get(3);
               EmailProvider = id.get(4);
               GPSNotTaken = id.get(5);
               GPSIntervall = id.get(6);
               AppStartOnMove = id.get(7);
               CarMaxSpeed = id.get(8);
               CarMinSpeed = id.get(9);
               PedMaxSpeed = id.get(10);
               PedMinSpeed = id.get(11);
               // line 12 (TransferData) is not taken over
               DeviceID = id.get(13);
               SenderID = id.get(14);

               ////   WRITE SHARED PREFERENCES  ////
               editor = sharedPreferencesRECEIVER.edit();
               editor.putString(KEY_PRENAME, Prename);
               editor.putString(KEY_FULLNAME, Fullname);
               editor.putString(KEY_PASSWORD, Password);
               editor.putString(KEY_EMAIL, EmailName);
               editor.putString(KEY_EMAILPROVIDER, EmailProvider);
               editor.putString(KEY_GPSNOTTAKEN, GPSNotTaken);
               editor.putString(KEY_GPSINTERVALL, GPSIntervall);
               editor.putString(KEY_APPSTARTONMOVE, AppStartOnMove);
               editor.putString(KEY_CARMAXSPEED, CarMaxSpeed);
               editor.putString(KEY_CARMINSPEED, CarMinSpeed);
               editor.putString(KEY_PEDMAXSPEED, PedMaxSpeed);
               editor.putString(KEY_PEDMINSPEED, PedMinSpeed);
               editor.putString(KEY_DEVICEID, DeviceID);
               editor.putString(KEY_SENDERID, SenderID);
               // The legal flag is not taken from the file; the current in-memory value is stored
               // again.
               editor.putBoolean(KEY_LEGAL_OK, legaled);
               editor.apply();

               Toast.makeText(this, "Settings successfully Loaded!", Toast.LENGTH_LONG).show();
               // Restarting after three seconds lets the new screen's onCreate load the imported
               // preferences.
               new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     Intent intent = new Intent(A10_MainActivity.this, A10_MainActivity.class);
                     A10_MainActivity.this.startActivity(intent);
                  }
               }, 3000); // wait 3 seconds
            } catch (FileNotFoundException e) {
               e.printStackTrace();
               Toast.makeText(this, "No settings file found!", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
               e.printStackTrace();
               Toast.makeText(this, "Settings file not readable!", Toast.LENGTH_LONG).show();
            } finally {
               // Closes the reader on every path, including after a failed read.
               if (buf != null) {
                  try {
                     buf.close();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }
            }
         }
      }


   //  SAVE DATA: parameter of Onlick gets the reference of the button as
   // here "save ID" - but has no consequence to non-used variables...
   public void save_id(View view) {
      // Same permission handling as onCreate, but a request is only made when both permissions are
      // missing, and the method then returns. If only one is granted, it falls through to
      // readMyNumber, which tolerates the SecurityException.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
         readMyNumber();


      } else {
         if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {  // READ_PHONE_NUMBERS exists from Android 8 on
               requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE}, 100);
            } else {
               ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
            }
            return;
         }
      }

      // When both permissions were granted, this is the second read of the number in this call.
      readMyNumber();

      editor = sharedPreferencesRECEIVER.edit();
      editSenderID.setFilters(new InputFilter[]{new G10_ValidateFilter_phone_numbers()});
      editor.putString(KEY_SENDERID, editSenderID.getText().toString().replaceAll(Pattern.quote("+"), "00"));
      // Reassigning the preferences object does not affect the editor obtained above, which still
      // holds the pending SenderID.
      sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
      // The length is measured after + becomes 00, so "+491701234567" (13 characters) is checked
      // as "00491701234567" (14 characters).
      SenderID = editSenderID.getText().toString().replaceAll(Pattern.quote("+"), "00");   // stored below only with a right length
      DeviceID = sharedPreferencesRECEIVER.getString(KEY_DEVICEID, null);
      // Accepts 8 to 16 characters. Shorter or longer input returns before apply, so the pending
      // SenderID is discarded.
      if ((SenderID.length() < 8) || (SenderID.length() > 16)) {
         Toast.makeText(this, "Length 8 to 15 digits for phone no!", Toast.LENGTH_LONG).show();
         return;
      } else {
         editor.apply();
      }


      // READ_SMS must be granted before the file is written. When a rationale should be shown,
      // nothing is requested, and the method returns either way, so the user has to tap save
      // again.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
         if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 123);
         }
         return;
      }

      // From Android 10 on the settings go to the app's own folder, which needs no permission.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // With request code 23 the request is made, and because the write sits in the else
         // branch, nothing is written in this call.
         if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
         }
      } else {
         File DatasourceFolder;
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Same folder rule as load_id, which reads the file back from here.
            DatasourceFolder = new File((this.getExternalFilesDir(null) + "/User-Setting/"));
         } else {
            DatasourceFolder = new File((Environment.getExternalStorageDirectory().getAbsolutePath()) + "/User-Setting/");
         }
         // Creates the User-Setting folder and any missing parents before the write.
         if (!DatasourceFolder.exists()) {
            DatasourceFolder.mkdirs();
         }
         try {
            ////    READ SHARED PREFERENCES     ////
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
            SenderID = sharedPreferencesRECEIVER.getString(KEY_SENDERID, null);
            legaled = sharedPreferencesRECEIVER.getBoolean(KEY_LEGAL_OK, false);


            // Writes one key=value line per setting in the fixed order load_id expects.
            // TransferData is always written as "0-0-0-0-0-0-0", whatever is stored, and a null
            // setting is written as the text "null".
            String mText = "Prename=" + Prename + "\nFullname=" + Fullname + "\nPassword=" + Password + "\nEmailName=" + EmailName + "\nEmailProvider=" + EmailProvider + "\nGPSNotTaken=" + GPSNotTaken + "\nGPSIntervall=" + GPSIntervall + "\nAppStartOnMove=" + AppStartOnMove + "\nCarMaxSpeed=" + CarMaxSpeed + "\nCarMinSpeed=" + CarMinSpeed + "\nPedMaxSpeed=" + PedMaxSpeed + "\nPedMinSpeed=" + PedMinSpeed
                  + "\nTransferData=" + "0" + "-" + "0" + "-" + "0" + "-" + "0" + "-" + "0" + "-" + "0" + "-" + "0"
                  + "\nDeviceID=" + DeviceID + "\nSenderID=" + SenderID + "\n";

            // The false argument overwrites any earlier file instead of appending to it.
            FileOutputStream fOut = new FileOutputStream(new File(DatasourceFolder, "_GPS_Receiver_Settings.txt"), false);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            // The extra "\n" leaves an empty last line. load_id reads it as a sixteenth value and
            // never uses it.
            myOutWriter.append(mText + "\n");
            // Closing the writer flushes its buffered text into fOut and closes fOut too.
            myOutWriter.close();
            fOut.flush();
            fOut.close();
         } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Settings not saved!", Toast.LENGTH_LONG).show();
            return;
         }
         // Restarts this screen three seconds after a successful save, as load_id does after
         // loading.
         Toast.makeText(this, "Settings successfully saved!", Toast.LENGTH_LONG).show();
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               Intent intent = new Intent(A10_MainActivity.this, A10_MainActivity.class);
               A10_MainActivity.this.startActivity(intent);
            }
         }, 3000); // wait 3 seconds
      }
   }

//========================================================================================================
   public void show_day_data_files(View view) {                                                   // daily files

      // Asks for fine location only when neither fine nor coarse location is granted, then returns
      // without opening the list, so the user has to tap again after granting.
      if (ActivityCompat.checkSelfPermission(getApplication(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getApplication(),
                  Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {

         // The activity's own requestPermissions exists from Android 6 on; older versions go
         // through ActivityCompat.
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
         }
         return;

      } else {
         // A new tracker is made on each tap, and the coordinates change only when canGetLocation
         // returns true.
         locationTrack = new X_LocationTrack(A10_MainActivity.this);
         if (locationTrack.canGetLocation(locationRequest, locationCallBack, null)) {

            latitude = locationTrack.getLatitude();
            longitude = locationTrack.getLongitude();
         }
      }

      // The file list opens after 500 ms, whether or not a location was obtained.
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            Intent intent = new Intent(A10_MainActivity.this, C12_Show_DayData_Files.class);
            A10_MainActivity.this.startActivity(intent);
         }
      }, 500);
   }
   /**
    * Same flow as show_day_data_files, but the delayed intent opens C15_Show_DayData_Files_SOS
    * instead.
    */
   public void show_day_data_files_SOS(View view) {                                                   // daily files
      if (ActivityCompat.checkSelfPermission(getApplication(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getApplication(),
                  Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
         }
         return;
      } else {
         locationTrack = new X_LocationTrack(A10_MainActivity.this);
         if (locationTrack.canGetLocation(locationRequest, locationCallBack, null)) {
            latitude = locationTrack.getLatitude();
            longitude = locationTrack.getLongitude();
         }
      }
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            Intent intent = new Intent(A10_MainActivity.this, C15_Show_DayData_Files_SOS.class);
            A10_MainActivity.this.startActivity(intent);
         }
      }, 500);
   }
//========================================================================================================

   @Override
   protected Dialog onCreateDialog(int id) {
      // Builds the dialog for an id requested through showDialog; the framework caches the result
      // and reuses it for later calls with the same id.
      Dialog dialog = null;

      switch (id) {

         case DIALOG_LEGAL: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog_Legal);
            // The dialog cannot be cancelled, so only its two buttons close it. Accepting stores
            // true, while refusing stores false and finishes the activity.
            builder.setMessage(R.string.alert_legal).setCancelable(false).setPositiveButton(R.string.alert_legal_confirmation, new OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int id) {
                  legaled = true;
                  editor = sharedPreferencesRECEIVER.edit();
                  editor.putBoolean(KEY_LEGAL_OK, true);
                  editor.apply();
                  dialog.dismiss();
               }
            }).setNegativeButton(R.string.alert_legal_abort, new OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int id) {
                  legaled = false;
                  editor = sharedPreferencesRECEIVER.edit();
                  editor.putBoolean(KEY_LEGAL_OK, false);
                  editor.apply();
                  finish();
               }

            });
            dialog = builder.create();
            break;
         }
         case DIALOG_SIM: {
            // The SIM dialog has just one button, and it finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setMessage(R.string.alert_sim).setCancelable(false).setNegativeButton(R.string.alert_sim_abort, new OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int id) {
                  A10_MainActivity.this.finish();

               }
            });
            dialog = builder.create();
            break;
         }
         default:
            // An unknown id returns null, so nothing is shown for it.
            dialog = null;
      }

      return dialog;
   }

   /**
    * Method for readable Legal-Dialog.
    *
    * @param view the view
    */
   public void legal(View view) {                                                   // (legal info)
      // Reopens the legal text on demand. Accepting again keeps the flag true, while refusing
      // still closes the screen.
      showDialog(DIALOG_LEGAL);
   }

   // Reads the phone's own number (+ becomes 00) and stores it as DeviceID.
   private void readMyNumber() {
      // getLine1Number needs phone permissions, and it can also return null or an empty string
      // when the SIM holds no number.
      telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      try {
         My_Number = telephonyManager.getLine1Number();
      } catch (SecurityException e) {                                          // not allowed to read it (yet)
         My_Number = null;
      }
      // Only a null result keeps the saved DeviceID. An empty string is not null, so it replaces
      // the stored value with "".
      if (My_Number != null) {                                                 // no number: keep the saved one
         // For example, "+491701234567" becomes "00491701234567", the same form used for SenderID.
         My_Number = My_Number.replaceAll(Pattern.quote("+"), "00");
         editor = sharedPreferencesRECEIVER.edit();
         editor.putString(KEY_DEVICEID, My_Number);
         editor.apply();
         // Re-reads the number that was just applied, so DeviceID matches the stored preference.
         sharedPreferencesRECEIVER = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
         DeviceID = sharedPreferencesRECEIVER.getString(KEY_DEVICEID, null);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Keeps the flags and both ids across recreation, for example after a rotation.
      savedInstanceState.putBoolean("simed", simed);
      savedInstanceState.putBoolean("legaled", legaled);
      savedInstanceState.putString("DeviceID", DeviceID);
      savedInstanceState.putString("SenderID", SenderID);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // This runs after onCreate, so these values replace the ones just read from preferences, and
      // it runs before onResume checks legaled.
      simed=savedInstanceState.getBoolean("simed");
      legaled=savedInstanceState.getBoolean("legaled");
      DeviceID=savedInstanceState.getString("DeviceID");
      SenderID=savedInstanceState.getString("SenderID");
   }

}
