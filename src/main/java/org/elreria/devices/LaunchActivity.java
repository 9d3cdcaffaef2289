/*
 * A launcher screen built in code: a vertical LinearLayout holds four buttons that start, stop or
 * restart HitsService, or stop it and open SwcfDevicesClient. Starting goes through
 * HitsService.getService, so the start intent is sent only when no running HitsService is found.
 */
package org.elreria.devices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class LaunchActivity extends Activity {

    private Button mStartService;
    private Button mStopService;
    private Button mRestartService;
    private Button mOpenUI;

    /**
     * Converts dp to pixels: 250 by 100 with a top margin of 20, so at density 2.0 the button is
     * 500 by 200 px with a 40 px margin, each value truncated by the int cast. A new object is
     * returned for each button.
     */
    private LinearLayout.LayoutParams createButtonParams() {
        float scale = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout
                .LayoutParams((int)(250 * scale),
                (int)(100 * scale));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = (int)(20 * scale);

        return layoutParams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // создание LinearLayout
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linLayoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(linearLayout, linLayoutParam);

        // создание кнопок
        mStartService = new Button(this);
        mStartService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService();
            }
        });
        mStartService.setText("Запустить сервис");
        mStartService.setLayoutParams(createButtonParams());
        linearLayout.addView(mStartService);

        mStopService = new Button(this);
        mStopService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService();
            }
        });
        mStopService.setText("Остановить сервис");
        mStopService.setLayoutParams(createButtonParams());
        linearLayout.addView(mStopService);

        mRestartService = new Button(this);
        mRestartService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop request is sent first, then the running-service check in startService
                // decides whether to send a start intent.
                stopService();
                startService();
            }
        });
        mRestartService.setText("Перезапустить сервис");
        mRestartService.setLayoutParams(createButtonParams());
        linearLayout.addView(mRestartService);

        mOpenUI = new Button(this);
        mOpenUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity();
            }
        });
        mOpenUI.setText("Открыть интерфейс");
        mOpenUI.setLayoutParams(createButtonParams());
        linearLayout.addView(mOpenUI);
    }

    /**
     * Overloads Activity.startActivity(Intent); the service is stopped before the client screen
     * opens.
     */
    private void startActivity() {
        stopService();
        startActivity(new Intent(this, SwcfDevicesClient.class));
    }

    /**
     * Overloads Activity.startService(Intent), which the body calls to do the actual start.
     */
    private void startService() {
        Object service = HitsService.getService(HitsService.class, this);
        if (service ==  null) {
            startService(new Intent(this, HitsService.class));
        }
    }

    /**
     * Sends a stop request for HitsService; if the service is not running, the request has no
     * effect.
     */
    private void stopService() {
        stopService(new Intent(this, HitsService.class));
    }

}
