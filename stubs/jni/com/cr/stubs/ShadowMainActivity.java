// Stand-in for the C++ side's JNI entry points (the native library "Roulette", not in this repo).
// Robolectric routes each of MainActivity's native callbacks here; each is printed on one line,
// such as "userLoggedIn(google, abc)", and kept in calls for the example and the tests to read.
package com.cr.stubs;

import com.cr.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static void received(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for(int i = 0; i < args.length; i++)
            line.append(i > 0 ? ", " : "").append(args[i]);
        String call = line.append(')').toString();
        System.out.println(call);
        calls.add(call);
    }

    @Implementation
    protected static void userLoggedIn(String id, String tk) { received("userLoggedIn", id, tk); }

    @Implementation
    protected static void selectResult(String uri) { received("selectResult", uri); }

    @Implementation
    protected static void keyboardHeightChanged(int height) { received("keyboardHeightChanged", height); }

    @Implementation
    protected static void smsCodeResult(String code) { received("smsCodeResult", code); }

    @Implementation
    protected static void phoneResult(String phoneNum) { received("phoneResult", phoneNum); }

    @Implementation
    protected static void updateVolume() { received("updateVolume"); }

    @Implementation
    protected static void backPressed() { received("backPressed"); }

    @Implementation
    protected static void setWindowInsets(int top, int bottom, int left, int right) {
        received("setWindowInsets", top, bottom, left, right);
    }

    @Implementation
    protected static void permissionStatus(String id, boolean allow) { received("permissionStatus", id, allow); }

    @Implementation
    protected static void fingerprintAvailable(String id) { received("fingerprintAvailable", id); }
}
