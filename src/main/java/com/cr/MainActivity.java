/*
 * Bridges a Qt-based activity's native code to Android services: audio and ringer state, window
 * insets, keyboard height, Facebook and Google sign-in, photo picking, runtime permissions, SMS
 * retrieval, phone number hints, sharing, topic messaging and in-app review. Public methods start
 * a platform action, and the outcome comes back later through the static native callbacks, usually
 * from onActivityResult or onRequestPermissionsResult keyed on the RC_ request codes. onCreate
 * sets up the audio manager, login clients and ringer receiver that the later calls depend on. The
 * ringer mode and volume-change flag are shared between the receiver, onKeyDown and isSilent, and
 * the SMS flag is shared between startSmsRetriever and onDestroy.
 */
package com.cr;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import chatrandom.com.R;

import com.KeyboardProvider;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.util.Arrays;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.webrtc.ContextUtils;

public class MainActivity extends QtActivity {
    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which launch or
     * permission request a result belongs to, so each value must stay distinct from the others.
     */
    private static final int RC_GOOGLE_SIGN_IN = 200;
    private static final int RC_SELECT_PHOTO = 100;
    private static final int RC_SELECT_PHOTO_PERMISSION = 300;
    private static final int RC_CAMERA_PERMISSION = 400;
    private static final int RC_MIC_PERMISSION = 500;
    private static final int RC_STATE_PERMISSION = 600;
    private static final int RC_PHONE_REQUEST = 700;
    private static final String TAG = "Chatrandom";
    private AudioManager m_audioManager = null;
    private GoogleSignInClient m_googleAuth = null;
    private CallbackManager m_fbCallbacks = null;
    /**
     * The native callbacks report results back to native code. For userLoggedIn, an empty token
     * string means the login was cancelled or failed.
     */
    private native static void userLoggedIn(String id, String tk);
    private native static void selectResult(String uri);
    private native static void keyboardHeightChanged(int height);
    private native static void smsCodeResult(String code);
    private native static void phoneResult(String phoneNum);
    private native static void updateVolume();
    private native static void backPressed();
    private native static void setWindowInsets(int top, int bottom, int left, int right);
    private native static void permissionStatus(String id, boolean allow);
    private native static void fingerprintAvailable(String id);
    /**
     * Holds -1 until onCreate reads the real mode. isSilent uses this cached copy only when
     * m_audioManager is null.
     */
    private int m_ringerMode = -1;
    /**
     * Set when the user presses a volume key and cleared on every ringer-mode broadcast. While it
     * is true, isSilent reports false.
     */
    private boolean m_volChanged = false;
    /**
     * Ensures the SMS receiver is registered at most once, and tells onDestroy whether it has to
     * be unregistered.
     */
    private boolean m_smsRegistered = false;

