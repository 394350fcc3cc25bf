/*
 * Exercises MainActivity's device-facing methods: volume and back keys, the silent state, window
 * insets, screen-on and speaker routing, sound effects, device identity, foreground launch,
 * sharing and quitting. Each test drives the activity that ActivityTest started, then checks the
 * Android side through Robolectric shadows and the native side through the calls list. The audio
 * shadow below records volume and sound-effect requests, so the tests can assert what was asked of
 * AudioManager. The ringer test idles the main looper after its broadcast so that the registered
 * receiver runs before the next check.
 */
package com.cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering the recording shadow here gives every test's AudioManager a RecordingAudioManager,
 * which is why Shadow.extract(audio()) can be cast to it.
 */
@Config(shadows = DeviceJobsTest.RecordingAudioManager.class)
public class DeviceJobsTest extends ActivityTest {
    /** Robolectric's AudioManager, which also keeps the volume changes and sound effects asked of it. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Entries are kept in call order, for example "adjust(0, 1)" or "effect(n)".
         */
        final List<String> requests = new ArrayList<>();

        @Implementation
        protected void adjustStreamVolume(int streamType, int direction, int flags) {
            // This replaces Robolectric's volume handling, so no stream volume changes; only the
            // request is recorded.
            requests.add("adjust(" + streamType + ", " + direction + ")");
        }

        @Implementation
        protected void playSoundEffect(int effectType) {
            requests.add("effect(" + effectType + ")");
        }
    }

    private AudioManager audio() {
        return activity.getSystemService(AudioManager.class);
    }

    /**
     * Sends a key-down for keyCode and returns onKeyDown's result: true when the activity handled
     * the key.
     */
    private boolean key(int keyCode) {
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void volumeKeysDriveTheVoiceCallStreamAndBackGoesToNative() {
        // The test expects the volume keys and back to be handled and KEYCODE_A not to be, and
        // expects back to leave the activity running rather than finishing it.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertFalse(key(KeyEvent.KEYCODE_A));
        assertFalse(activity.isFinishing());
        // Stream 0 is STREAM_VOICE_CALL, and 1 and -1 are ADJUST_RAISE and ADJUST_LOWER; each
        // volume key also reaches native as one updateVolume, and back as backPressed.
        assertEquals(List.of("adjust(0, 1)", "adjust(0, -1)"), ((RecordingAudioManager)Shadow.extract(audio())).requests);
        assertEquals(List.of("updateVolume()", "updateVolume()", "backPressed()"), calls);
    }

    @Test
    public void silentFollowsTheRingerUntilAVolumeKey() {
        // With the ringer silent, isSilent is expected to be true until a volume key overrides it.
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(activity.isSilent());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(activity.isSilent());
        // The ringer-changed broadcast reaches the registered receiver only when the main looper
        // runs, so idle comes before the check; the broadcast drops the volume-key override.
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isSilent());
        // Setting the ringer to normal is expected to turn isSilent off again.
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(activity.isSilent());
        assertEquals(List.of("updateVolume()", "updateVolume()"), calls);
    }

    @Test
    public void insetsAreTheNavigationBarAndCutout() {
        // The view root's last insets are set by reflection so that requestInsets reads them.
        // Traced against the expected call: top is 80 from the cutout, not the status bar's 100;
        // bottom is the navigation bar's 48; left is the cutout's 30; right is 0.
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets",
                new WindowInsets.Builder()
                        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 100, 0, 0))
                        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 80, 0, 0)).build());
        activity.requestInsets();
        assertEquals(List.of("setWindowInsets(80, 48, 30, 0)"), calls);
    }

    @Test
    public void callScreenKeepsTheScreenOnAndUsesTheSpeakerWithoutAHeadset() {
        // Both flags are masked together, so each check sees both of them set or both of them
        // cleared.
        int screenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        activity.setScreenOn(true);
        assertEquals(screenOn, activity.getWindow().getAttributes().flags & screenOn);
        assertTrue(audio().isSpeakerphoneOn());
        // Once a wired headset is an output device, setScreenOn(true) is expected to turn the
        // speakerphone off.
        shadowOf(audio()).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        activity.setScreenOn(true);
        assertFalse(audio().isSpeakerphoneOn());
        activity.setScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & screenOn);
        activity.setScreenOn(true);
        // Pausing clears the screen flags even though the last call asked for them.
        controller.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & screenOn);
    }

    @Test
    public void clickSfxPlaysTheKeyClick() {
        activity.clickSfx();
        assertEquals(List.of("effect(" + AudioManager.FX_KEY_CLICK + ")"), ((RecordingAudioManager)Shadow.extract(audio())).requests);
    }

    @Test
    public void deviceInfoIsBuiltFromTheDevice() {
        // When manufacturer equals brand and product equals model, each appears once: "Android
        // acme p " plus the ABI. Once they differ, all four appear in order.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setProduct("p");
        ShadowBuild.setModel("p");
        assertEquals("Android acme p " + Build.CPU_ABI, activity.getDeviceModel());
        ShadowBuild.setBrand("brand");
        ShadowBuild.setModel("m");
        assertEquals("Android acme brand p m " + Build.CPU_ABI, activity.getDeviceModel());
        // getDeviceId2 joins ANDROID_ID and the build fingerprint with nothing between: "a1b2" +
        // "acme/p/m:15".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setFingerprint("acme/p/m:15");
        assertEquals("a1b2acme/p/m:15", activity.getDeviceId2());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), activity.storageLocation());
    }

    @Test
    public void bringToForegroundLaunchesMainActivity() {
        activity.bringToForeground();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void shareVideoScansFilesAndSendsToAnInstalledAppOrTheChooser() throws Exception {
        Uri video = Uri.parse("file:///sdcard/video.mp4");
        activity.share(video.toString(), "file");
        // The "file" target only broadcasts a media-scanner request for the Uri, which is the
        // first broadcast sent.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(video, scan.getData());
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
        // An activity with a SEND filter for video/mp4 is registered, so "facebook" resolves to
        // that component and is started directly.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "video/mp4");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(facebook, filter);
        activity.share(video.toString(), "facebook");
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(facebook, direct.getComponent());
        assertEquals("video/mp4", direct.getType());
        assertEquals(video, direct.getParcelableExtra(Intent.EXTRA_STREAM));
        // No app in this test resolves for "twitter", so the SEND intent goes out wrapped in a
        // chooser.
        activity.share(video.toString(), "twitter");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void shareTextOpensATitledChooser() {
        activity.shareText("Subject", "Text", "Share with");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @SuppressWarnings("removal")
    public void quitFinishesAndExits() {
        List<Integer> exits = new ArrayList<>();
        // checkPermission allows everything, so that only exit is trapped; checkExit records the
        // status and throws, so that System.exit does not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit trapped");
            }
        });
        try {
            activity.quitApp();
        } finally {
            // The finally block removes the manager even if quitApp throws, so later tests run
            // without it.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        // The test expects exactly one exit, with status 0.
        assertEquals(List.of(0), exits);
    }
}
