/*
 * Presses each button of LaunchActivity by its label and checks which service or activity intents
 * it issued. The list of running services is faked through the ActivityManager shadow. This class
 * does not extend DevicesTestBase, so no Terminal reset or device pool is set up.
 */
package org.elreria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void buttonsStartStopRestartTheServiceAndOpenTheInterface() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        click(activity, "Запустить сервис");
        assertService(shadow.getNextStartedService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, HitsService.class);
        // Once the ActivityManager reports HitsService as running, pressing the start label again
        // starts nothing.
        shadowOf(manager).setServices(Collections.singletonList(running));
        click(activity, "Запустить сервис");
        assertNull(shadow.getNextStartedService());

        click(activity, "Остановить сервис");
        assertService(shadow.getNextStoppedService());

        // With no running services reported, restart still issues a stop before the start.
        shadowOf(manager).setServices(new ArrayList<>());
        click(activity, "Перезапустить сервис");
        assertService(shadow.getNextStoppedService());
        assertService(shadow.getNextStartedService());

        // Opening the interface stops the service before starting SwcfDevicesClient.
        click(activity, "Открыть интерфейс");
        assertService(shadow.getNextStoppedService());
        assertEquals(SwcfDevicesClient.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    private static void click(LaunchActivity activity, String label) {
        // findViewsWithText collects the views whose text matches the label, and the first is
        // clicked. A label that matches nothing makes get(0) throw IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void assertService(Intent intent) {
        assertEquals(HitsService.class.getName(), intent.getComponent().getClassName());
    }
}
