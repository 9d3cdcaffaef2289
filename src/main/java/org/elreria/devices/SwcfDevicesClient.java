package org.elreria.devices;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's interface window. It brings the devices up with itself as their context, unless the
 * service already did.
 */
public class SwcfDevicesClient extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwcfDevicesPool.instanceDevicesPool(this);
    }
}
