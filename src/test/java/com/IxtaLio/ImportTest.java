/*
 * Robolectric tests of the SMS import, which turns report messages in the inbox into day files for
 * the saved sender. Each test puts messages into the shadowed SMS inbox and starts the normal or
 * the SOS import. It then checks the toasts, the lines written per day, and the result screens
 * started within 3000 ms of clock. report builds a message body and line builds the day-file line
 * the import writes for it; DayFilesAndMapsTest reuses line.
 */
package com.IxtaLio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends AppTest {

    /**
     * The saved sender in "+" form; saveSender stores it as 0049..., so the import must treat
     * "+49" and "0049" as the same number.
     */
    static final String FROM = "+491609876543";

    /**
     * A report body: date and time, then the device's number without country code, then an
     * optional word such as SOS, then LAT/LNG/ALT on a second line and "---" on a third. With
     * empty text, the first line ends in a space.
     */
    static String report(String time, String lat, String text) {
        return time + " 1701234567 " + text + "\nLAT=" + lat + " LNG=11.5 ALT=500\n---";
    }

    /**
     * The day-file line written for a report at time with latitude lat: the time joins date and
     * clock with an underscore, and the longitude is always 11.5.
     */
    static String line(String time, String lat) {
        return time + "-Location[fused " + lat + ",11.5 hAcc=0.000 et=+00h00m00s00ms alt=500 vAcc=0.000 vel=0.000"
                + " sAcc=0.000 bear=0.000 {Bundle[EMPTY_PARCEL]}]";
    }

    /**
     * Goes through the main screen's button_export, which must start D10_Import_SMS at once, and
     * builds the import from that exact intent.
     */
    D10_Import_SMS importFromMainScreen() {
        saveSender();
        A10_MainActivity main = Robolectric.setupActivity(A10_MainActivity.class);
        main.findViewById(R.id.button_export).performClick();
        Intent intent = startedAfter(0).get(0);
        assertEquals(D10_Import_SMS.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(D10_Import_SMS.class, intent).setup().get();
    }

    @Test
    public void importKeepsTheSendersReportsOneFilePerDay() throws Exception {
        // Inserted out of order, 3000 before 1000, yet the day file must come out oldest first.
        sms(FROM, 3000, report("20240102 110000", "48.2", ""));
        sms(FROM, 1000, report("20240102 100000", "48.1", ""));
        // An SOS report also lands in the normal folder.
        sms(FROM, 4000, report("20240103 090000", "48.3", "SOS"));
        // Same report format from another number, so it is skipped.
        sms("+491555000000", 2000, report("20240102 103000", "49.0", ""));
        // Right sender but a different device number, so it is skipped.
        sms(FROM, 5000, "20240103 100000 1799999999\nLAT=47.0 LNG=11.5 ALT=500\n---");
        sms(FROM, 6000, "Hello");

        importFromMainScreen();

        // All six inbox messages count as read; only the three matching reports are saved.
        assertTrue(ShadowToast.showedToast("Total SMS read: 6"));
        assertEquals("3 SMS coordinates saved. ", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(line("20240102_100000", "48.1"), line("20240102_110000", "48.2")),
                Files.readAllLines(dayFile("/Fahrtenbuch", "20240102").toPath()));
        assertEquals(Collections.singletonList(line("20240103_090000", "48.3")),
                Files.readAllLines(dayFile("/Fahrtenbuch", "20240103").toPath()));
        // The normal import also starts the SOS import, next to its own result screen.
        assertEquals(Arrays.asList("D15_Import_SMS_SOS", "X31_ImportDone"), classes(startedAfter(3000)));
    }

    @Test
    public void importWithoutReportsShowsNoData() {
        sms(FROM, 1000, "Hello");
        D10_Import_SMS activity = importFromMainScreen();

        assertEquals("No coordinates filtered!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("D15_Import_SMS_SOS", "X32_ImportNoData"), classes(startedAfter(3000)));
        assertTrue(activity.isFinishing());
        // dayFile with an empty date has the "/Fahrtenbuch" plus sender folder as its parent, so
        // the import must not create that folder.
        assertFalse(dayFile("/Fahrtenbuch", "").getParentFile().exists());
    }

    @Test
    public void importsWithoutSmsPermissionAskForItFirst() {
        saveSender();
        sms(FROM, 1000, report("20240102 100000", "48.1", "SOS"));
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        for (Class<? extends Activity> screen : Arrays.asList(D10_Import_SMS.class, D15_Import_SMS_SOS.class)) {
            assertArrayEquals(new String[]{Manifest.permission.READ_SMS},
                    shadowOf(Robolectric.setupActivity(screen)).getLastRequestedPermission().requestedPermissions);
        }
        // After 3000 ms only permission-request activities may have been started, never a result
        // screen.
        for (Intent started : startedAfter(3000)) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
    }

    @Test
    public void importsCountOnlyTheReportsTheyWrite() throws Exception {
        saveSender();
        // WRITE_EXTERNAL_STORAGE is never granted from Android 13 on
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sms(FROM, 1000, report("20240102 100000", "48.1", "SOS"));
        // The same report, but with "---" on the LAT line instead of its own line; neither import
        // counts or writes it.
        sms(FROM, 2000, "20240102 110000 1701234567 SOS\nLAT=48.2 LNG=11.5 ALT=500 ---");
        Robolectric.setupActivity(D10_Import_SMS.class);
        assertEquals("1 SMS coordinates saved. ", ShadowToast.getTextOfLatestToast());
        Robolectric.setupActivity(D15_Import_SMS_SOS.class);
        assertEquals("1 SMS coordinates saved. ", ShadowToast.getTextOfLatestToast());
        // Both folders hold only the well-formed 10:00 report.
        for (String folder : new String[]{"/Fahrtenbuch", "/SOSFahrtenbuch"}) {
            assertEquals(Collections.singletonList(line("20240102_100000", "48.1")),
                    Files.readAllLines(dayFile(folder, "20240102").toPath()));
        }
    }

    @Test
    public void sosImportKeepsOnlySosReports() throws Exception {
        saveSender();
        sms(FROM, 1000, report("20240102 100000", "48.1", ""));
        sms(FROM, 2000, report("20240102 110000", "48.2", "SOS"));
        Robolectric.setupActivity(D15_Import_SMS_SOS.class);

        assertEquals("1 SMS coordinates saved. ", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(line("20240102_110000", "48.2")),
                Files.readAllLines(dayFile("/SOSFahrtenbuch", "20240102").toPath()));
        // The SOS import leaves the normal folder alone.
        assertFalse(dayFile("/Fahrtenbuch", "20240102").exists());
        // Unlike the normal import, the SOS import starts only its own result screen.
        assertEquals(Collections.singletonList("X35_ImportDone_SOS"), classes(startedAfter(3000)));
    }

    @Test
    public void sosImportWithoutSosReportsShowsNoData() {
        saveSender();
        sms(FROM, 1000, report("20240102 100000", "48.1", ""));
        Robolectric.setupActivity(D15_Import_SMS_SOS.class);

        assertEquals("No coordinates filtered!", ShadowToast.getTextOfLatestToast());
        // Without any SOS report, the SOS import shows its own no-data screen.
        assertEquals(Collections.singletonList("X36_ImportNoData_SOS"), classes(startedAfter(3000)));
    }

    @Test
    public void resultScreensShowTheirSentence() {
        List<Class<? extends android.app.Activity>> screens = Arrays.asList(X31_ImportDone.class,
                X32_ImportNoData.class, X35_ImportDone_SOS.class, X36_ImportNoData_SOS.class);
        int[] sentences = {R.string.import_done, R.string.import_no_data, R.string.import_done_sos, R.string.import_no_data_sos};
        for (int i = 0; i < screens.size(); i++) {
            // android.R.id.content is the frame that setContentView fills, so its first child is
            // the screen's TextView.
            TextView content = (TextView) ((android.view.ViewGroup) Robolectric.setupActivity(screens.get(i))
                    .findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(app.getString(sentences[i]), content.getText().toString());
        }
    }
}
