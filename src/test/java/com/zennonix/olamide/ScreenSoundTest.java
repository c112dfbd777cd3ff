/*
 * Covers the context-menu path that makes a playlist item the ringtone, notification or alarm
 * sound. It goes through the write-settings and storage permission prompts to the started
 * SetRingtoneService and the resulting default sound. setUp starts the media host, installs
 * SetRingtoneServiceTest's LegacyMediaProvider under the "media" authority, marks external storage
 * as mounted and launches the app. select sends a menu item whose group picks the sound type and
 * whose id picks the row; as the tests check, group 1 means ringtone, 2 notification and 3 alarm.
 * clickOk, assertAsked and grantAndAnswer then play the user's part of each prompt.
 */
package com.zennonix.olamide;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class ScreenSoundTest {
    /**
     * Prefix of the extra keys on the intent that starts SetRingtoneService.
     */
    private static final String EXTRA = "com.zennonix.olamide.SetRingtoneService.";
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private HttpServer media;
    private AppHost host;
    private Activity a;

    @Before
    public void setUp() throws Exception {
        media = MediaHost.start(8765, new File("stubs/mediahost/media"));
        // Media-store inserts made by the service land in this provider, so the default-sound URIs
        // asserted below can be created.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaProvider.class, "media");
        // Storage starts out mounted; refusedCasesShowTheirToasts switches it to removed to reach
        // that refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        a = host.launch();
    }

    @After
    public void tearDown() {
        media.stop(0);
    }

    private void loaded() {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Six adapter items mark the playlist as loaded; selecting a row before this would hit the
        // no-playlist refusal instead.
        assertTrue(host.pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6));
    }

    private void select(int group, int row) {
        a.onContextItemSelected(new RoboMenu(a).add(group, row, 0, "x"));
        // Idling the main looper runs posted work, such as a dialog or a permission request,
        // before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeSettings(int mode) {
        // This sets the WRITE_SETTINGS app-op for this uid and package. In the tests, MODE_ERRORED
        // leads to the explanation dialog and MODE_ALLOWED lets the flow continue.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), mode);
    }

    private void clickOk(int message) {
        // The dialog's message is checked before OK is pressed, so a wrong prompt fails even if
        // the flow would go on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertAsked(int group) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The request code equals the menu group, so the permission answer can be matched to the
        // sound type that asked.
        assertEquals(group, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);
    }

    private void grantAndAnswer(int group) {
        // Granting in the shadow application comes before the callback, so permission checks made
        // after the answer also see it.
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(group, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void assertDefaultSound(int type, String dir, String name) {
        // The default URI is waited for with pump; the copy must then exist as a file in the
        // public directory for that sound type.
        assertTrue(host.pump(() -> RingtoneManager.getActualDefaultRingtoneUri(a, type) != null));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(dir), name).isFile());
    }

    @Test
    public void ringtoneAsksWriteSettingsThenStorage() {
        loaded();
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(1, 0);
        // With write settings refused, the explanation dialog comes first, and OK opens the system
        // settings screen for this package with request code 50.
        clickOk(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());

        // The permission is allowed before the settings result returns, so the activity moves on
        // to ask for storage with group 1 as the code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertAsked(1);
        grantAndAnswer(1);
        Intent started = shadowOf(a.getApplication()).peekNextStartedService();
        // The started intent carries the chosen item, its "audio" asset folder and the ringtone
        // type.
        assertEquals("Chime", started.<AudioItem>getParcelableExtra(EXTRA + "AUDIO_ITEM").title);
        assertEquals("audio", started.getStringExtra(EXTRA + "AUDIO_FOLDER"));
        assertEquals(TYPE_RINGTONE, started.getIntExtra(EXTRA + "RINGTONE_TYPE", -1));
        assertDefaultSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "chime.wav");
    }

    @Test
    public void notificationAfterRationaleThenAlarmDirectly() {
        loaded();
        // With a rationale requested, an explanation dialog appears before the storage request.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(2, 1);
        clickOk(R.string.file_save_permission_request);
        assertAsked(2);
        grantAndAnswer(2);
        assertDefaultSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "song1.wav");

        // Storage is already granted from the notification step, so the alarm goes straight
        // through with no dialog and no request.
        select(3, 0);
        assertDefaultSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "chime.wav");
    }

    @Test
    public void deniedStoragePermissionStartsNothing() {
        loaded();
        select(3, 0);
        assertAsked(3);
        // A denied answer must start no service at all.
        a.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void refusedCasesShowTheirToasts() {
        // Storage is granted up front, so each toast below comes from a check other than the
        // storage permission.
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // This runs before loaded(), so the playlist is not there yet.
        select(2, 0);
        assertToast(R.string.error_no_playlist);
        loaded();
        // Row 99 is past the six items, so no item can be found for it.
        select(2, 99);
        assertToast(R.string.error_could_not_get_selected_item);
        // Row 2 is the live stream, which cannot become the alarm sound; the toast message names
        // the sound type.
        select(3, 2);
        assertToast(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound));
        // A phone type of NONE makes the ringtone choice refused.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertToast(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound));
        // Any queued started services are run, and none of them may have been SetRingtoneService.
        host.runStartedServices();
        assertNull(host.services.get(SetRingtoneService.class));
    }

    private void assertToast(int id, Object... args) {
        // getString formats the message with args, so the sound-type name is part of the expected
        // toast text.
        assertEquals(a.getString(id, args), ShadowToast.getTextOfLatestToast());
    }
}
