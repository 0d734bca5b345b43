/*
 * Helpers for the service tests. Results turns what a service sends to a client ResultReceiver
 * into a queue: a test thread blocks on next() for one result or drains every code with codes().
 * resetStatics drops static state between tests, and text reads a string resource.
 */
package com.renlario.download;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

final class TestSupport {
    /** A client's ResultReceiver: it keeps each code with its bundle, on the sender's thread. */
    static class Results extends ResultReceiver {
        /**
         * A blocking queue, because results are added on worker threads and taken on the test
         * thread.
         */
        final LinkedBlockingQueue<Bundle> received = new LinkedBlockingQueue<>();
        /**
         * Volatile, because it is written on the sending thread and read on the test thread; it
         * holds the thread of the latest result only.
         */
        volatile Thread sender;

        Results() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int code, Bundle data) {
            // The copy keeps the added "code" key out of the sender's bundle; any "code" key the
            // data carried is overwritten.
            Bundle result = new Bundle(data);
            result.putInt("code", code);
            sender = Thread.currentThread();
            received.add(result);
        }

        /** The next result, waiting up to ten seconds for a worker thread to send it. */
        Bundle next() throws InterruptedException {
            Bundle result = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no result arrived", result);
            return result;
        }

        /**
         * Drains without waiting, in arrival order, leaving the queue empty; it returns an empty
         * list when nothing is queued.
         */
        List<Integer> codes() {
            List<Integer> codes = new ArrayList<>();
            Bundle result;
            while ((result = received.poll()) != null)
                codes.add(result.getInt("code"));
            return codes;
        }
    }

    /**
     * DownloadDatabase keeps its helper, and FileProvider its roots, in static fields, while each
     * test has folders of its own: each test starts them anew.
     */
    static void resetStatics() throws Exception {
        // The open helper is closed before the field is nulled, so the next getInstance builds a
        // new one on the new test's folders.
        DownloadDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        Field instance = DownloadDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Reflection on a private field: if the name does not exist, getDeclaredField throws
        // NoSuchFieldException and the test fails.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
