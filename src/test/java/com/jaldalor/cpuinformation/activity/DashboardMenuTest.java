package com.jaldalor.cpuinformation.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaldalor.cpuinformation.R;
import com.mivoro.SettingsDialog;
import com.mivoro.ShareMeDialog;
import com.mivoro.SoundPoolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Jobs started from the dashboard's 3D context menu (ContextMenu3D calls contextMenuSwitch) and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class DashboardMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * A fresh dashboard each time. Its location permission request on creation is cleared so
     * next() sees only what a step starts.
     */
    private static Dashboard3DActivity dashboard() {
        Dashboard3DActivity d = Robolectric.buildActivity(Dashboard3DActivity.class).setup().get();
        shadowOf(d).clearNextStartedActivities();   // its location permission request
        return d;
    }

    /**
     * Consumes the intent: each call returns the next one started, or null when none are left.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String screen(Activity a) {
        return next(a).getComponent().getClassName();
    }

    @Test
    public void twoDScreenOpensInfoScreensAndReturnsTo3D() {
        Dashboard3DActivity d = dashboard();
        d.contextMenuSwitch(R.drawable.two_d);
        // The switch to 2D waits; nothing starts until 2 s of looper time have passed.
        assertNull(next(d));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(prefs.getBoolean("start_3d", true));
        Intent intent = next(d);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        int[] ids = {R.id.btn_system_info, R.id.btn_chipset_info, R.id.btn_battery_info, R.id.btn_device_info,
                R.id.btn_camera_info, R.id.btn_network_info, R.id.btn_wifi_info, R.id.btn_memory_info,
                R.id.btn_screen_info, R.id.btn_sensor_info};
        Class<?>[] screens = {SystemInfoActivity.class, ChipsetInfoActivity.class, BatteryInfoActivity.class,
                DeviceInfoActivity.class, CameraInfoActivity.class, NetworkInfoActivity.class, WifiInfoActivity.class,
                MemoryInfoActivity.class, ScreenInfoActivity.class, SensorInfoActivity.class};
        // Each click starts one screen, and screen() consumes exactly one intent, so the order
        // must match ids.
        for (int i = 0; i < ids.length; i++) {
            m.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), screen(m));
        }

        m.findViewById(R.id.btn_3d).performClick();
        assertTrue(prefs.getBoolean("start_3d", false));
        assertEquals(Dashboard3DActivity.class.getName(), screen(m));
        // Returning to 3D stores start_3d as true and finishes the 2D screen.
        assertTrue(m.isFinishing());
    }

    @Test
    public void rateMorePolicyAndAboutSendTheirIntents() {
        Dashboard3DActivity d = dashboard();
        // Drawable ids are kept as strings so they fit one array with their URLs, then parsed
        // back.
        String[][] views = {
                {"" + R.drawable.rate, "http://play.google.com/store/apps/details?id=com.jaldalor.cpuinformation"},
                {"" + R.drawable.more_apps, "https://play.google.com/store/apps/developer?id=ExampleDeveloper"},
                {"" + R.drawable.policy, "http://www.appstudio.example/privacy"}};
        for (String[] v : views) {
            d.contextMenuSwitch(Integer.parseInt(v[0]));
            Intent intent = next(d);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(v[1], intent.getDataString());
        }

        d.contextMenuSwitch(R.drawable.about);
        Intent intent = next(d);
        assertEquals(InfoAppActivity.class.getName(), intent.getComponent().getClassName());
        InfoAppActivity about = Robolectric.buildActivity(InfoAppActivity.class, intent).setup().get();
        // The about screen shows the app's version name.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        about.findViewById(R.id.text_contact).performClick();
        Intent mail = next(about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // no mail app on the device: the tap does nothing and the screen stays
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.text_contact).performClick();
        assertFalse(about.isFinishing());
    }

    @Test
    public void languageChoiceStoresItAndRestartsInGerman() {
        Dashboard3DActivity d = dashboard();
        d.contextMenuSwitch(R.drawable.language);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Four languages, with German at index 2.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("German", list.getAdapter().getItem(2).toString());

        // The choice stores both the code and the list index, then finishes and restarts the
        // dashboard.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("de", prefs.getString("language", null));
        assertEquals(2, prefs.getInt("number_of_language", -1));
        assertTrue(d.isFinishing());
        Intent intent = next(d);
        assertEquals(Dashboard3DActivity.class.getName(), intent.getComponent().getClassName());

        // The restarted dashboard must pick up the stored language for its strings.
        Dashboard3DActivity restarted = Robolectric.buildActivity(Dashboard3DActivity.class, intent).setup().get();
        assertEquals("Deutsch", restarted.getString(R.string.german));
        assertEquals("Einstellungen", restarted.getString(R.string.settings_dialog));
    }

    @Test
    public void settingsDialogStoresAndAppliesOnOkAndRestoresOnCancel() {
        Dashboard3DActivity d = dashboard();
        // What Cancel must bring back.
        int initial = d.mCurrentColor;
        int azure = d.getResources().getColor(R.color.main_azure);

        // Cancel: a colour and the V-ring are stored at once, Cancel puts back what the dialog opened with
        d.findViewById(R.id.iv_setup).performClick();
        Dialog dialog = d.mSettingsDialog.mDialog;
        // a first start: opening the dialog shows the V-ring off and leaves it off
        assertFalse(((Switch) dialog.findViewById(R.id.switch_vring)).isChecked());
        assertFalse(prefs.getBoolean("enable_vring", false));
        assertFalse(d.mEnableVRing);
        dialog.findViewById(R.id.btn_orange).performClick();
        assertEquals(d.getResources().getColor(R.color.main_orange), prefs.getInt("main_color", 0));
        dialog.findViewById(R.id.switch_vring).performClick();
        assertTrue(prefs.getBoolean("enable_vring", false));
        // Cancel closes the dialog, clears mSettingsDialog and restores the colour and V-ring
        // stored when it opened.
        dialog.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(dialog.isShowing());
        assertNull(d.mSettingsDialog);
        assertEquals(initial, prefs.getInt("main_color", 0));
        assertFalse(prefs.getBoolean("enable_vring", true));
        assertEquals(initial, d.mCurrentColor);

        // OK
        d.findViewById(R.id.iv_setup).performClick();
        SettingsDialog settings = d.mSettingsDialog;
        dialog = settings.mDialog;
        dialog.findViewById(R.id.btn_azure).performClick();
        assertEquals(azure, ((ColorDrawable) dialog.findViewById(R.id.current_color).getBackground()).getColor());
        dialog.findViewById(R.id.switch_audio).performClick();
        assertFalse(settings.mEnableAudio);
        dialog.findViewById(R.id.switch_vring).performClick();
        assertTrue(settings.mEnableVRing);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(4);

        // background music: the picked file reaches the scene and the dialog's label
        dialog.findViewById(R.id.btn_background_music).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(Dashboard3DActivity.REQ_MUSIC_FILE, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri song = Uri.parse("content://media/external/audio/media/42");
        // The picked song is registered, 60 s long, so the player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d, song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(song));
        // The label shows the URI's last path segment.
        assertEquals("42", ((TextView) dialog.findViewById(R.id.tv_music)).getText().toString());

        dialog.findViewById(R.id.btn_okay).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(azure, prefs.getInt("main_color", 0));
        assertFalse(prefs.getBoolean("enable_audio", true));
        assertTrue(prefs.getBoolean("enable_vring", false));
        assertEquals(30, prefs.getInt("max_fps", 0));
        assertEquals(song.toString(), prefs.getString("background_music", null));
        assertEquals(azure, d.mCurrentColor);
        assertFalse(SoundPoolManager.getInstance().isPlaySound());
        // The three buttons are tinted with the chosen colour in SRC_ATOP mode.
        PorterDuffColorFilter recoloured = new PorterDuffColorFilter(azure, PorterDuff.Mode.SRC_ATOP);
        for (int id : new int[]{R.id.iv_menu, R.id.iv_setup, R.id.iv_move_updown})
            assertEquals(recoloured, ((ImageView) d.findViewById(id)).getColorFilter());
    }

    @Test
    public void shareMeDialogSharesTheAppWithItsIcon() {
        // public Downloads inside the external storage, as on a device
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // A text/plain send target, so the share flow finds an app to offer.
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);

        Dashboard3DActivity d = dashboard();
        d.contextMenuSwitch(R.drawable.share);
        ShareMeDialog share = d.mShareMe;
        assertTrue(share.mDialog.isShowing());
        VideoView video = share.mDialog.findViewById(R.id.vv_share_me);
        // The resource id in the video URI must name a raw resource.
        assertEquals("android.resource://com.jaldalor.cpuinformation/2131689490", shadowOf(video).getVideoURIString());
        assertEquals("raw", d.getResources().getResourceTypeName(2131689490));
        // Opening the dialog writes the icon to Downloads.
        assertTrue(new File(downloads, "cpu_info_icon.png").exists());

        // "share": the heart, then the social share chooser
        share.mDialog.findViewById(R.id.btn_okay).performClick();
        assertEquals(View.VISIBLE, share.mHeart.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        // After 1.6 s the heart has played, the button reads "share more" and the chooser has been
        // started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(d.getString(R.string.share_more),
                ((Button) share.mDialog.findViewById(R.id.btn_okay)).getText().toString());
        ShadowActivity.IntentForResult pick = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(Dashboard3DActivity.REQ_INVITE_FRIENDS, pick.requestCode);
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        // The chooser carries the text intent in EXTRA_INTENT.
        Intent text = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra("sms_body").endsWith("details?id=com.jaldalor.cpuinformation"));

        // the app chosen gets the icon through the FileProvider, WhatsApp also the text
        String[] chosen = {"com.whatsapp", "com.google.android.gm"};
        // Only the first package is expected to receive EXTRA_TEXT as well.
        for (String pkg : chosen) {
            shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent(Intent.ACTION_SEND).setComponent(new ComponentName(pkg, pkg + ".Share")));
            Intent sent = next(d);
            assertEquals(pkg, sent.getComponent().getPackageName());
            assertEquals("image/png", sent.getType());
            Uri icon = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.jaldalor.cpuinformation.provider", icon.getAuthority());
            // The read grant lets the chosen app open the provider's content URI.
            assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(pkg.equals("com.whatsapp"), sent.hasExtra(Intent.EXTRA_TEXT));
        }

        // Dismissing closes the dialog and clears d.mShareMe.
        share.mDialog.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(share.mDialog.isShowing());
        assertNull(d.mShareMe);
    }
}
