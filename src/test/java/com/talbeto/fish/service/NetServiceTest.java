/*
 * Tests NetService's handler and lifecycle, reading the private shortTimer and longTimer fields of
 * its NetworkChecker by reflection. Message 1 shows the network toast and leaves only the short
 * timer set, message 2 swaps it for the long one, and destroying the service clears that too. A
 * second test checks that MainActivity starts the service on setup and stops it when destroyed.
 */
package com.talbeto.fish.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Message;

import com.talbeto.fish.R;
import com.talbeto.fish.activity.MainActivity;
import com.talbeto.fish.util.NetworkChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {

    @Test
    public void badLinkShowsToastAndChecksOftenGoodLinkChecksRarely() throws Exception {
        // Only create runs, so the handler is called directly below.
        ServiceController<NetService> controller = Robolectric.buildService(NetService.class).create();
        NetService service = controller.get();
        NetworkChecker checker = (NetworkChecker) field(NetService.class, "networkChecker").get(service);

        // handleMessage is called synchronously, so the effects can be asserted right after.
        service.handler.handleMessage(Message.obtain(service.handler, 1));
        assertEquals(service.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
        assertNotNull(field(NetworkChecker.class, "shortTimer").get(checker));
        assertNull(field(NetworkChecker.class, "longTimer").get(checker));

        service.handler.handleMessage(Message.obtain(service.handler, 2));
        assertNull(field(NetworkChecker.class, "shortTimer").get(checker));
        assertNotNull(field(NetworkChecker.class, "longTimer").get(checker));

        // Destroying the service must also cancel the long timer.
        controller.destroy();
        assertNull(field(NetworkChecker.class, "longTimer").get(checker));
    }

    @Test
    public void mainActivityStartsNetServiceAndStopsItWhenDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records startService calls instead of running them, so the started intent
        // can be read back.
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        main.pause().stop().destroy();
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, and setAccessible lets
     * private ones be read.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
