/*
 * Tests setting a track as ringtone, notification or alarm sound from a row's long-press menu,
 * against Robolectric's settings, media store, storage and permission shadows. Each test starts
 * with external storage mounted and the storage permission granted. It then picks a menu item by
 * group id (here 1 is ringtone, 2 is notification and 3 is alarm), lets the app settle, and checks
 * the stored setting through assertDefaultIs. Permission prompts are read as the next activity
 * started for a result and answered with a fed-back result. The last test serves a track from a
 * loopback HTTP server to cover copying a remote file.
 */
package com.prinolix.suaraburung.cendrawasih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Setting a track as ringtone, notification sound or alarm sound from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Asset folder of the bundled tracks; asset() opens a row's uri under it to get the expected
     * bytes.
     */
    private static final String FOLDER = "Audio218595/playlist_696913_667721_218595";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the ringtone service's broadcast actions and extras, such as RINGTONE_SET, ERROR
     * and MESSAGE.
     */
    private static final String SERVICE = "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.";
    /** Per sound type: its setting, public folder and media store flag. */
    private static final String[] RINGTONE = {Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES,
            MediaStore.Audio.Media.IS_RINGTONE};
    /**
     * Same layout as RINGTONE: defaultSound reads index 0, and assertDefaultIs uses indexes 1 and
     * 2.
     */
    private static final String[] NOTIFICATION = {Settings.System.NOTIFICATION_SOUND,
            Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION};
    private static final String[] ALARM = {Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS,
            MediaStore.Audio.Media.IS_ALARM};

    private AppSystem system;
    private Audio218595 activity;

    @Before
    public void launch() {
        // Storage is mounted and the permission granted after launch, so each test starts on the
        // success path and changes only what it checks.
        system = new AppSystem();
        activity = system.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(system.app).grantPermissions(STORAGE);
    }

    @Test
    public void contextMenuSetsTheTrackAsRingtoneNotificationAndAlarmSound() throws IOException {
        // Rows 0, 1 and 2 go to the ringtone, notification and alarm groups, so each sound type
        // gets a different track.
        choose(longPress(0), 1);
        choose(longPress(1), 2);
        choose(longPress(2), 3);

        assertDefaultIs(RINGTONE, 0, asset(0));
        assertDefaultIs(NOTIFICATION, 1, asset(1));
        assertDefaultIs(ALARM, 2, asset(2));
        assertEquals(SERVICE + "RINGTONE_SET", system.lastBroadcast().getAction());
    }

    @Test
    public void storagePermissionIsAskedWithOrWithoutRationaleAndOnlyAGrantSetsTheSound() throws IOException {
        // With the permission denied and no rationale, the app asks at once; in both requests here
        // the request code equals the chosen group (2, then 3).
        shadowOf(system.app).denyPermissions(STORAGE);
        choose(longPress(0), 2);
        answerStorageRequest(2, PackageManager.PERMISSION_DENIED);
        // A denial leaves the notification sound unset.
        assertNull(defaultSound(NOTIFICATION));

        // With a rationale due, a confirm dialog comes before the system request; the grant goes
        // to the shadow before the answer so the app's own recheck also sees it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(longPress(1), 3);
        confirm(R.string.file_save_permission_request);
        shadowOf(system.app).grantPermissions(STORAGE);
        answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
        assertDefaultIs(ALARM, 1, asset(1));
    }

    @Test
    public void writeSettingsAreAskedForAndTheSoundIsSetOnlyOnceGranted() {
        // MODE_ERRORED makes write-settings look refused, so the app confirms and then opens its
        // package's system settings screen with request code 50.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(3), 1);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // Both rounds return RESULT_CANCELED, which shows the app decides by rechecking the
        // permission, not by the result code; it is still refused here, so nothing is set.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        system.settle();
        assertNull(defaultSound(RINGTONE));

        choose(longPress(3), 1);
        confirm(R.string.write_settings_permission_request);
        // Allowing the op between the confirm and the result acts like the user granting it on the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        system.settle();
        assertNotNull(defaultSound(RINGTONE));
    }

    @Test
    public void toastsRefuseWithoutStorageWithoutAPhoneAndForALiveStream() {
        // Each refusal is a toast formatted with the sound type's name; storage is mounted again
        // afterwards so later steps pass the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(longPress(0), 2);
        assertToast(R.string.unable_to_set_no_external_storage, R.string.notification_sound);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu is opened before the phone type changes, so it still lists the ringtone item;
        // picking it now gives the no-phone toast.
        AlertDialog menu = longPress(0);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu opened once there is no phone has no ringtone item, so position returns -1.
        assertEquals("no ringtone item without a phone", -1, position(longPress(0), 1));

        // A single live-stream track replaces the playlist, and choosing alarm for it is refused
        // with a toast.
        system.usePlaylist(new String[]{"live"}, new String[]{"live"}, new String[]{"LIVE_STREAM"});
        choose(longPress(0), 3);
        assertToast(R.string.unable_to_set_live_stream, R.string.alarm_sound);
    }

    @Test
    public void serviceCopiesARemoteTrackAndBroadcastsAnErrorForAMissingAsset() throws IOException {
        byte[] call = asset(0);
        // Port 0 takes a free loopback port; the handler serves the bytes of asset 0 so the copied
        // file can be compared with them.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/call.wav", exchange -> {
            exchange.sendResponseHeaders(200, call.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(call);
            }
        });
        server.start();
        try {
            String[] uris = {"http://127.0.0.1:" + server.getAddress().getPort() + "/call.wav", "missing.wav"};
            // Row 0 is the served remote file; row 1 names an asset that does not exist, so the
            // service broadcasts ERROR with a MESSAGE naming it.
            system.usePlaylist(uris, uris, new String[]{"REMOTE_FILE", "ASSET"});
            choose(longPress(0), 2);
            assertDefaultIs(NOTIFICATION, 0, call);

            choose(longPress(1), 3);
            Intent error = system.lastBroadcast();
            assertEquals(SERVICE + "ERROR", error.getAction());
            assertTrue(error.hasCategory(Intent.CATEGORY_DEFAULT));
            assertTrue(error.getStringExtra(SERVICE + "MESSAGE").contains("missing.wav"));
            assertNull(defaultSound(ALARM));
        } finally {
            // The server is stopped even when an assertion fails, so its port and threads don't
            // outlive the test.
            server.stop(0);
        }
    }

    /**
     * Long-presses the row.
     *
     * @return The context menu it shows.
     */
    private AlertDialog longPress(int row) {
        system.row(row).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int position(AlertDialog menu, int group) {
        ListAdapter items = menu.getListView().getAdapter();
        // Returns the adapter position of the first item with the given group id, or -1 when no
        // item has it.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) return i;
        }
        return -1;
    }

    /**
     * Picks the context menu's item of the group and lets the app work.
     */
    private void choose(AlertDialog menu, int group) {
        // The item is clicked by adapter position, so a test must first find it with position.
        shadowOf(menu).clickOnItem(position(menu, group));
        system.settle();
    }

    /**
     * Presses OK in the confirm dialog, after checking its message.
     */
    private void confirm(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        system.settle();
    }

    /**
     * Answers the app's storage permission request the way the system does, after checking its request code.
     */
    private void answerStorageRequest(int requestCode, int result) {
        // The app's permission request shows up as an activity started for a result; the requested
        // names must be exactly the storage permission.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{STORAGE}, asked);
        // The answer carries the same names and one result per name, as a permission result intent
        // does.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        system.settle();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this process's uid and package, which changes what
        // the app finds when it checks whether it may write settings.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    private AudioItem track(int row) {
        // Reads the activity's playlist field by reflection to get the row's track.
        return ReflectionHelpers.<Playlist>getField(activity, "playlist").getItem(row);
    }

    private byte[] asset(int row) throws IOException {
        // The expected bytes come straight from the asset that the row's uri names.
        try (InputStream in = activity.getAssets().open(FOLDER + "/" + track(row).uri)) {
            return in.readAllBytes();
        }
    }

    private void assertToast(int message, int soundType) {
        assertEquals(activity.getString(message, activity.getString(soundType)), ShadowToast.getTextOfLatestToast());
    }

    private String defaultSound(String[] sound) {
        // The setting holds a media store content uri as a string, or null when it was never set.
        return Settings.System.getString(activity.getContentResolver(), sound[0]);
    }

    /**
     * Asserts that the default sound is the row's track: a media store row flagged for the sound type, with the
     * track's title, whose file in the type's public folder holds the track.
     */
    private void assertDefaultIs(String[] sound, int row, byte[] track) throws IOException {
        String uri = defaultSound(sound);
        // The setting name is the failure message, so a failure shows which sound was unset.
        assertNotNull(sound[0], uri);
        try (Cursor media = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            assertTrue(media.moveToFirst());
            // The DATA column gives the copied file's path, which must sit directly in the type's
            // public folder and match the track byte for byte.
            File file = new File(media.getString(media.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), sound[1]), file.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
            assertEquals(1, media.getInt(media.getColumnIndexOrThrow(sound[2])));
            assertEquals(track(row).title, media.getString(media.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals("audio/x-wav", media.getString(media.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        }
    }
}
