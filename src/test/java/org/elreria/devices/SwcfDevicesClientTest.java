/*
 * Checks that starting the activity builds the device pool with the activity as its context, and
 * that the hardware hooks log a reboot and raise the activity from a service.
 */
package org.elreria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vanstone.Terminal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class SwcfDevicesClientTest extends DevicesTestBase {

    @Test
    public void theWindowBringsTheDevicesUpWithItself() {
        // Clearing the pool's singleton and Terminal's record makes this activity start the one
        // that builds the pool.
        ReflectionHelpers.setStaticField(SwcfDevicesPool.class, "m_instance", null);
        Terminal.reset();
        SwcfDevicesClient client = Robolectric.setupActivity(SwcfDevicesClient.class);

        // The pool keeps the very activity object as its context.
        assertSame(client, SwcfDevicesPool.getHardwareUtils().m_context);
        assertTrue(Terminal.calls.contains("EMV.Init_Api"));
    }

    @Test
    public void hardwareHooksRaiseTheWindowFromTheServiceAndOnlyLogAReboot() {
        HitsService service = Robolectric.buildService(HitsService.class).get();
        buildPool(service);
        SwcfHardwareUtils hooks = SwcfDevicesPool.getHardwareUtils();

        hooks.reboot();
        assertEquals("reboot...", ShadowLog.getLogsForTag("SwcfHardwareUtils").get(0).msg);

        hooks.impl_move_window_to_top_layer();
        Intent raised = shadowOf(service).getNextStartedActivity();
        assertEquals(SwcfDevicesClient.class.getName(), raised.getComponent().getClassName());
        // Masking with the three flags checks that they are set while ignoring any others.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, raised.getFlags() & flags);
    }
}
