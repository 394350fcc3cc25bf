/*
 * Checks MainActivity's use of Firebase messaging topics and the Play in-app review flow. The
 * topic test polls the messaging SDK's stored operation queue, because that queue is written off
 * the main thread. The review test puts a shadow factory in place so rateUs gets either the real
 * manager, which fails without a Play Store, or a FakeReviewManager subclass that records each
 * step.
 */
package com.cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ServicesTest extends ActivityTest {
    @Test
    public void topicsReachFirebaseMessaging() throws Exception {
        activity.firebaseSubscribe("news");
        activity.firebaseUnsubscribe("sports");
        // Firebase messaging queues each topic operation for its server: S! subscribes, U! unsubscribes.
        String queue = "";
        // The wait lasts up to 200 × 50 ms, 10 seconds, and idles the main looper on each pass so
        // that queued callbacks run; it stops early once the expected queue appears.
        for(int i = 0; i < 200 && !queue.equals("S!news,U!sports,"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            queue = activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", "");
        }
        assertEquals("S!news,U!sports,", queue);
    }

    /** Puts a manager of the test's in the place of the factory's, which asks the Play Store. */
    @Implements(ReviewManagerFactory.class)
    public static class ShadowReviewManagerFactory {
        /**
         * When this is null, create falls through to the real factory.
         */
        static ReviewManager manager = null;

        @Implementation
        protected static ReviewManager create(Context context) {
            // Shadow.directlyOn calls the real create, so this shadow changes nothing unless a
            // manager is set.
            return manager != null ? manager : Shadow.directlyOn(ReviewManagerFactory.class, "create",
                    ClassParameter.from(Context.class, context));
        }
    }

    @Test
    @Config(shadows = ShadowReviewManagerFactory.class,
            instrumentedPackages = "com.google.android.play.core.review.ReviewManagerFactory")
    public void rateUsRequestsAndLaunchesTheReviewFlow() {
        // With no Play Store the request fails and rateUs ends quietly.
        ShadowReviewManagerFactory.manager = null;
        activity.rateUs();
        shadowOf(Looper.getMainLooper()).idle();
        // No activity is started when the review request fails.
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<String> steps = new ArrayList<>();
        ShadowReviewManagerFactory.manager = new FakeReviewManager(activity) {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                steps.add("requested");
                return super.requestReviewFlow();
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                steps.add("launched");
                return super.launchReviewFlow(activity, reviewInfo);
            }
        };
        // The expected steps show that rateUs requests review info and then launches the flow with
        // it.
        activity.rateUs();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("requested", "launched"), steps);
    }
}
