/*
 * Watches battery broadcasts while running and starts the discharge alarm service when a
 * discharging battery reaches a user threshold. onStartCommand registers a receiver for
 * ACTION_BATTERY_CHANGED. A charging or full status stops this service, and its onDestroy
 * unregisters the receiver and stops serviceAlarmDisSounding. On discharging or not charging, the
 * level is checked first, then the sleep window, then three scans of running services. So an alarm
 * starts only outside the sleep window and while no alarm of the three kinds is playing.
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

public class serviceAlarmDischarge extends Service {

	private String alarmStatus;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent arg0) {
		
		
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		
		Log.i("serviceAlarmDischarge", "ACTIVE");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
			// at once. Any exception is swallowed and the service keeps running without a
			// receiver.
			registerReceiver(this.myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}catch(Exception e){
			
		}
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again and registers the receiver anew.
		return Service.START_STICKY;
		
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
		
		try{
			// The receiver goes first so no broadcast can start a new alarm while the sound is
			// being stopped below. Each step has its own try, so one failure does not skip the
			// other.
			unregisterReceiver(myBatteryReceiver);
		}catch(Exception e){
			
		}
		try{
			stopService(new Intent(getBaseContext(), serviceAlarmDisSounding.class));

		}catch(Exception e){
		}
		
	}

	@Override
	public void onLowMemory() {

	}
	

	private int lvl;
	private int status;
	private int volt;
	private float temp;
	private int intStatus;
	
	private final BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

				// A missing level extra reads as 0, which is at or below any non-negative
				// threshold.
				lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				

				// States of the Batery

				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					// Stopping this service from inside its own receiver ends in onDestroy, so
					// plugging in also silences a discharge alarm that is sounding.
					intStatus = 1;
					Log.v("STATUS","Cargando");
					stopService(new Intent(
        					getBaseContext(),
        					serviceAlarmDischarge.class));
				} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
					stopService(new Intent(
        					getBaseContext(),
        					serviceAlarmDischarge.class));
					intStatus =2;
					Log.v("STATUS","Completo");
				} else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING
						|| status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
					
					intStatus = -1;
					// The && chain short-circuits, so timeToSleep (with its preference write) and
					// the service scans run only once the level is low enough. Example: with the
					// default threshold 20, level 18 outside the sleep window with no alarm
					// playing starts the sound, while level 25 starts nothing.
					if(lvl <= getDischargeLvl() && timeToSleep()==false &&
							isServiceAlarmDisSounding()==false && isServiceAlarmSounding()==false
							&& isServiceAlarmTemperatureSounding()==false )
					startService(new Intent(
	    					getBaseContext(),
	    					serviceAlarmDisSounding.class));
					Log.v("STATUS","Descargando");
				
				}

				

			}
		}

	};
	
	/**
	 * Returns true only when sleep mode is on and the current time, as encoded by appHelper, lies
	 * in the inclusive range start..stop built from the stored hours and minutes. Every call
	 * commits the result under "sleeping_time", and that value is false whenever sleep mode is
	 * off.
	 */
	public boolean timeToSleep(){
		appHelper helper = new appHelper();

		int actual;
		int start;
		int stop;
		
		int aHour;
		int aMinute;
		
		int startHour;
		int startMin;
		
		int stopHour;
		int stopMin;
		
		boolean time_sleeping=false;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		
		
		boolean sleepAlarmActive = pref.getBoolean("alarm_sleep_mode", false);
		
		
		if(sleepAlarmActive == true){
		Calendar cal = Calendar.getInstance();
		
		aHour = cal.get(Calendar.HOUR_OF_DAY);
		aMinute = cal.get(Calendar.MINUTE);
		actual = helper.convertCorrectString(aHour,aMinute);
		
		startHour = pref.getInt("sleep_time_start_hour", 0);
		startMin = pref.getInt("sleep_time_start_min", 0);		
		start = helper.convertCorrectStartString(startHour,startMin,actual);
		

		stopHour = pref.getInt("sleep_time_stop_hour", 0);
		stopMin = pref.getInt("sleep_time_stop_min", 0);
		stop = helper.convertCorrectStopString(stopHour,stopMin,actual,start);
		
		
		Log.i("TIME-A", "Actual: "+actual);
		Log.i("TIME-A", "Start: "+start);
		Log.i("TIME-A", "Stop: "+stop);
				
		if(actual>=start && actual<=stop){
			time_sleeping=true;
			editor.putBoolean("sleeping_time", true);
			editor.commit();
			Log.d("SLEEPING", "ON");
			
		}else{
			editor.putBoolean("sleeping_time", false);
			editor.commit();
		}
		}else{
			editor.putBoolean("sleeping_time", false);
			editor.commit();
		}
		
		return time_sleeping;
	}
	
	private boolean isServiceAlarmSounding() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no limit on the list, and the match is on the full class name of
		// each service component.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmSounding.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isServiceAlarmDisSounding() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmDisSounding.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isServiceAlarmTemperatureSounding() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmTemSounding.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	public int getDischargeLvl(){
		
		 // The threshold is stored as a string, so a value that is not a whole number makes
		 // parseInt throw NumberFormatException. "20" is used when the key is absent.
		 int minDischLvl = Integer.parseInt(pref.getString("alarm_discharge_warning_lvl","20"));
		
		 return minDischLvl;
	}

}
