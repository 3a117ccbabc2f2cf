/*
 * Runs a 10-step panic countdown on a circular progress view and sends a panic alert through
 * GeoradiusService when it ends, unless the stop button is pressed first. A Handler using this
 * activity as its callback delivers one message per second, and each message lowers the count and
 * schedules the next. The service binding opened in onStart provides mService for the alert and is
 * released in onStop.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.lorvilor.common.CircleProgressView;

import georadius.in.geotask.R;

public class Panic extends Activity implements Handler.Callback, View.OnClickListener {
    private final int HANDLER_UPDATE_PROGRESS = 1;
    private CircleProgressView progress;
    /**
     * Starts at 10 because the first message, sent right away, lowers it to 9 before displaying
     * it.
     */
    private int secondsLeft = 10;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic);
        // Passing this makes handleMessage receive every message sent through this handler.
        handler = new Handler(this);
        progress = (CircleProgressView) findViewById(R.id.progressWheel1);

        progress.setShowPercentAsAutoValue(false);

        progress.setMaxValue(10);
        // Matches the value the first message sets, so the wheel starts at 9 of 10.
        progress.setValue(9);

        handler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);

        findViewById(R.id.btn_panic_stop).setOnClickListener(this);

    }


    @Override
    protected void onStop() {
        super.onStop();

        try {
            unbindService(mConnection);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(this, GeoradiusService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * Stays null until onServiceConnected runs.
     */
    protected GeoradiusService mService;

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binderObj) {
            GeoradiusService.MyLocalBinder binder = (GeoradiusService.MyLocalBinder) binderObj;
            mService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    // Counts down once per second and sends the panic alert when it reaches zero
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_UPDATE_PROGRESS:
                secondsLeft = secondsLeft - 1;
                // Counting from 9 down to 0 takes nine one-second delays, so the alert goes out
                // about 9 seconds after the screen opens. At zero the next message is still
                // scheduled; onDestroy removes it after finish.
                if (secondsLeft > -1) {
                    try {
                        progress.setValue(secondsLeft);
                        handler.sendEmptyMessageDelayed(HANDLER_UPDATE_PROGRESS, 1000);
                    } catch (Exception e) {
                    }
                    if (secondsLeft == 0) {
                        mService.sendPanicAlert();
                        finish();
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_panic_stop) {
            // Removing the pending message stops the countdown before it reaches zero, so no alert
            // is sent.
            handler.removeMessages(HANDLER_UPDATE_PROGRESS);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clears any message still queued so no tick runs after the activity is destroyed.
            if (handler != null)
                handler.removeMessages(HANDLER_UPDATE_PROGRESS);
        } catch (Exception e) {
        }
    }
}
