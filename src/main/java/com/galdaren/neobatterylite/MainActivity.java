/*
 * Shows the device's battery level, charge status, temperature and running alarm services, and
 * lets the user stop a sounding alarm by tapping the battery icon. A receiver registered in
 * onResume and removed in onPause handles each ACTION_BATTERY_CHANGED broadcast: it stores level,
 * temperature, voltage and technology in fields, maps the platform status to intStatus, then
 * refreshes the icon, texts and status images. intStatus links the steps: DrawableIcons turns it
 * into an image, animarState into an animation restart, and getActualActiveAlarm into the label.
 * Service state is never cached; each check scans the running services by class name.
 */
package com.galdaren.neobatterylite;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaren.admobhelperneoadn.AdMobHelperGaldarenRel;

public class MainActivity extends AdMobHelperGaldarenRel {

	// Controlador del alarm manager
	private AlarmBaseController abc;

	// variables dyalogos
	private DialogActiveAlarm daa;

	// variables temp and volt
	private float temp;

	/**
	 * Raw EXTRA_VOLTAGE value, kept unconverted for the info dialog and getActualVolt.
	 */
	private int volt;

	private String tech;

	// variables base layout
	private RelativeLayout base;

	// imageviews
	private ImageView iv_bat;
	private ImageView iv_usb;
	private ImageView iv_info;
	private ImageView iv_sleeping;
	private ImageView iv_abc_status;
	private ImageView iv_temp_status;
	private ImageView iv_al_active;
	private ImageView iv_button_settings;

	// animation
	private int frameStatus;

	// TextViews
	private TextView tv_alarm_active;
	private TextView tv_status;
	private TextView tv_lvl;

	// SP
	private SharedPreferences pref;
	/**
	 * Created once in onCreate and reused by the battery click handler.
	 */
	private SharedPreferences.Editor editor;

	// battery status
	private String alarmStatus;
	/**
	 * Set by the battery receiver: 1 charging, 2 full, -1 discharging or not charging while
	 * serviceAlarmDischarge runs, otherwise 0 in that case. For any other platform status it keeps
	 * its previous value, which starts at 0.
	 */
	private int intStatus;
	private int lvl;
	/**
	 * Raw EXTRA_STATUS, or BATTERY_STATUS_UNKNOWN when the extra is absent; the unknown value
	 * matches none of the receiver's branches.
	 */
	private int status;
	private int resourceImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// relative layout
		base = (RelativeLayout) findViewById(R.id.relativelayout_base);

		// AlarmBaseController
		abc = new AlarmBaseController();

		// dialogos
		daa = new DialogActiveAlarm(getBaseContext());

		// sp
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// editor
		editor = pref.edit();
		
		// 99 matches no intStatus value (-1, 0, 1, 2), so the first non-zero status seen by
		// animarState counts as a change and starts the animation.
		frameStatus = 99;

		// Textviews
		tv_lvl = (TextView) findViewById(R.id.tv_lvl);
		tv_status = (TextView) findViewById(R.id.tv_status_edit);
		tv_alarm_active = (TextView) findViewById(R.id.tv_active_alarm_edit);

		// imageview
		iv_bat = (ImageView) findViewById(R.id.ico_battery);
		iv_usb = (ImageView) findViewById(R.id.iv_usb_charging);
		iv_abc_status = (ImageView) findViewById(R.id.iv_btn_abc_status);
		iv_al_active = (ImageView) findViewById(R.id.iv_alarm_active);
		iv_sleeping = (ImageView) findViewById(R.id.iv_alarm_sleeping);
		iv_temp_status = (ImageView) findViewById(R.id.iv_btn_temperature_status);