    /**
     * finishAffinity closes this task's activities and System.exit then ends the process. A
     * failure is only logged.
     */
    public void quitApp() {
        try {
            finishAffinity();
            System.exit(0);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the application context to the WebRTC utilities before the Qt activity's own
        // onCreate runs.
        ContextUtils.initialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        try {
            System.loadLibrary("Roulette");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        m_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Caches the ringer mode at startup so isSilent has a value even before any ringer
        // broadcast arrives.
        m_ringerMode = m_audioManager.getRingerMode();
        try {
            // Loading the sound effects up front lets clickSfx play the key click without delay.
            m_audioManager.loadSoundEffects();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            m_fbCallbacks = CallbackManager.Factory.create();
            // Facebook login outcomes arrive here once m_fbCallbacks is fed from onActivityResult.
            // Cancel and error both report an empty token, but a success without a token reports
            // nothing.
            LoginManager.getInstance().registerCallback(m_fbCallbacks, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken token = loginResult.getAccessToken();
                    if(token != null)
                        userLoggedIn("facebook", token.getToken());
                }
                @Override
                public void onCancel() {
                    userLoggedIn("facebook", "");
                }
                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    userLoggedIn("facebook", "");
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            // The requested ID token is what onActivityResult later passes to userLoggedIn. If
            // building the client throws, m_googleAuth stays null and login("google") quietly does
            // nothing.
            m_googleAuth = GoogleSignIn.getClient(this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.google_client_id))
                            .requestEmail()
                            .build());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // Fullscreen and translucent-status flags let content draw under the system bars.
        // requestInsets then tells the native side how much to pad.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // From Android P on, content may also extend into a cutout on the short edges, and
                // the layout ignores the bar limits.
                getWindow().getAttributes().layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // Every change in soft keyboard height is forwarded to the native side.
        KeyboardProvider kp = new KeyboardProvider(this);
        kp.init().setListener(new KeyboardProvider.KeyboardListener() {
            @Override
            public void onHeightChanged(int height) {
                keyboardHeightChanged(height);
            }
        });
        // Unregistered in onDestroy.
        registerReceiver(m_ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    /**
     * A ringer mode change clears m_volChanged so the new mode decides isSilent again, refreshes
     * the cache, and asks the native side to update its volume.
     */
    private BroadcastReceiver m_ringerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_volChanged = false;
            if(m_audioManager != null)
                m_ringerMode = m_audioManager.getRingerMode();
            updateVolume();
        }
    };

    /**
     * For Google, the sign-in activity is started and its result is handled in onActivityResult
     * under RC_GOOGLE_SIGN_IN. For Facebook, the result reaches the callback registered in
     * onCreate. Any other provider does nothing. If an exception is thrown, the provider receives
     * an empty token.
     */
    public void login(String provider) {
        try {
            if("google".equals(provider)) {
                if(m_googleAuth == null)
                    return;
                Intent signInIntent = m_googleAuth.getSignInIntent();
                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
            } else if("facebook".equals(provider)) {
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
            } else if("snapchat".equals(provider)) {
                // Snapchat login is not handled
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            userLoggedIn(provider, "");
        }
    }

    @Override
    protected void onPause() {
        // Clearing the screen-on flags when paused lets the device sleep while the activity is in
        // the background. setScreenOn sets them again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The ringer receiver is always registered in onCreate. The SMS receiver is unregistered
        // only when it was registered, because unregistering an unknown receiver throws
        // IllegalArgumentException.
        unregisterReceiver(m_ringerReceiver);
        if(m_smsRegistered)
            unregisterReceiver(m_smsReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Volume keys adjust the voice-call stream instead of the default stream, show the volume
        // UI and consume the event. The back key is also consumed and handed to native code, so
        // the system never closes the activity on back.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI);
                updateVolume();
                // Marks that the user chose a volume, which makes isSilent return false until the
                // next ringer-mode change.
                m_volChanged = true;
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                m_audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_SHOW_UI);
                updateVolume();
                m_volChanged = true;
                return true;
            case KeyEvent.KEYCODE_BACK:
                backPressed();
                return true;
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
    }

    private boolean isHeadsetOn() {
        // Before Android M only the boolean headset queries exist. From M on, the output devices
        // are scanned, and a wired headset, wired headphones, Bluetooth SCO or A2DP all count. A
        // phone with only its built-in speaker returns false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return m_audioManager.isWiredHeadsetOn() || m_audioManager.isBluetoothScoOn()
                    || m_audioManager.isBluetoothA2dpOn();
        }
        AudioDeviceInfo[] devices = m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for(int i = 0; i < devices.length; i++) {
            if(devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
               devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
               devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
               devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                return true;
        }
        return false;
    }

    /**
     * True only when the volume has not been touched since the last ringer change and the ringer
     * is not in normal mode. For example, in vibrate mode with no key press this returns true, and
     * after volume up it returns false until the next ringer broadcast.
     */
    public boolean isSilent() {
        if(m_audioManager == null)
            return !m_volChanged && m_ringerMode != AudioManager.RINGER_MODE_NORMAL;
        else
            return !m_volChanged && m_audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Below Android M nothing is reported. The insets are read on the UI thread, and if the view
     * is not yet attached the root insets are null and no callback happens.
     */
    public void requestInsets() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
                    if(wi != null) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // From Android R, the navigation bar and cutout insets are
                                // combined by the platform into one value per side.
                                Insets insets = wi.getInsets(WindowInsets.Type.navigationBars() |
                                                                    WindowInsets.Type.displayCutout());
                                setWindowInsets(insets.top, insets.bottom, insets.left, insets.right);
                            } else {
                                // On Android P and Q, top starts at 0 so the status bar is not
                                // counted, and the cutout's safe insets are added to the stable
                                // ones. For example, stable bottom 126 with a cutout safe top of
                                // 80 gives top 80 and bottom 126.
                                int top = 0, bottom = wi.getStableInsetBottom(),
                                    left = wi.getStableInsetLeft(), right = wi.getStableInsetRight();
                                DisplayCutout dc = wi.getDisplayCutout();
                                if(dc != null) {
                                    top += dc.getSafeInsetTop();
                                    bottom += dc.getSafeInsetBottom();
                                    left += dc.getSafeInsetLeft();
                                    right += dc.getSafeInsetRight();
                                }
                                setWindowInsets(top, bottom, left, right);
                            }
                        } else {
                            // below 28
                            setWindowInsets(wi.getStableInsetTop(), wi.getStableInsetBottom(),
                                            wi.getStableInsetLeft(), wi.getStableInsetRight());
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Besides the screen flags, this routes call audio by turning the speakerphone on when no
     * headset is present and off when one is, and it only calls setSpeakerphoneOn when the state
     * actually differs.
     */
    public void setScreenOn(boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flags keep the screen lit during a call.
                if(on)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    boolean turnSpeaker = !isHeadsetOn();
                    if(m_audioManager.isSpeakerphoneOn() != turnSpeaker)
                        m_audioManager.setSpeakerphoneOn(turnSpeaker);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The click is played on the UI thread, and nothing happens if the audio manager was never
     * obtained.
     */
    public void clickSfx() {
        if(m_audioManager != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
            });
        }
    }

    /**
     * Manufacturer and brand, and product and model, are each collapsed to one word when the pair
     * is equal (case-sensitive comparison). For example, manufacturer "abc", brand "abc", product
     * "p1", model "m1" and ABI "arm64-v8a" give "Android abc p1 m1 arm64-v8a".
     */
    public String getDeviceModel() {
        return "Android " + (Build.MANUFACTURER.equals(Build.BRAND) ? Build.MANUFACTURER :
                        Build.MANUFACTURER + ' ' + Build.BRAND) + ' ' + (Build.PRODUCT.equals(Build.MODEL) ? Build.PRODUCT :
                        (Build.PRODUCT + ' ' + Build.MODEL)) + ' ' + Build.CPU_ABI;
    }

    /**
     * Concatenates ANDROID_ID and the build fingerprint with no separator. The same value is sent
     * through fingerprintAvailable after certain permission grants.
     */
    public String getDeviceId2() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + Build.FINGERPRINT;
    }

