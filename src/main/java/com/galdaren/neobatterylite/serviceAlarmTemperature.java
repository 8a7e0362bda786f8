/*
 * Watches battery temperature and starts or stops a separate sounding service as the reading
 * crosses a threshold set by the user. Once started, the service registers a receiver for
 * battery-change broadcasts. Each broadcast is converted to degrees and compared with the
 * preference limit. When the temperature is at or above the limit, the other two alarm services
 * are idle and the current time is outside the sleep window, serviceAlarmTemSounding is started.
 * Otherwise that service is stopped if it is running. timeToSleep also records its verdict in the
 * "sleeping_time" preference. Destroying the watcher stops the sounding service as well.
 */
package com.galdaren.neobatterylite;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class serviceAlarmTemperature extends Service {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private float temp;
    private int intStatus;
    private int status;
    private String alarmStatus;
    private int lvl;
    private int volt;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before onStartCommand, so pref is ready before the receiver can call
        // getMaxTemperature.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();

        Log.i("serviceAlarmTemperature", "ACTIVE");

    }

    private final BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // EXTRA_TEMPERATURE is in tenths of a degree, so 352 becomes 35.2. A missing extra
                // yields 0.0, which stays below the default limit of 35.
                temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;

                Log.v("serviceTemp","Temp: "+temp +", MaxTemp: "+(float)getMaxTemperature());

                // The comparison is inclusive, so 35.0 against a limit of 35 qualifies. While
                // either of the other two alarm services is running, control falls to the else
                // branch, and the temperature alarm gives way to them.
                if((temp >= getMaxTemperature()) && !isServiceAlarmDisSounding() && !isServiceAlarmSounding()) {
                    // Checking whether it is already running keeps repeated broadcasts from
                    // restarting it. Inside the sleep window, a sounding alarm is neither started
                    // nor stopped here.
                    if (!isServiceAlarmTemperatureSounding() && !timeToSleep()) {
                        startService(new Intent(getBaseContext(), serviceAlarmTemSounding.class));
                    }
                }
                else {
                    if (isServiceAlarmTemperatureSounding()) {
                        stopService(new Intent(getBaseContext(), serviceAlarmTemSounding.class));
                    }
                }

            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The receiver is registered only here, so it exists only after the service has been
            // started, not merely created.
            this.registerReceiver(myBatteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        catch(Exception e) {
        }

        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, which registers the receiver again.
        return START_STICKY;

    }

    @Override
    public void onStart(Intent intent, int startId) {



    }

    public IBinder onUnBind(Intent arg0) {

        return null;

    }

    public void onStop() {

    }

    public void onPause() {

    }

    @Override
    public void onDestroy() {

        try {
            // unregisterReceiver throws IllegalArgumentException if registration never happened;
            // the catch absorbs that.
            this.unregisterReceiver(myBatteryReceiver);
        }
        catch(Exception e) {
        }

        try {
            stopService(new Intent(getBaseContext(), serviceAlarmTemSounding.class));
        }
        catch(Exception e) {
        }

    }

    @Override
    public void onLowMemory() {

    }

    public int getMaxTemperature(){

        // The limit is stored as a string. A value that does not parse throws
        // NumberFormatException out of this method into onReceive.
        int maxTemp = Integer.parseInt(pref.getString("alarm_temperature_warning_lvl", "35"));

        return maxTemp;
    }

    /**
     * Returns true only when sleep mode is on and the current time, as encoded by appHelper, lies
     * between the converted start and stop values, inclusive at both ends. Each path writes the
     * result to "sleeping_time" with a synchronous commit.
     */
    public boolean timeToSleep(){

        appHelper ah = new appHelper();

        // These locals shadow the pref and editor fields.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        boolean time_sleeping = false;

        boolean sleepAlarmActive = pref.getBoolean("alarm_sleep_mode", false);

        if (sleepAlarmActive) {

            Calendar cal = Calendar.getInstance();

            int aHour = cal.get(Calendar.HOUR_OF_DAY);
            int aMinute = cal.get(Calendar.MINUTE);

            int actual = ah.convertCorrectString(aHour, aMinute);

            int startHour = pref.getInt("sleep_time_start_hour", 0);
            int startMin = pref.getInt("sleep_time_start_min", 0);
            // start and stop are derived with actual passed in, and stop also with start, so the
            // window is computed relative to the current time rather than taken raw.
            int start = ah.convertCorrectStartString(startHour, startMin, actual);


            int stopHour = pref.getInt("sleep_time_stop_hour", 0);
            int stopMin = pref.getInt("sleep_time_stop_min", 0);
            int stop = ah.convertCorrectStopString(stopHour, stopMin, actual, start);


            Log.i("TIME-A","Actual: "+actual);
            Log.i("TIME-A","Start: "+start);
            Log.i("TIME-A","Stop: "+stop);

            if(actual >= start) {
                if (actual <= stop) {
                    time_sleeping = true;
                    editor.putBoolean("sleeping_time", true);
                    editor.commit();

                    Log.d("SLEEPING","ON");
                } else {
                    editor.putBoolean("sleeping_time", false);
                    editor.commit();
                }
            } else {
                editor.putBoolean("sleeping_time", false);
                editor.commit();
            }
        } else {
            // Change the sleeping_time value
            editor.putBoolean("sleeping_time", false);
            editor.commit();
        }
        return time_sleeping;
    }

    /**
     * This check and the two below it all work the same way: they scan running services and match
     * the fully qualified class name of one alarm service.
     */
    private boolean isServiceAlarmSounding(){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceAlarmSounding.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isServiceAlarmDisSounding(){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceAlarmDisSounding.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isServiceAlarmTemperatureSounding(){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceAlarmTemSounding.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
