package com.IxtaLio;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.Start;

import static org.robolectric.Shadows.shadowOf;

/** The phone of the start, a saved sender, and what the tests read back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The sender as stored, with 00 in place of the plus of ImportTest.FROM. The day folders are
     * named after it.
     */
    static final String SENDER = "00491609876543";
    Application app;

    @Before
    public void phone() throws Exception {
        // Every test starts from this own number, which MainScreenTest expects back as
        // 00491701234567.
        app = Start.phone("+491701234567");
    }

    void saveSender() {
        // commit rather than apply, so the values are written before the activity under test reads
        // them.
        app.getSharedPreferences(A10_MainActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(A10_MainActivity.KEY_SENDERID, SENDER)
                .putString(A10_MainActivity.KEY_DEVICEID, "00491701234567").commit();
    }

    String setting(String key) {
        return app.getSharedPreferences(A10_MainActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    void sms(String address, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("body", body);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /** A day file of the given folder ("/Fahrtenbuch" or "/SOSFahrtenbuch") for the saved sender. */
    File dayFile(String folder, String date) {
        // There is no slash between folder and sender, so the path ends in
        // /Fahrtenbuch00491609876543/20240102_GPS_DATA.txt.
        return new File(app.getExternalFilesDir(null) + folder + SENDER + "/" + date + "_GPS_DATA.txt");
    }

    void writeDayFile(String folder, String date, String... lines) throws IOException {
        File file = dayFile(folder, date);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    /** The activities started once the clock has run on by the given milliseconds. */
    List<Intent> startedAfter(long millis) {
        // Runs the main looper tasks due within millis. A start scheduled for later is not seen.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        List<Intent> started = new ArrayList<>();
        // Each call removes one intent, so a later call sees only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /** Their class names, sorted: activities started at the same time come in no set order. */
    static List<String> classes(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // The short name may start with a dot, as in .X31_ImportDone. Dropping dots leaves the
            // bare class name.
            names.add(intent.getComponent().getShortClassName().replace(".", ""));
        }
        Collections.sort(names);
        return names;
    }
}
