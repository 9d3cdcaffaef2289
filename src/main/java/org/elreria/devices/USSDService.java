/*
 * Accessibility service that watches the phone app for alert dialogs or TextView updates,
 * dismisses them with a back action, and broadcasts their text. onServiceConnected limits delivery
 * to com.android.phone and to window-state and content-change events. onAccessibilityEvent filters
 * those events and extracts the first text item. The static helpers check whether the service is
 * enabled and open the system settings screen where the user can turn it on.
 */
package org.elreria.devices;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collections;
import java.util.List;

public class USSDService extends AccessibilityService {

	private static final String TAG = "USSDService";

	/**
	 * NEW_TASK is required when the caller passes a non-activity context. NO_HISTORY keeps the
	 * settings screen out of the back stack once the user leaves it.
	 */
	public static void showAccessibilitySettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The service id contains the package and class name, so a substring match finds this service.
	 * An empty enabled list returns false.
	 */
	public static boolean checkUSSDService(Context m_context) {
		boolean isEnabled = false;
		AccessibilityManager accessibilityManager = (AccessibilityManager) m_context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
		for (AccessibilityServiceInfo service : runningServices) {
			Log.d("onCreate", service.getId());
			if (service.getId().contains("org.elreria.devices.USSDService")) {
				isEnabled = true;
				break;
			}
		}
		return isEnabled;
	}
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Log.d(TAG, "onAccessibilityEvent");
		AccessibilityNodeInfo source = event.getSource();
		// Drops window changes that are not alert dialogs, and content changes whose source is
		// missing or not a TextView. The last test therefore only sees a non-null TextView source
		// and drops it when its text is empty.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && !String.valueOf(event.getClassName()).contains("AlertDialog") || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && (source == null || !source.getClassName().equals("android.widget.TextView")) || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && TextUtils.isEmpty(source.getText())) {
			return;
		}

		List<CharSequence> eventText;
		// Window-state events carry the dialog's texts in the event itself. For content changes,
		// the filter above guarantees a TextView source with non-empty text, which is wrapped as a
		// one-item list.
		if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			eventText = event.getText();
		}else {
			eventText = Collections.singletonList(source.getText());
		}

		// For example, the texts ["Balance 10", "OK"] give "Balance 10". An empty list gives "",
		// and then nothing is dismissed or sent.
		String text = processUSSDText(eventText);

		if( !text.isEmpty() ) {
			// The back action closes the dialog, and only happens when some text was found.
			performGlobalAction(GLOBAL_ACTION_BACK);
			Log.d(TAG, text);

			// Any receiver registered for this action gets the text under the "message" extra.
			Intent intent = new Intent("com.times.ussd.action.REFRESH");
			intent.putExtra("message", text);
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns the first item as a string, or "" when the list is empty. A null item becomes "null"
	 * through String.valueOf.
	 */
	private String processUSSDText(List<CharSequence> eventText) {
		for (CharSequence s : eventText) {
			String text = String.valueOf(s);
			// Only the first text item is used
			return text;
		}
		return "";
	}

	@Override
	public void onInterrupt() {
		Log.d(TAG, "onInterrupt");
	}

	/**
	 * Replaces any configured info with a single package filter and the two event types that
	 * onAccessibilityEvent handles. Events from other apps are therefore not delivered.
	 */
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		AccessibilityServiceInfo info;
		Log.d(TAG, "onServiceConnected");

		info = new AccessibilityServiceInfo();
		info.flags = AccessibilityServiceInfo.DEFAULT;
		info.packageNames = new String[]{"com.android.phone"};
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;

		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

		setServiceInfo(info);
	}
}