		// Stops at most one service per tap, checked in the order charge, discharge, temperature;
		// the toast appears only when none of the three sounding checks finds its service running.
		iv_bat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isServiceAlarmSounding()) {
					stopService(new Intent(getBaseContext(),
							serviceAlarmSounding.class));
					// Records that the user silenced the charge alarm; commit writes
					// synchronously, so the flag is stored before the click returns.
					editor.putBoolean("alarm_charge_stoped", true);
					editor.commit();
				} else {
					if (isServiceAlarmDisSounding()) {
						stopService(new Intent(getBaseContext(),
								serviceAlarmDischarge.class));
					} else {
						if (isServiceAlarmTemperatureSounding()) {
							stopService(new Intent(getBaseContext(),
									serviceAlarmTemperature.class));
						}
						else{
							Toast.makeText(MainActivity.this,
									"No active alarms", Toast.LENGTH_SHORT).show();
						}
					}
				}

			}
		});

		// Returning true consumes the long press, so no click fires after it.
		iv_bat.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				finish();
				onDestroy();

				return true;
			}
		});

		// Enlarges the level text to 60 sp in black and tints the icon while pressed, restoring 40
		// sp white text on release or cancel.
		iv_bat.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					tv_lvl.setTextSize(60);
					tv_lvl.setTextColor(Color.BLACK);
					iv_bat.setBackgroundColor(Color.parseColor("#80ffffff"));
					break;
				case MotionEvent.ACTION_CANCEL:
					tv_lvl.setTextSize(40);
					tv_lvl.setTextColor(Color.WHITE);
					iv_bat.setBackgroundColor(Color.TRANSPARENT);
					break;
				case MotionEvent.ACTION_UP:
					tv_lvl.setTextSize(40);
					tv_lvl.setTextColor(Color.WHITE);
					iv_bat.setBackgroundColor(Color.TRANSPARENT);
					break;

				}

				// Returning false leaves the event unconsumed, so the click and long-click
				// listeners still receive it.
				return false;
			}
		});

		iv_al_active.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				daa.dialogSelectAlarm(MainActivity.this).create().show();
			}
		});

		iv_temp_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Both values are already in the unit tempFar selects, so only the suffix differs
				// between the branches.
				if(tempFar()){
					Toast.makeText(MainActivity.this, "ACT: "+getTemp()+" ºF / MAX: "+getMaxTemp()+" ºF", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(MainActivity.this, "ACT: "+getTemp()+" ºC / MAX: "+getMaxTemp()+" ºC", Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		iv_abc_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Reflects whether AlarmBaseController is running at the moment of the tap.
				if (isServiceABCActive()) {
					Toast.makeText(
							MainActivity.this,
							getResources().getString(
									R.string.main_battery_toast_info_btstatus_on),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							MainActivity.this,
							getResources().getString(
									R.string.main_battery_toast_info_btstatus_off),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		iv_button_settings = (ImageView) findViewById(R.id.iv_settings);
		iv_button_settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MainActivity.this, PreferenceScreen.class);
				startActivity(i);
			}
		});

		iv_info = (ImageView) findViewById(R.id.iv_btn_info);
		iv_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Passes the latest values stored by the receiver; before the first broadcast they
				// are 0, 0 and null.
				daa.dialogInfoAlarm(
						MainActivity.this, temp, volt, tech, tempFar()).show();

			}
		});
		
		// Stays hidden until getImageSleeping finds sleep mode on together with an alarm state.
		iv_sleeping.setVisibility(View.GONE);
		iv_sleeping.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each bound defaults to 0 when unset. For example, 23, 5, 7, 0 formats as " 23:05
				// - 7:00" after the toast text.
				int sth = pref.getInt("sleep_time_start_hour", 0);
				int stm = pref.getInt("sleep_time_start_min", 0);
				int ffh = pref.getInt("sleep_time_stop_hour", 0);
				int ffm = pref.getInt("sleep_time_stop_min", 0);
				Toast.makeText(MainActivity.this, 
						getResources().getString(R.string.toast_sleep_mode_on)+
						String.format(" %d:%02d - %d:%02d", sth, stm, ffh, ffm)
						, Toast.LENGTH_LONG).show();
			}
		});
		
		adMobGaldaren("ca-app-pub-0000000000000000/0000000000");
		loadBannerInterstitial("ca-app-pub-0000000000000000/1111111111");
	}

	public void setAlarmLvl(String alarmLvl) {
		tv_lvl.setText(alarmLvl + " %");
	}

	public void setAlarmStatus(String status) {
		tv_status.setText(status);
	}

	public void setAlarmActive(String alarmActive) {
		tv_alarm_active.setText(alarmActive);

		// Compares with the localized labels getActualActiveAlarm returns; a text that matches
		// none of the three leaves both icons unchanged.
		if (alarmActive.equalsIgnoreCase(getResources().getString(
				R.string.alarm_active_disabled))) {
			iv_al_active.setImageResource(R.drawable.ic_alarm_active_off);
			iv_usb.setImageResource(R.drawable.ic_usb_charging_off);
		} else if (alarmActive.equalsIgnoreCase(getResources().getString(
				R.string.alarm_active_charge))) {
			iv_al_active.setImageResource(R.drawable.ic_alarm_active);
			iv_usb.setImageResource(R.drawable.ic_usb_charging);
		} else if (alarmActive.equalsIgnoreCase(getResources().getString(
				R.string.alarm_active_discharge))) {
			iv_al_active.setImageResource(R.drawable.ic_alarm_active_dis);
			iv_usb.setImageResource(R.drawable.ic_usb_charging_dis);
		}
	}

	/**
	 * The icon choice reads the current intStatus through getStatus, so the receiver must set
	 * intStatus before calling this. animarState then handles the animated states.
	 */
	public void setImageBattery(int alarmLvl) {
		DrawableIcons ic = new DrawableIcons(MainActivity.this);
		iv_bat.setImageResource(ic.getAnimation(alarmLvl, getStatus()));
		animarState();
	}
	
	public void getImageSleeping(){
		// Sleep mode alone is not enough: the icon also needs intStatus 1, -1 or 2 or a running
		// temperature service, so an idle discharge with no temperature alarm hides it.
		boolean sleeping = pref.getBoolean("sleeping_time", false);
		if(sleeping){
			if(intStatus==1|| intStatus==-1|| intStatus==2|| isServiceAlarmTemperatureActive()){
				iv_sleeping.setVisibility(View.VISIBLE);
			}else{
				iv_sleeping.setVisibility(View.GONE);
			}
		}else{
			iv_sleeping.setVisibility(View.GONE);
		}
	}

	public void animarState() {
		Log.v("animation", "status "+getStatus());
		// DrawableIcons gives a static icon for status 0, so only non-zero states reach the
		// AnimationDrawable cast below.
		if (getStatus() != 0) {
			// The animation restarts when the status changes, or when setImageResource has just
			// loaded a new, stopped copy of the same animation.
			if (getStatus() != frameStatus || !((AnimationDrawable) iv_bat.getDrawable()).isRunning()) {
				// Remembering the status lets later broadcasts with the same status and a running
				// animation skip the restart.
				frameStatus= getStatus();

				AnimationDrawable frame = (AnimationDrawable) iv_bat.getDrawable();
				
				Log.v("animation_frame", "animando");
				
				if (frame.isRunning()) {
					// Calling stop before start makes the animation begin again from its first
					// frame instead of continuing.
					frame.stop();
					frame.start();
				}
				else{
					frame.stop();
					frame.start();
				}
			}
		}
	}
	
	public void setImageAlarmDischarge(){
		
	}

	public float getMaxTemp() {
		// The limit is stored as a string; a non-integer value makes parseInt throw
		// NumberFormatException. With the default, 35 ºC becomes 35 * 1.8 + 32 = 95 ºF.
		float maxTemp = Integer.parseInt(pref.getString(
				"alarm_temperature_warning_lvl", "35"));
		// The limit is in ºC, as serviceAlarmTemperature compares it; shown in ºF like temp.
		if (tempFar()) {
			maxTemp = maxTemp * 1.8f + 32;
		}
		return maxTemp;
	}

	public float getTemp() {
		return temp;
	}

	/**
	 * Shows only whether AlarmBaseController appears among running services when this is called.
	 */
	private void serviceStatus() {
		if (isServiceABCActive()) {
			iv_abc_status.setImageResource(R.drawable.ic_abc_status_on);
		} else {
			iv_abc_status.setImageResource(R.drawable.ic_abc_status_off);
		}

	}

	/**
	 * No icon when the temperature service is not running, the hot icon while its sounding service
	 * runs, and the plain icon otherwise.
	 */
	private void serviceTempStatus() {
		if (isServiceAlarmTemperatureActive()) {
			if (isServiceAlarmTemperatureSounding()) {
				iv_temp_status.setImageResource(R.drawable.ic_temperature_hot);
			} else {
				iv_temp_status.setImageResource(R.drawable.ic_temperature);
			}
		} else {
			iv_temp_status.setImageResource(R.drawable.ic_image_clear);
		}
	}

	/**
	 * Matches by fully qualified class name. getRunningServices(Integer.MAX_VALUE) requests every
	 * entry, and every call rescans the list.
	 */
	private boolean isServiceABCActive() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (AlarmBaseController.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isServiceAlarmSounding() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmSounding.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isServiceAlarmDisSounding() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmDisSounding.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isServiceAlarmDischargeActive() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmDischarge.class
					.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isServiceAlarmTemperatureActive() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmTemperature.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isServiceAlarmTemperatureSounding() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmTemSounding.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the last level from the receiver as text, "0" before any broadcast.
	 */
	public String getActualLvl() {
		String level = String.valueOf(lvl);
		return level;
	}

	public String getActualTemp() {
		// Already converted to the unit tempFar selected when the broadcast arrived.
		String temperature = String.valueOf(temp);
		return temperature;
	}

	public String getActualVolt() {
		String voltaje = String.valueOf(volt);
		return voltaje;
	}

	public String getActualStatus() {
		return alarmStatus;
	}

	public String getActualActiveAlarm() {
		// Starts from the disabled label, so any intStatus outside -1, 0, 1 and 2 falls back to
		// it.
		String actualAlarm = getResources().getString(
				R.string.alarm_active_disabled);
		Log.i("actualActiveAlarm", "" + intStatus);
		if (intStatus == 1) {
			actualAlarm = getResources().getString(R.string.alarm_active_charge);
		} else {
			if (intStatus == 0) {
				actualAlarm = getResources().getString(
						R.string.alarm_active_disabled);
			} else {
				if (intStatus == -1) {
					actualAlarm = getResources().getString(
							R.string.alarm_active_discharge);
				}
				else{
					// Full (2) shares the charge label with charging (1).
					if (intStatus == 2) {
						actualAlarm = getResources().getString(R.string.alarm_active_charge);
					}
				}
			}
		}
		return actualAlarm;
	}

	public int getStatus() {
		return intStatus;
	}

	public boolean tempFar() {
		// Read on every call, so a settings change applies to the next broadcast and toast.
		boolean fare = pref.getBoolean("temperature_farenheit", false);
		return fare;
	}

	public boolean isAlarmStatusDischargeActive() {
		boolean statusActive = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean("alarm_discharge_active", false);
		return statusActive;
	}

	public void setAlarmStatusDischarge(boolean status) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		// Same key that isAlarmStatusDischargeActive reads; commit writes it synchronously.
		editor.putBoolean("alarm_discharge_active", status);
		editor.commit();

	}

	public void setBackGroundColor() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The value must be a color string Color.parseColor accepts, such as the default #3789b6,
		// or it throws IllegalArgumentException. Because onResume calls this, changes show on
		// return from settings.
		String color = pref.getString("app_color", "#3789b6");
		base.setBackgroundColor(Color.parseColor(color));
	}

	private final BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only field updates depend on the action check; the status mapping below runs on
			// whatever status was last stored.
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				// EXTRA_TEMPERATURE is in tenths of a degree Celsius: 312 becomes 31.2 ºC, or 31.2
				// * 1.8 + 32 = 88.16 ºF with Fahrenheit on.
				temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;

				if (tempFar()) {
					temp = temp * 1.8f + 32;
				}

				volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

				// lvl
				setAlarmLvl(String.valueOf(lvl));

				tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			}

			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				// intStatus must be set before setImageBattery, because DrawableIcons and
				// animarState read it through getStatus.
				intStatus = 1;
				alarmStatus = getResources().getString(R.string.alarm_status_charging);
				setImageBattery(lvl);
			} else {
				if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING|| status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
					
					// The discharge animation appears only while the discharge alarm service runs;
					// otherwise status 0 gives a static level icon.
					if(isServiceAlarmDischargeActive()){
						intStatus = -1;
						setImageBattery(lvl);
					}
					else{
						intStatus = 0;
						setImageBattery(lvl);
					}
					
					alarmStatus = getResources().getString(R.string.alarm_status_discharging);
					
				} else {
					// Any other status leaves intStatus, alarmStatus and the icon as they were.
					if (status == BatteryManager.BATTERY_STATUS_FULL) {
						intStatus = 2;
						alarmStatus = getResources().getString(R.string.alarm_status_full);
						setImageBattery(lvl);
					}
				}
			}

			// set status
			getImageSleeping();
			// These refreshes run after intStatus is set, since each reads it or the service list;
			// before any known status arrives, alarmStatus is still null.
			setAlarmStatus(alarmStatus);

			// set actual alarm
			setAlarmActive(getActualActiveAlarm());

			// check service status
			serviceStatus();

			// check temperature status
			serviceTempStatus();

		}
	};

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
	 * state at once and the screen fills in without waiting for a change. Any registration error
	 * is ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			registerReceiver(myBatteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		} catch (Exception e) {
		}

		// Starts the base controller whenever it is not found running, including after onDestroy
		// stopped it.
		if (!isServiceABCActive()) {
			startService(new Intent(getBaseContext(),
					AlarmBaseController.class));
		}

		setBackGroundColor();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Paired with onResume, so battery updates arrive only while the activity is in the
			// foreground; any error from unregistering is ignored.
			unregisterReceiver(myBatteryReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens this dialog instead of finishing the activity directly.
		daa.dialogOnBackPressed(this);
	}

	@Override
	public void onDestroy() {
		// Stops each alarm-related service found running, including AlarmBaseController, so
		// background monitoring ends until onResume starts the controller again.
		super.onDestroy();

		if (isServiceAlarmSounding()) {
			stopService(new Intent(getBaseContext(), serviceAlarmSounding.class));
		}

		if (isServiceAlarmDischargeActive()) {
			stopService(new Intent(getBaseContext(), serviceAlarmDischarge.class));
		}

		if (isServiceABCActive()) {
			stopService(new Intent(getBaseContext(), AlarmBaseController.class));
		}

		if (isServiceAlarmTemperatureActive()) {
			stopService(new Intent(getBaseContext(), serviceAlarmTemperature.class));
		}

		if (isServiceAlarmTemperatureSounding()) {
			stopService(new Intent(getBaseContext(), serviceAlarmTemSounding.class));
		}

		Toast.makeText(this, getResources().getString(R.string.action_close),
				Toast.LENGTH_SHORT).show();

	}
}
