/*
 * Builds HitsService under Robolectric and checks its start-up. It expects a foreground
 * notification with id 1 whose tap opens SwcfDevicesClient, the app's assets copied into the files
 * folder, and the service stopping itself afterwards.
 */
package org.elreria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.lanter.hits.R;

public class HitsServiceTest extends DevicesTestBase {

    @Test
    public void startsInTheForegroundCopiesAssetsRunsTheCoreAndStopsItself() throws Exception {
        HitsService service = Robolectric.buildService(HitsService.class).create().get();
        ShadowService shadow = shadowOf(service);

        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SwcfDevicesClient.class.getName(), tap.getComponent().getClassName());

        File files = new File(context.getApplicationInfo().dataDir, "files");
        // Only README.txt ends up in files, so the framework's asset folders are not copied.
        assertEquals(Collections.singletonList("README.txt"), Arrays.asList(files.list()));

        // The service is expected to stop on its own some time after create returns. The loop
        // polls up to 100 times at 20 ms, two seconds in all, before the final check.
        for (int i = 0; i < 100 && !shadow.isStoppedBySelf(); i++) Thread.sleep(20);
        assertTrue(shadow.isStoppedBySelf());
    }
}
