/*
 * Checks that Google and Facebook sign-in results reach native as userLoggedIn(provider, token).
 * Each test calls login, takes the activity that login started for a result, and answers it as the
 * provider's sign-in screen would. Failed or cancelled answers are expected to send an empty
 * token, and providers other than google and facebook start nothing and send nothing.
 * answerFacebook pulls the LoginClient.Request out of the login intent, so a result can be built
 * for that same request.
 */
package com.cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SignInTest extends ActivityTest {
    @Test
    public void googleSignInSendsTheIdToken() throws Exception {
        activity.login("google");
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, signIn.requestCode);
        // The account is built from JSON through zab, and its tokenId "google-id-token" is what is
        // expected to reach native.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"tokenId\":\"google-id-token\","
                + "\"expirationTime\":\"9999999999\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"user\"}");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        assertEquals(List.of("userLoggedIn(google, google-id-token)"), calls);
    }

    @Test
    public void facebookSignInSendsTheAccessToken() {
        AccessToken token = new AccessToken("facebook-token", "000000000000000", "user", Arrays.asList("email"),
                null, null, null, null, null, null);
        answerFacebook(request -> LoginClient.Result.createTokenResult(request, token));
        assertEquals(List.of("userLoggedIn(facebook, facebook-token)"), calls);
    }

    @Test
    public void failedOrCancelledSignInSendsAnEmptyTokenAndOtherProvidersNothing() {
        activity.login("google");
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
        answerFacebook(request -> LoginClient.Result.createCancelResult(request, null));
        activity.login("facebook");
        // A RESULT_CANCELED with no data counts as a failure too, giving a second empty Facebook
        // call after the cancel result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        activity.login("snapchat");
        activity.login("other");
        // "snapchat" and "other" start no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("userLoggedIn(google, )", "userLoggedIn(facebook, )", "userLoggedIn(facebook, )"), calls);
    }

    /** Logs in with Facebook and answers its login activity with the result that answer makes. */
    private void answerFacebook(java.util.function.Function<LoginClient.Request, LoginClient.Result> answer) {
        activity.login("facebook");
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The test expects the Facebook login to be started with request code 64206.
        assertEquals(64206, login.requestCode);
        // The request sits in a bundle under REQUEST_KEY; reading it back lets the answer match
        // the login being answered.
        LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, answer.apply(request)));
    }
}
