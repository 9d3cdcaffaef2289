/*
 * Checks the order in which building the device pool calls the SDK, that every device getter
 * returns an object, and that a failed Common.Init_Api drops only the callback registration.
 */
package org.elreria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vanstone.Terminal;
import com.vanstone.l2.CommonCB;

import org.junit.Test;

import java.util.Arrays;

public class SwcfDevicesPoolTest extends DevicesTestBase {

    @Test
    public void bringsTheVendorStackUpInOrderAndCreatesEveryDevice() {
        // This is the exact sequence recorded by Terminal.call, with setCallback right after a
        // successful Common.Init_Api.
        assertEquals(Arrays.asList("SystemApi.SystemInit_Api", "LcdApi.LcdInit", "Common.Init_Api",
                "Common.setCallback", "EMV.Init_Api", "EMV.setSafeModeOfPinInput"), Terminal.calls);
        // The callback registered with the SDK is the same object the pool hands out.
        assertSame(SwcfDevicesPool.getCallback(), Terminal.kept.get(CommonCB.class));
        for (Object device : Arrays.asList(SwcfDevicesPool.getBalance(), SwcfDevicesPool.getComms(),
                SwcfDevicesPool.getMsrReader(), SwcfDevicesPool.getScrReader(), SwcfDevicesPool.getBeeper(),
                SwcfDevicesPool.getSecProvider(), SwcfDevicesPool.getPrinter(), SwcfDevicesPool.getPinpad(),
                SwcfDevicesPool.getEnergy(), SwcfDevicesPool.getCtlsCommon(), SwcfDevicesPool.getCtlsPayPass(),
                SwcfDevicesPool.getCtlsPayWave(), SwcfDevicesPool.getCtlsCUP(), SwcfDevicesPool.getCtlsAmex(),
                SwcfDevicesPool.getCtlsMIR(), SwcfDevicesPool.getHardwareUtils())) {
            assertNotNull(device);
        }
    }

    @Test
    public void aFailedCommonInitLeavesTheCallbackOutAndStartUpGoesOn() {
        Terminal.reset();
        // Common.Init_Api now returns 1, so the pool is rebuilt against a failing common layer.
        Terminal.fail("Common.Init_Api", 1);
        buildPool(context);

        // Common.setCallback is skipped, while the EMV steps still run.
        assertEquals(Arrays.asList("SystemApi.SystemInit_Api", "LcdApi.LcdInit", "Common.Init_Api",
                "EMV.Init_Api", "EMV.setSafeModeOfPinInput"), Terminal.calls);
        assertNull(Terminal.kept.get(CommonCB.class));
        // The last device is still created.
        assertNotNull(SwcfDevicesPool.getCtlsMIR());
    }
}
