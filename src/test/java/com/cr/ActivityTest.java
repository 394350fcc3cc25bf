package com.cr;

import com.cr.stubs.ShadowMainActivity;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as the app does: the manifest's provider first, then the activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {
    protected final List<String> calls = ShadowMainActivity.calls;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startActivity() throws Exception {
        calls.clear();
        // The Facebook SDK's Graph requests are kept off the network.
        FacebookSdk.setExecutor(command -> { });
        // A fresh process: Firebase starts again from the manifest provider, and messaging's topic
        // store is not the one that an earlier test's app kept.
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.callStaticMethod(Class.forName("com.google.firebase.messaging.TopicsStore"), "clearCaches");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "chatrandom.com.firebaseinitprovider");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }
}
