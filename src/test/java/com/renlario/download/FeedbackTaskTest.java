/*
 * Checks both outcomes of FeedbackTask: execute().get() waits for the background work, then idling
 * the main looper delivers the listener call that records sent or failed. With nothing listening
 * the task must fail. With a test FeedbackServer on the port of the configured feedback url it
 * must succeed, and the server must hold exactly the text that was sent.
 */
package com.renlario.download;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Collections;

import feedback.FeedbackServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTaskTest {
    private String outcome;

    private final FeedbackTask.FeedbackListener listener = new FeedbackTask.FeedbackListener() {
        @Override
        public void onFeedbackSent() {
            outcome = "sent";
        }

        @Override
        public void onFeedbackFailed() {
            outcome = "failed";
        }
    };

    private void send(String text) throws Exception {
        new FeedbackTask(RuntimeEnvironment.getApplication(), listener, text).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackReachesTheServerOrFails() throws Exception {
        send("nobody listens");
        assertEquals("failed", outcome);

        // The port comes from the feedback url resource, so the task reaches this server as is;
        // stop runs in finally so that a failed assertion does not leave the port taken.
        FeedbackServer server = new FeedbackServer(URI.create(TestSupport.text(R.string.ayrovo_feedback_url_string)).getPort());
        try {
            send("Works well, thanks");
            assertEquals("sent", outcome);
            assertEquals(Collections.singletonList("Works well, thanks"), server.texts());
        } finally {
            server.stop();
        }
    }
}
