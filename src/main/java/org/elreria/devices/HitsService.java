/*
 * Hosts a native application inside an Android foreground service. onCreate sets up the device
 * pool, loads the SWCF and LAN-4Tap libraries, initializes SWCF with the package class list, posts
 * a notification and calls start. start copies assets into the package's files directory and runs
 * the native startApplication on a worker thread. When that call returns, the service stops
 * itself, and onDestroy calls the native terminateService.
 */
package org.elreria.devices;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.lanter.hits.R;

public class HitsService extends Service {
    private static final String LOG_TAG = "org.lanter.hits";

    private SwcfDevicesPool m_Devices;
    private long m_UIPointer = 0;
    private Thread m_WorkingThread;

    private void loadLibs() {
        try {
            System.loadLibrary("SWCF");
            System.loadLibrary("LAN-4Tap");
        } catch (Exception ex) {
            Log.d(LOG_TAG, "load error");
        }
    }

    /**
     * Scans the running services for one whose class name matches serviceClass and returns its
     * ComponentName, or null if none matches; LaunchActivity uses this to decide whether to start
     * the service.
     */
    public static Object getService(Class serviceClass, Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.service;
            }
        }
        return null;
    }

    public void start() {
        Log.d(LOG_TAG, "start");

        final String filesPath = SwcfUtils.getPackagePath(this) + "/files";
        // The assets are copied before the thread starts, so startApplication only receives the
        // path once the files are in place.
        SwcfUtils.copyAssets(this, filesPath);

        m_WorkingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Thread start");
                // Runs on the worker thread so onCreate can return; once this call returns, the
                // service stops itself.
                startApplication(filesPath);
                Log.d(LOG_TAG, "Thread stop");

                stopSelf();
            }
        });
        m_WorkingThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * START_STICKY asks the system to recreate the service after it kills the process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onCreate() {
        super.onCreate();

        SwcfDevicesPool.instanceDevicesPool(this);

        // The libraries load before start(), whose thread calls the native startApplication.
        loadLibs();

        String classList = SwcfUtils.getPackageClassList(this);
        SwcfUtils.initSWCF(classList);

        Log.d(LOG_TAG, "Try to run serivce");

        Intent notificationIntent = new Intent(this, SwcfDevicesClient.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("LAN-4Tap")
                .setContentText("Service running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        // A foreground notification id must be nonzero.
        startForeground(1, notification);

        start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        terminateService();
    }

    private native int startApplication(String filePath);
    private native void terminateService();
}
