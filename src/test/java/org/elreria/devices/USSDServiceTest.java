/*
 * Feeds accessibility events to USSDService and checks the result: a dialog's text is rebroadcast
 * and the dialog closed with Back, while events without text or from other views are dropped. It
 * also checks the event filter set on connecting, the check of whether the service is enabled, and
 * the intent that opens the accessibility settings.
 */
package org.elreria.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USSDServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh test instance per method, so each test starts with its own service and
     * empty shadow records.
     */
    private final USSDService service = Robolectric.setupService(USSDService.class);

    @Test
    public void aUssdReplyIsClosedWithBackAndRebroadcast() {
        AccessibilityEvent dialog = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        dialog.setClassName("android.app.AlertDialog");
        // Of the two text items, only the first is expected in the broadcast.
        dialog.getText().add("Balance: 100.00");
        dialog.getText().add("OK");
        service.onAccessibilityEvent(dialog);

        // Exactly one Back action closes the dialog.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.times.ussd.action.REFRESH", sent.get(0).getAction());
        // The reply goes out under this action, with the first text item, not OK, as its message.
        assertEquals("Balance: 100.00", sent.get(0).getStringExtra("message"));
    }

    @Test
    public void contentOfAnotherViewAndRepliesWithoutTextAreDropped() {
        AccessibilityEvent change = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        View button = new android.widget.Button(context);
        // A content change whose source is a button, not a text view, is ignored.
        change.setSource(button);
        service.onAccessibilityEvent(change);

        AccessibilityEvent empty = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // A text view with no text is ignored too.
        empty.setSource(new TextView(context));
        service.onAccessibilityEvent(empty);

        AccessibilityEvent emptyDialog = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // A dialog event with no text items is dropped as well.
        emptyDialog.setClassName("android.app.AlertDialog");
        service.onAccessibilityEvent(emptyDialog);

        // None of the three events may press Back or send a broadcast.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void connectingListensToThePhoneAppOnly() {
        service.onServiceConnected();
        // Reads the service info set on connecting straight from its field.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        // Events come only from the phone app's package, and only window state and content
        // changes.
        assertArrayEquals(new String[]{"com.android.phone"}, info.packageNames);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                info.eventTypes);
    }

    @Test
    public void checksTheServiceIsEnabledAndOpensTheSettings() {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        AccessibilityServiceInfo other = new AccessibilityServiceInfo();
        // setComponentName is called through reflection to give the info a component.
        ReflectionHelpers.callInstanceMethod(other, "setComponentName",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName("com.other", "com.other.Reader")));
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(other));
        // Only another service is enabled, so the check fails.
        assertFalse(USSDService.checkUSSDService(context));

        AccessibilityServiceInfo ours = new AccessibilityServiceInfo();
        ReflectionHelpers.callInstanceMethod(ours, "setComponentName",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName(context, USSDService.class)));
        shadowOf(manager).setEnabledAccessibilityServiceList(java.util.Arrays.asList(other, ours));
        // Once ours is in the list, even second, the check passes.
        assertTrue(USSDService.checkUSSDService(context));

        USSDService.showAccessibilitySettings(context);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
        // The flags are compared exactly, so no flag other than these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }
}