    public String storageLocation() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * A launcher-style intent for this activity brings the existing task forward instead of
     * opening a new screen.
     */
    public void bringToForeground() {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(i);
    }

    /**
     * The "file" key only asks the media scanner to index the URI, and nothing is shared. For the
     * other keys, the URI is sent as an mp4, and the first installed activity whose package
     * matches the key is targeted directly.
     */
    public void share(String uri, String app) {
        if("file".equals(app)) {
            Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri));
            sendBroadcast(it);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
        for(ResolveInfo info : resInfo) {
            if(("facebook".equals(app) && "com.facebook.katana".equals(info.activityInfo.packageName))
               || ("twitter".equals(app) && "com.twitter.android".equals(info.activityInfo.packageName))
               || ("instagram".equals(app) && "com.instagram.android".equals(info.activityInfo.packageName))
               || ("snapchat".equals(app) && "com.snapchat.android".equals(info.activityInfo.packageName))) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                startActivity(intent);
                return;
            }
        }
        // Reached when the key is unknown or no matching app is installed, so the user picks a
        // target from the chooser.
        startActivity(Intent.createChooser(intent, "Share using"));
    }

    /**
     * The header becomes the chooser title, and the subject and text go out as plain-text extras.
     */
    public void shareText(String subj, String text, String header) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, header));
    }

    /**
     * Android 13 and later need READ_MEDIA_IMAGES, while older releases need
     * READ_EXTERNAL_STORAGE. Without the permission, the picker is launched from
     * onRequestPermissionsResult once it is granted, and the chosen path reaches selectResult
     * through onActivityResult.
     */
    public void selectPhoto() {
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if(ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {perm}, RC_SELECT_PHOTO_PERMISSION);
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select a photo"), RC_SELECT_PHOTO);
        }
    }

    /**
     * Returns true only when access is already granted. A false return starts a request whose
     * outcome arrives later through permissionStatus("camera", ...).
     */
    public boolean checkCamPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA_PERMISSION);
            return false;
        } else
            return true;
    }

    public boolean checkMicPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RC_MIC_PERMISSION);
            return false;
        } else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Work runs on the UI thread. Only the first grant result is examined, since every request
        // here asks for a single permission. An empty result array, which happens when a request
        // is interrupted, counts as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(requestCode) {
                    case RC_SELECT_PHOTO_PERMISSION:
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, "Select a photo"), RC_SELECT_PHOTO);
                        } else {
                            Toast.makeText(MainActivity.this,
                                    "You need to allow storage access to be able to select the photo",
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case RC_CAMERA_PERMISSION:
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionStatus("camera", true);
                        } else {
                            permissionStatus("camera", false);
                            Toast.makeText(MainActivity.this,
                                    "You need to allow camera access to be able to use this app",
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case RC_MIC_PERMISSION:
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionStatus("mic", true);
                        } else {
                            permissionStatus("mic", false);
                            Toast.makeText(MainActivity.this,
                                    "You need to allow audio access to be able to use this app",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // A granted microphone permission also sends the device identifier from
                        // getDeviceId2 to the native side.
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            fingerprintAvailable(getDeviceId2());
                        break;
                    case RC_STATE_PERMISSION:
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            fingerprintAvailable(getDeviceId2());
                        break;
                }
            }
        });
    }

    /**
     * The hint picker is launched under RC_PHONE_REQUEST, and the chosen number is returned
     * through phoneResult in onActivityResult. Failures at any step are only logged, so native
     * code gets no callback.
     */
    public void requestPhoneNumber() {
        try {
            GetPhoneNumberHintIntentRequest request = GetPhoneNumberHintIntentRequest.builder().build();
            Identity.getSignInClient(this)
                .getPhoneNumberHintIntent(request)
                .addOnSuccessListener(pendingIntent -> {
                    try {
                        startIntentSenderForResult(pendingIntent.getIntentSender(), RC_PHONE_REQUEST, null, 0, 0, 0);
                    } catch(Exception ex) {
                        Log.e(TAG, "Launching the PendingIntent failed", ex);
                    }
                })
                .addOnFailureListener(e -> Log.e(TAG, "Phone Number Hint failed", e));
        } catch(Exception ex) {
            Log.e(TAG, "Error ", ex);
        }
    }

    /**
     * The retriever's message is delivered through m_smsReceiver.
     */
    public void startSmsRetriever() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        client.startSmsRetriever();
        // Only broadcasts from senders holding the SMS Retriever permission are accepted. The
        // receiver is registered once and unregistered in onDestroy.
        if(!m_smsRegistered)
            registerReceiver(m_smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION, null);
        // Set after every call, so repeated calls restart the retriever without registering the
        // receiver a second time.
        m_smsRegistered = true;
    }

    /**
     * Only a SUCCESS status passes the full message text, not just a parsed code, to
     * smsCodeResult. A timeout status or missing extras are silently ignored.
     */
    private BroadcastReceiver m_smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if(extras == null)
                    return;
                Object statusObj = extras.get(SmsRetriever.EXTRA_STATUS);
                if(!(statusObj instanceof Status))
                    return;
                Status status = (Status)statusObj;
                if(status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    Object message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if(message instanceof String)
                        smsCodeResult((String)message);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the Facebook callback manager first, because Facebook login
        // returns through its own request code rather than one of the RC_ values.
        if(m_fbCallbacks != null)
            m_fbCallbacks.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RC_SELECT_PHOTO) {
            if(resultCode == RESULT_OK) {
                // The content URI is converted to a file path. If the path cannot be resolved, no
                // result is sent.
                Uri selImage = data != null ? data.getData() : null;
                if(selImage != null) {
                    String ret = FileUtils.getPath(this, selImage);
                    if(ret != null)
                        selectResult(ret);
                }
            }
        } else if(requestCode == RC_GOOGLE_SIGN_IN) {
            // A successful sign-in passes the account's ID token, while a null account or an
            // ApiException sends an empty token.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                userLoggedIn("google", account != null ? account.getIdToken() : "");
            } catch(ApiException ex) {
                // The ApiException status code indicates the detailed failure reason.
                ex.printStackTrace();
                Log.w(TAG, "signInResult:failed code=" + ex.getStatusCode());
                userLoggedIn("google", "");
            }
        } else if(requestCode == RC_PHONE_REQUEST) {
            // Only RESULT_OK is handled, so a cancelled hint picker produces no callback.
            if(resultCode == RESULT_OK) {
                try {
                    phoneResult(Identity.getSignInClient(this).getPhoneNumberFromIntent(data));
                } catch(ApiException ex) {
                    Log.e(TAG, "Error ", ex);
                }
            }
        }
    }

    /**
     * The subscription outcome is ignored, so native code is never told whether it succeeded.
     */
    public void firebaseSubscribe(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // result is ignored
            }
        });
    }

    /**
     * Like firebaseSubscribe, this ignores the result of the unsubscribe task.
     */
    public void firebaseUnsubscribe(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // result is ignored
            }
        });
    }

    /**
     * First requests a ReviewInfo, then launches the review flow with it. If the request fails,
     * nothing is shown and nothing is reported.
     */
    public void rateUs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if(task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            manager.launchReviewFlow(MainActivity.this, reviewInfo);
                        }
                    });
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
