package stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's SMS store, Android's telephony provider (content://sms), which
 * Robolectric does not have. Registered for the authority "sms" by the start and the tests.
 * It keeps the messages inserted into content://sms/inbox (address, body, date) and answers a
 * query of the inbox with the platform's column order, newest first, to an app that holds READ_SMS.
 */
public class SmsStore extends ContentProvider {

    static final String[] COLUMNS = {"_id", "thread_id", "address", "person", "date", "date_sent", "protocol",
            "read", "status", "type", "reply_path_present", "subject", "body"};
    private final List<Object[]> inbox = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Projection, selection and sortOrder are ignored here; Android's provider applies them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("reading " + uri + " requires " + Manifest.permission.READ_SMS);
        }
        List<Object[]> rows = new ArrayList<>(inbox);
        rows.sort(Comparator.comparing((Object[] row) -> (Long) row[4]).reversed());
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Any uri stores a received message here; Android's provider files by uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = inbox.size() + 1;
        Long date = values.getAsLong("date");
        // type 1 is a received message
        inbox.add(new Object[]{id, 1L, values.getAsString("address"), null, date, date, 0, 0, -1, 1, 0, null,
                values.getAsString("body")});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
