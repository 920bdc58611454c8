package com.galvonex.prepaidcard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import app.common.PushRegistrar;
import app.common.ServiceClient;

import carrier.CarrierServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;

/** Shared set-up: the carrier stand-in with fresh data, fresh app singletons, a device id. */
public abstract class AppTest {
    protected CarrierServer server;

    @Before
    public void setUpHost() throws Exception {
        server = CarrierServer.start();
        replaceInstance(PushRegistrar.class, new PushRegistrar());
        replaceInstance(ServiceClient.class, new ServiceClient());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private static void replaceInstance(Class<?> type, Object value) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (background work answers on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
