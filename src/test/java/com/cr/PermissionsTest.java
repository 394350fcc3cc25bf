/*
 * Checks that permission answers, the photo picker, the phone-number hint and SMS retrieval reach
 * native with the right values. answerPermission plays the system dialog: it reads the pending
 * permission request, grants the permission in the shadow application when asked to, and delivers
 * the result. Permissions granted this way persist for the test, so later checks see them.
 * smsRetrieved sends the SMS_RETRIEVED broadcast and idles the main looper so the activity's
 * receiver runs before the assertions.
 */
package com.cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class PermissionsTest extends ActivityTest {
    @Test
    public void pickedPhotoReachesSelectResult() {
        // selectPhoto first asks for READ_MEDIA_IMAGES with request code 300; only after the grant
        // does the picker start, with code 100.
        activity.selectPhoto();
        answerPermission(Manifest.permission.READ_MEDIA_IMAGES, 300, true);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, picker.requestCode);
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Uri photo = Uri.parse("content://gallery/photos/7");
        // A cursor with a single _data row is registered for the photo Uri, so FileUtils.getPath
        // resolves the content Uri to "/sdcard/DCIM/photo.jpg".
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][] {{"/sdcard/DCIM/photo.jpg"}});
        shadowOf(activity.getContentResolver()).setCursor(photo, cursor);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(List.of("selectResult(/sdcard/DCIM/photo.jpg)"), calls);
        // With access granted, the picker opens at once.
        activity.selectPhoto();
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void cameraAndMicGrantsReachPermissionStatus() {
        assertFalse(activity.checkCamPermission());
        answerPermission(Manifest.permission.CAMERA, 400, true);
        assertTrue(activity.checkCamPermission());
        assertFalse(activity.checkMicPermission());
        answerPermission(Manifest.permission.RECORD_AUDIO, 500, true);
        assertTrue(activity.checkMicPermission());
        // After both grants, the calls also include fingerprintAvailable carrying getDeviceId2's
        // value, in the order listed.
        assertEquals(List.of("permissionStatus(camera, true)", "permissionStatus(mic, true)",
                "fingerprintAvailable(" + activity.getDeviceId2() + ")"), calls);
    }

    @Test
    public void phoneHintAnswerReachesPhoneResult() {
        activity.requestPhoneNumber();
        // Idling lets the hint request's task complete on the main looper before the answer is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = new Intent().putExtra("phone_number_hint_result", "+15550100");
        // The status goes into the extra "status" as a serialized safe parcelable, next to the
        // number under "phone_number_hint_result".
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, answer, "status");
        activity.onActivityResult(700, Activity.RESULT_OK, answer);
        assertEquals(List.of("phoneResult(+15550100)"), calls);
    }

    @Test
    public void smsCodeReachesSmsCodeResult() {
        activity.startSmsRetriever();
        smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 1234");
        assertEquals(List.of("smsCodeResult(Your code is 1234)"), calls);
    }

    @Test
    public void denialsUnresolvablePhotosAndSmsTimeoutsSendNothingButTheDenial() {
        activity.selectPhoto();
        answerPermission(Manifest.permission.READ_MEDIA_IMAGES, 300, false);
        // A storage denial starts no picker and shows a toast, and it sends no permissionStatus;
        // only the mic denial reaches native.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("You need to allow storage access to be able to select the photo", ShadowToast.getTextOfLatestToast());
        activity.checkMicPermission();
        answerPermission(Manifest.permission.RECORD_AUDIO, 500, false);
        assertEquals("You need to allow audio access to be able to use this app", ShadowToast.getTextOfLatestToast());
        // No cursor is registered for photo 8, so getPath gives null and no selectResult is sent;
        // null result data sends nothing either.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/photos/8")));
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        activity.startSmsRetriever();
        // A timeout status with no message sends no smsCodeResult.
        smsRetrieved(CommonStatusCodes.TIMEOUT, null);
        assertEquals(List.of("permissionStatus(mic, false)"), calls);
    }

    /** Answers the pending permission request as the system's dialog would. */
    private void answerPermission(String permission, int requestCode, boolean grant) {
        // Robolectric records a permission request as an activity started for a result, carrying
        // the names in EXTRA_REQUEST_PERMISSIONS_NAMES.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertEquals(List.of(permission),
                List.of(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        if(grant)
            shadowOf(activity.getApplication()).grantPermissions(permission);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Sends the SMS_RETRIEVED broadcast as Play services would. */
    private void smsRetrieved(int statusCode, String message) {
        // This grants SEND_PERMISSION, the permission Play services holds when it sends this
        // broadcast.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
