/*
 * Wakes the device and turns its screen on at full brightness by taking a wake lock, then lets a
 * five-second countdown release that lock. Only wakeLockDevice does any work, and it reads the
 * Context field, so the object must have been built with a Context for the call to have effect.
 */
package com.galdaren.neobatterylite.helperbatlite;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.PowerManager;

public class WakeLockAlarm {

    protected Activity act;
    protected Context con;

    public WakeLockAlarm(Activity a, Context c) {
        this.act = a;
        this.con = c;
    }

    public WakeLockAlarm(Activity a){
        this.act = a;
    }

    public WakeLockAlarm(Context c){
        this.con = c;
    }

    public WakeLockAlarm(){

    }

    /**
     * If con was never set, getSystemService throws a NullPointerException inside the try, and the
     * empty catch turns the whole call into a no-op.
     */
    public void wakeLockDevice(){
        try {
            PowerManager pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);

            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on, rather than
            // only keeping an already-lit screen from turning off.
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "batteryalarm");
            wl.acquire();

            // Release the wake lock after five seconds
            CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }
                @Override
                public void onFinish() {
                    wl.release();

                }
            };
            // wl is final so the anonymous timer can capture it; the one-second ticks do nothing,
            // and only onFinish matters.
            countDownTimer.start();

        }
        catch (Exception e) {

        }
    }
}
