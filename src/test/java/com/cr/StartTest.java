/*
 * Checks what MainActivity sets up at start (the WebRTC context, the auth clients, fullscreen with
 * short-edge cutouts, and the ringer receiver) and checks that keyboard heights reach native.
 * Keyboard changes are simulated by dispatching IME insets to the decor view.
 */
package com.cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.media.AudioManager;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.ContextUtils;

public class StartTest extends ActivityTest {
    @Test
    public void startSetsUpClientsWindowAndRingerReceiver() {
        assertSame(activity.getApplicationContext(), ContextUtils.getApplicationContext());
        assertNotNull(ReflectionHelpers.getField(activity, "m_fbCallbacks"));
        assertNotNull(ReflectionHelpers.getField(activity, "m_googleAuth"));
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(AudioManager.RINGER_MODE_CHANGED_ACTION)));
    }

    @Test
    public void keyboardHeightReachesNativeEachTimeItChanges() {
        // The repeated 600 is not reported again, because KeyboardProvider reports only a height
        // that differs from the last one; 0 is reported when the keyboard hides.
        showKeyboard(600);
        showKeyboard(600);
        showKeyboard(0);
        assertEquals(Arrays.asList("keyboardHeightChanged(600)", "keyboardHeightChanged(0)"), calls);
    }

    private void showKeyboard(int height) {
        // With the IME bottom inset set to height, KeyboardProvider reads that value as the
        // keyboard's height on API 30 and later.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsets.Type.ime(), height > 0).build());
    }
}
