package com.quamevo.litwallz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.net.BindException;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The host's part, which the system does before the app runs: the server stand-in on this
 * machine and the manifest's content providers. Also waits for the app's answers from the server.
 */
public final class Host {
    private Host() {
    }

    public static void start() throws Exception {
        try {
            StubServer.start(StubServer.DEFAULT_PORT);
        } catch (BindException startedInAnotherSandbox) {
            // Each Robolectric sandbox loads its own StubServer class; the first one serves all.
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.quamevo.litwallz.com.squareup.picasso");
    }

    /** Runs the main looper until the condition gives a value, for up to ten seconds. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
