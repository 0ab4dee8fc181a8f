/*
 * Robolectric tests for setting a track as ringtone, notification or alarm sound from the row
 * context menu. A fake media store, registered fresh for each test, records inserted rows and
 * serves their files from the cache folder, so assertDefault can compare the stored bytes with the
 * bundled asset. Other tests walk the system-settings write permission, the storage permission
 * with and without rationale, and the refusals shown as toasts or as the ringtone service's error
 * broadcast.
 */
package com.solsazo.naghamat;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    // Per type: its folder and media-store column; track i is set as type i.
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[][] KINDS = {{"Ringtones", "is_ringtone"}, {"Notifications", "is_notification"},
            {"Alarms", "is_alarm"}};
    /**
     * Replaced in setUp before each test, so inserted rows never carry over.
     */
    private MediaStoreHost media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    @Test
    public void setsEachTypeFromItsTrack() throws IOException {
        shadowOf(Host.app()).grantPermissions(STORAGE);
        Audio515176 activity = Host.launch(null).get();
        // Row group-1 with menu item group, where 1, 2 and 3 pick ringtone, notification and
        // alarm, so track i is set as type i.
        for (int group = 1; group <= 3; group++)
            Host.selectContextItem(activity, group - 1, group);
        // The service's one thread sets the alarm last.
        Host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[2]) != null);
        for (int i = 0; i < 3; i++)
            assertDefault(activity, i);
    }

    @Test
    public void permissionFlows() throws IOException {
        // With writing to settings refused, a choice first shows the request dialog and opens the
        // system screen.
        allowWriteSettings(false);
        Audio515176 activity = Host.launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        // First pass: still refused on return, so storage is not requested. Second pass: allowed,
        // so the storage request follows.
        for (boolean allowed : new boolean[]{false, true}) {
            Host.selectContextItem(activity, 1, 2);
            confirm(R.string.write_settings_permission_request);
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:com.solsazo.naghamat", settings.intent.getDataString());
            // Request code 50 identifies the settings screen's result. The result code passed back
            // is 0.
            assertEquals(50, settings.requestCode);
            // Back from the settings screen: storage is asked for only once writing is allowed.
            allowWriteSettings(allowed);
            shadow.receiveResult(settings.intent, 0, null);
            assertEquals(allowed, shadow.getLastRequestedPermission() != null);
        }
        assertArrayEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions);
        // A denied storage request must not start the ringtone service.
        answer(activity, false);
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        // After a denial the rationale comes first.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Host.selectContextItem(activity, 2, 3);
        confirm(R.string.file_save_permission_request);
        answer(activity, true);
        Host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[2]) != null);
        assertDefault(activity, 2);
    }

    @Test
    @Config(qualifiers = "eo")
    public void refusalsAndFailures() {
        Audio515176 activity = Host.launch(null).get();
        // Context items act on rows, so the list must be loaded first.
        Host.await(() -> activity.recyclerView.getAdapter() != null);
        // The ringtone is offered, but once storage is allowed the device reports no phone.
        Host.selectContextItem(activity, 0, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Host.selectContextItem(activity, 0, 1));
        answer(activity, true);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Row 2 is a live stream, which is refused for the notification sound with a toast.
        Host.selectContextItem(activity, 2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // With external storage unmounted the alarm is refused before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Host.selectContextItem(activity, 0, 3);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        // A remote track whose server does not answer.
        String service = "com.solsazo.naghamat.SetRingtoneService.";
        // Collects the MESSAGE extra of each error broadcast sent by the ringtone service.
        List<String> errors = Host.record(intent -> intent.getStringExtra(service + "MESSAGE"), service + "ERROR");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 1 is a remote track. Its failed download comes back as the service's error message,
        // not a toast.
        Host.selectContextItem(activity, 1, 3);
        Host.await(() -> !errors.isEmpty());
        assertEquals("[Unable to set the alarm sound]", errors.toString());
    }

    /** The user's answer to the storage request, as the system gives it. */
    private static void answer(Audio515176 activity, boolean granted) {
        // The grant goes in first so a later permission check also sees it.
        if (granted)
            shadowOf(Host.app()).grantPermissions(STORAGE);
        int[] results = {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The pending started activity is the permission request, and -1 is Activity.RESULT_OK.
        // The names and results extras carry the answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -1, data);
    }

    /** Presses OK on the dialog that shows this message. */
    private static void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        // Fails if the latest dialog is not the one expected.
        assertEquals(Host.app().getString(message), text.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings.System.canWrite follows this app op. */
    private static void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes Settings.System.canWrite return false.
        int mode = allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED;
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Host.app().getPackageName(), mode);
    }

    /**
     * The default URI for TYPES[i] must point at a row inserted into the fake store with folder
     * KINDS[i][0] and flag KINDS[i][1], and its file must match the asset tone_(i+1).wav. For i =
     * 2 that is Alarms, is_alarm and tone_3.wav.
     */
    private void assertDefault(Context context, int i) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, TYPES[i]);
        ContentValues row = media.rows.get(uri);
        assertEquals(KINDS[i][0], row.getAsString("relative_path"));
        assertTrue(row.getAsBoolean(KINDS[i][1]));
        String asset = "Audio515176/playlist_954242_828914_515176/tone_" + (i + 1) + ".wav";
        assertArrayEquals(read(context.getAssets().open(asset)),
                read(context.getContentResolver().openInputStream(uri)));
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream even if reading fails.
        try (InputStream stream = in) {
            return ByteStreams.toByteArray(stream);
        }
    }

    /** The device's media store: the host's part. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Inserted rows keyed by their URIs.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            // True reports the provider as loaded.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are rows.size() + 1 and rows are never removed, so the first insert gets id 1
            // and each later one a new id.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each row's data lives in a cache file named "media" plus its id, e.g. media1.
            // parseMode turns "w" into create and truncate, so the app's write makes the file.
            File file = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
