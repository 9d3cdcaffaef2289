/*
 * Carries hardware-related actions for the device layer, using the context passed in by
 * SwcfDevicesPool. impl_move_window_to_top_layer starts the SwcfDevicesClient activity or brings
 * it to the front.
 */
package org.elreria.devices;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SwcfHardwareUtils {
	protected Context m_context;
	protected String TAG;

	
	public SwcfHardwareUtils(Context context) {
		m_context = context;
		TAG = "SwcfHardwareUtils";
	}
	
	public void reboot() {
		Log.d(TAG,"reboot..."); 
	}

	public void onBrightness(float value) {
	}

	public void onTouchId(int v) {
	}

	/**
	 * SINGLE_TOP reuses the activity if it is already on top, and CLEAR_TOP closes activities
	 * above an existing instance. Repeated calls therefore bring one window forward instead of
	 * stacking new copies.
	 */
	public void impl_move_window_to_top_layer(){
		Log.d(TAG,"impl_move_window_to_top_layer"); 
		Intent intent = new Intent(m_context, SwcfDevicesClient.class);
		// NEW_TASK lets the pool's context, usually the service, start the window.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(intent);
	}

};
