/*
 * Robolectric tests of the main screen. They cover the number shown on start, the phone-permission
 * requests, the legal and SIM dialogs, saving and loading settings, the main menu button, state
 * kept across recreation and the input filters. Buttons are found by their label among the
 * siblings of button_export, and dialogs through the latest AlertDialog shadow. Screens started
 * later are collected by running the main looper's clock. Settings go both to shared preferences
 * and to a text file in the app's external files folder, and the save and load tests check both.
 */
package com.IxtaLio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * A settings file in key=value form with 15 lines; a file the app writes has 16 lines, with
     * DeviceID and SenderID at indexes 13 and 14.
     */
    static final String[] SETTINGS = {"Prename=Anna", "Fullname=Berg", "Password=pw", "EmailName=anna",
            "EmailProvider=example.org", "GPSNotTaken=5", "GPSIntervall=60", "AppStartOnMove=1", "CarMaxSpeed=200",
            "CarMinSpeed=10", "PedMaxSpeed=8", "PedMinSpeed=1", "TransferData=0-0-0-0-0-0-0",
            "DeviceID=00491701234567", "SenderID=00491609876543"};

    File settingsFile() {
        return new File(app.getExternalFilesDir(null) + "/User-Setting/_GPS_Receiver_Settings.txt");
    }

    /**
     * The latest AlertDialog, or null when none was made or it is no longer showing, so a
     * dismissed dialog reads the same as none.
     */
    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A dialog's button answers through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks only at the direct children of button_export's parent and clicks the first Button
     * whose text equals label; fails the test when none matches.
     */
    static void click(A10_MainActivity activity, String label) {
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.button_export).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && label.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void startShowsOwnNumberWith00() {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        assertEquals("[GPS-Receiver]", activity.getTitle().toString());
        // The own number +491701234567 set up by Start.phone is shown with its "+" turned into
        // "00".
        assertEquals("00491701234567", ((TextView) activity.findViewById(R.id.tv_receiver)).getText().toString());
    }

    static void assertAsked(A10_MainActivity activity, String permission) {
        // Passes when the last permission request included the given permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(permission));
    }

    @Test
    public void startWithoutPhonePermissionsOrNumberAsksAndOpens() {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // a phone refuses the number to an app that may not read it
        shadowOf(phone).setReadPhoneStatePermission(false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
        // With both phone permissions denied, the screen asks for READ_PHONE_NUMBERS.
        assertAsked(Robolectric.setupActivity(A10_MainActivity.class), Manifest.permission.READ_PHONE_NUMBERS);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE alone is not enough, so the screen still asks for READ_PHONE_NUMBERS.
        assertAsked(Robolectric.setupActivity(A10_MainActivity.class), Manifest.permission.READ_PHONE_NUMBERS);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(phone).setReadPhoneStatePermission(true);
        shadowOf(phone).setLine1Number(null);
        // With both permissions granted but no number on the line, the screen still starts and
        // sets its title.
        assertEquals("[GPS-Receiver]", Robolectric.setupActivity(A10_MainActivity.class).getTitle().toString());
    }

    @Test
    public void legalNoticeOnFirstStartIsStoredWhenAccepted() {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        // A first start with no stored acceptance shows the legal notice.
        AlertDialog legal = shownDialog();
        assertEquals(app.getString(R.string.alert_legal), shadowOf(legal).getMessage().toString());
        press(legal, AlertDialog.BUTTON_POSITIVE);
        // Accepting closes the dialog and stores KEY_LEGAL_OK as true.
        assertNull(shownDialog());
        assertTrue(app.getSharedPreferences(A10_MainActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(A10_MainActivity.KEY_LEGAL_OK, false));

        // Forgets the first activity's dialogs, so shownDialog sees only what the next activity
        // shows.
        ShadowDialog.reset();
        A10_MainActivity next = Robolectric.setupActivity(A10_MainActivity.class);
        // With acceptance stored, no dialog appears on start.
        assertNull(shownDialog());
        // The legal notice button must bring the same message back.
        click(next, "Legal notice");
        assertEquals(app.getString(R.string.alert_legal), shadowOf(shownDialog()).getMessage().toString());
        // Accepting must not finish the first screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void legalNoticeDeclinedClosesTheApp() {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        press(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Declining the legal notice finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void simNotReadyShowsToastAndDialogThatCloses() {
        saveSender();
        // The legal notice is already accepted, so the SIM dialog is the latest one shown.
        app.getSharedPreferences(A10_MainActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(A10_MainActivity.KEY_LEGAL_OK, true).commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);

        assertEquals("ERROR:SIM state not available!", ShadowToast.getTextOfLatestToast());
        AlertDialog sim = shownDialog();
        assertEquals(app.getString(R.string.alert_sim), shadowOf(sim).getMessage().toString());
        press(sim, AlertDialog.BUTTON_NEGATIVE);
        // The SIM dialog's negative button finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveStoresSenderWith00AndWritesTheSettingsFile() throws Exception {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        ((EditText) activity.findViewById(R.id.ed_sender)).setText("+491609876543");
        click(activity, "Save settings");

        // The sender entered as +49... is stored as 0049....
        assertEquals(SENDER, setting(A10_MainActivity.KEY_SENDERID));
        List<String> lines = Files.readAllLines(settingsFile().toPath());
        // 16 lines, with DeviceID at index 13 and SenderID at index 14.
        assertEquals(16, lines.size());
        assertEquals("DeviceID=00491701234567", lines.get(13));
        assertEquals("SenderID=" + SENDER, lines.get(14));
        assertEquals("Settings successfully saved!", ShadowToast.getTextOfLatestToast());
        // After 3000 ms the main screen is started again.
        assertEquals(Collections.singletonList("A10_MainActivity"), classes(startedAfter(3000)));
    }

    @Test
    public void saveWithoutPhoneNumberOrStoragePermissionStillSaves() throws Exception {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        // The permissions are taken away only after the screen has started, just before saving.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // WRITE_EXTERNAL_STORAGE is never granted from Android 13 on
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((EditText) activity.findViewById(R.id.ed_sender)).setText("+491609876543");
        click(activity, "Save settings");

        assertEquals(SENDER, setting(A10_MainActivity.KEY_SENDERID));
        assertEquals("SenderID=" + SENDER, Files.readAllLines(settingsFile().toPath()).get(14));
    }

    @Test
    public void saveWarnsOfSenderOfWrongLengthAndKeepsTheOldOne() {
        saveSender();
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        ((EditText) activity.findViewById(R.id.ed_sender)).setText("+4912");
        click(activity, "Save settings");
        assertTrue(ShadowToast.showedToast("Length 8 to 15 digits for phone no!"));
        // The stored sender stays the old one, and no settings file is written.
        assertEquals(SENDER, setting(A10_MainActivity.KEY_SENDERID));
        assertFalse(settingsFile().exists());
    }

    @Test
    public void loadReadsTheSettingsFileBack() throws Exception {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        settingsFile().getParentFile().mkdirs();
        // Writes the 15-line SETTINGS file for the screen to load.
        Files.write(settingsFile().toPath(), Arrays.asList(SETTINGS));
        click(activity, "Load settings");

        assertEquals("Anna", setting(A10_MainActivity.KEY_PRENAME));
        assertEquals("200", setting(A10_MainActivity.KEY_CARMAXSPEED));
        // TransferData is in the file but does not reach the preferences.
        assertNull(setting(A10_MainActivity.KEY_TRANSFERDATA));
        assertEquals(SENDER, setting(A10_MainActivity.KEY_SENDERID));
        assertEquals("Settings successfully Loaded!", ShadowToast.getTextOfLatestToast());
        // Loading also restarts the main screen after 3000 ms.
        assertEquals(Collections.singletonList("A10_MainActivity"), classes(startedAfter(3000)));
    }

    @Test
    public void mainMenuReopensTheMainScreenAfterOneSecond() {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        click(activity, "Main menu");
        // Nothing is started at 999 ms; one more millisecond, 1000 in all, starts the main screen.
        assertEquals(Collections.emptyList(), startedAfter(999));
        assertEquals(Collections.singletonList("A10_MainActivity"), classes(startedAfter(1)));
    }

    @Test
    public void rotationKeepsIdsAndDialogFlags() {
        ActivityController<A10_MainActivity> controller = Robolectric.buildActivity(A10_MainActivity.class).setup();
        A10_MainActivity activity = controller.get();
        activity.DeviceID = "0049111222333";
        activity.SenderID = "0049444555666";
        activity.legaled = true;
        activity.simed = true;
        // recreate destroys the activity and builds a new one from its saved state; the four
        // fields set on the old instance must come back.
        A10_MainActivity rotated = controller.recreate().get();
        assertEquals("0049111222333", rotated.DeviceID);
        assertEquals("0049444555666", rotated.SenderID);
        assertTrue(rotated.legaled);
        assertTrue(rotated.simed);
    }

    @Test
    public void inputFiltersKeepOnlyTheirCharacters() {
        EditText sender = Robolectric.setupActivity(A10_MainActivity.class).findViewById(R.id.ed_sender);
        sender.setText("+49");
        sender.append("a");
        sender.append("1x");
        sender.append("7");
        // The sender field keeps "+" and digits; an appended chunk with any other character is
        // dropped whole, so "1x" leaves no "1".
        assertEquals("+497", sender.getText().toString());

        EditText digits = new EditText(app);
        digits.setFilters(new android.text.InputFilter[]{new G10_ValidateFilter_pure_numbers()});
        digits.setText("12");
        digits.append("+");
        digits.append("a");
        digits.append("3");
        // The pure-numbers filter drops "+" as well, so only 1, 2 and 3 remain.
        assertEquals("123", digits.getText().toString());
    }
}
