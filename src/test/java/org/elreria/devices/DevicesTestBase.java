package org.elreria.devices;

import android.content.Context;

import com.vanstone.Terminal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts with an untouched terminal and a device pool built anew, as HitsService builds
 * it at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DevicesTestBase {
    protected Context context;

    @Before
    public void bringUpDevices() {
        context = RuntimeEnvironment.getApplication();
        Terminal.reset();
        buildPool(context);
    }

    protected static void buildPool(Context context) {
        ReflectionHelpers.setStaticField(SwcfDevicesPool.class, "m_instance", null);
        SwcfDevicesPool.instanceDevicesPool(context);
    }
}
