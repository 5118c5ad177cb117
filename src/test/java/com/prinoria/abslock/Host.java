/*
 * Fakes the host side of the app's file traffic so the tests can drive every picker and "save as"
 * round trip in memory. The static files map is the one store: the app reads a name's bytes from
 * it through the registered input stream, writes land in it when the output stream closes, and the
 * Files provider answers name queries. launch clears the map and registers the provider, so it
 * must run before any other helper. pick and save answer requests in the order the app queued
 * them, and save leaves the request queued for pick to consume.
 */
package com.prinoria.abslock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part in the tests: the launcher, the system's file picker and "save as" screens, and
 * the content provider behind them, which serves each file's name and bytes and keeps saved ones.
 */
class Host {
    /**
     * Shared by every test in the process and keyed by display name; only launch clears it, so
     * each test starts with no files.
     */
    static final Map<String, byte[]> files = new HashMap<>();

    public static class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Serves just the display name, taken from the URI's last segment, so a query on
            // uri("notes.txt") yields one row reading "notes.txt".
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the app as the launcher does. */
    static MainActivity launch() {
        // The map is static, so a file left by one test would otherwise be seen by the next.
        files.clear();
        // The authority "files" must match the one uri builds, or the app's queries on picked URIs
        // would find no provider.
        Robolectric.setupContentProvider(Files.class, "files");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prinoria.abslock");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Chooses an item of a screen's bottom bar and starts the screen that it asks for. */
    static <T extends Activity> T navigate(Activity from, int item, Class<T> screen) {
        ((BottomNavigationView) from.findViewById(R.id.navigation)).setSelectedItemId(item);
        // Selecting the item must start exactly this screen; the screen is then built from that
        // same intent, as the system would.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Answers "Yes" in the share dialog; returns the ACTION_SEND intent that the chooser offers. */
    static Intent share(Activity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the chooser has been started
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as an extra; tests read its EXTRA_STREAM to see
        // which file is shared.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static Uri uri(String name) {
        // The name becomes the last path segment, which the Files provider hands back as the
        // display name.
        return Uri.parse("content://files/" + name);
    }

    /** Answers the activity's pending request with the file of this name. */
    static void pick(Activity activity, int request, final String name) {
        // Drops the request from the plain started-activity queue too, so a later check for a next
        // started activity sees only what the app starts after this answer.
        shadowOf(activity).getNextStartedActivity();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        Uri uri = uri(name);
        // Bytes are looked up when the app opens the stream, so the name must be in files by then;
        // a name only written to needs no entry.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(files.get(name)));
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri,
                () -> new ByteArrayOutputStream() {
                    @Override
                    public void close() {
                        // Saved bytes reach the map only when the app closes the stream.
                        files.put(name, toByteArray());
                    }
                });
        // Sends RESULT_OK with the URI as data, back to the intent that asked, as a picker or
        // "save as" screen would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Answers the activity's pending "save as" under the name that it suggests; returns it. */
    static String save(Activity activity, int request) {
        // Peeks rather than pops, so pick still finds this request, removes it and checks its
        // request code.
        IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        // The suggested title becomes the file's name, so callers can both check it and read the
        // saved bytes under it.
        String name = started.intent.getStringExtra(Intent.EXTRA_TITLE);
        pick(activity, request, name);
        return name;
    }
}
