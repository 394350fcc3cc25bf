package com.cr.example;

import android.view.KeyEvent;

import com.cr.MainActivity;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part, as Android and the C++ side would, and no more. It creates the
 * manifest's content provider and MainActivity under Robolectric, then calls a few of the
 * activity's public methods. The callbacks print themselves through the JNI stand-in in stubs/jni.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "chatrandom.com.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("getDeviceModel() = " + activity.getDeviceModel());
        activity.requestInsets();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
