/*
 * Checks what MainActivity shows and does as the battery changes: texts, icons, dialogs, toasts,
 * and the services its taps start and stop. Every test launches through launch, which posts the
 * battery once before and once after the activity starts. Taps end with settle, so the services
 * they start have run before the asserts. Views are searched from the window's decor view and
 * dialogs from ShadowAlertDialog's latest one, so each lookup must follow the tap that opened it.
 */
package com.galdaren.neobatterylite;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static com.galdaren.neobatterylite.Device.background;
import static com.galdaren.neobatterylite.Device.icon;
import static com.galdaren.neobatterylite.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Device device = new Device();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(device.app);
	private MainActivity main;
	/**
	 * The decor view of the launched activity, the root for every lookup on the main screen.
	 */
	private View screen;

	/** Launches the main screen on that battery, then sends the next update with its services running. */
	private void launch(int level, int status, int tenthsCelsius) {
		device.battery(level, status, tenthsCelsius);
		main = device.launch();
		screen = main.getWindow().getDecorView();
		device.battery(level, status, tenthsCelsius);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		device.settle();
	}

	/** Opens the alarm chooser from the main screen. */
	private View chooser() {
		tap(R.id.iv_alarm_active);
		// The dialog's decor view, so its rows and icons can be searched like the screen.
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	private void tapBothRows(View chooser) {
		// Both rows are tapped before a single settle, so the services they start run together
		// afterwards.
		chooser.findViewById(R.id.tv_dialog_ad).performClick();
		chooser.findViewById(R.id.tv_dialog_at).performClick();
		device.settle();
	}

	@Test
	public void showsTheChargingBatteryAndStartsTheBaseController() {
		launch(50, BATTERY_STATUS_CHARGING, 300);

		assertEquals("50 %", text(screen, R.id.tv_lvl));
		assertEquals("Charging", text(screen, R.id.tv_status_edit));
		assertEquals("Charge alarm", text(screen, R.id.tv_active_alarm_edit));
		assertEquals("ani_charging", icon(screen, R.id.ico_battery));
		// The charging animation must actually be running, not just set.
		assertTrue(((AnimationDrawable) ((ImageView) screen.findViewById(R.id.ico_battery)).getDrawable()).isRunning());
		assertEquals("ic_alarm_active", icon(screen, R.id.iv_alarm_active));
		assertEquals("ic_usb_charging", icon(screen, R.id.iv_usb_charging));
		assertEquals("ic_abc_status_on", icon(screen, R.id.iv_btn_abc_status));
		assertEquals("ic_image_clear", icon(screen, R.id.iv_btn_temperature_status));
		assertEquals("ic_alarm_active_off (hidden)", icon(screen, R.id.iv_alarm_sleeping));
		assertTrue(device.isRunning(AlarmBaseController.class));
		assertEquals(Color.parseColor("#3789b6"), background(screen.findViewById(R.id.relativelayout_base)));
	}

	@Test
	public void batteryImageTextsAndIconsFollowTheStatus() {
		// Without the discharge monitor, a discharging battery shows the static level icon
		// (ic_bat_04 at 80 %) and "No alarm".
		launch(80, BATTERY_STATUS_DISCHARGING, 300);
		assertEquals("ic_bat_04", icon(screen, R.id.ico_battery));
		assertEquals("Discharging", text(screen, R.id.tv_status_edit));
		assertEquals("No alarm", text(screen, R.id.tv_active_alarm_edit));
		assertEquals("ic_alarm_active_off", icon(screen, R.id.iv_alarm_active));
		assertEquals("ic_usb_charging_off", icon(screen, R.id.iv_usb_charging));

		// with the discharge monitor running, discharging animates and shows the discharge alarm
		main.startService(new Intent(main, serviceAlarmDischarge.class));
		device.settle();
		device.battery(30, BATTERY_STATUS_DISCHARGING, 300);
		assertEquals("ani_discharging", icon(screen, R.id.ico_battery));
		assertEquals("Discharge alarm", text(screen, R.id.tv_active_alarm_edit));
		assertEquals("ic_alarm_active_dis", icon(screen, R.id.iv_alarm_active));
		assertEquals("ic_usb_charging_dis", icon(screen, R.id.iv_usb_charging));

		// FULL switches to ani_full and the charge-alarm text, even with the discharge monitor
		// running.
		device.battery(100, BATTERY_STATUS_FULL, 300);
		assertEquals("ani_full", icon(screen, R.id.ico_battery));
		assertEquals("Full", text(screen, R.id.tv_status_edit));
		assertEquals("Charge alarm", text(screen, R.id.tv_active_alarm_edit));

		// the temperature icon: blank without its monitor, plain when cool, hot when it sounds
		main.startService(new Intent(main, serviceAlarmTemperature.class));
		device.settle();
		device.battery(50, BATTERY_STATUS_DISCHARGING, 300);
		assertEquals("ic_temperature", icon(screen, R.id.iv_btn_temperature_status));
		// 36.0 ºC is above the 35.0 ºC maximum that the temperature toast reports with default
		// settings.
		device.battery(50, BATTERY_STATUS_DISCHARGING, 360);
		device.battery(50, BATTERY_STATUS_DISCHARGING, 360); // the screen sees the sound one update later
		assertEquals("ic_temperature_hot", icon(screen, R.id.iv_btn_temperature_status));

		// After the base controller stops, the next update shows its icon off.
		main.stopService(new Intent(main, AlarmBaseController.class));
		device.settle();
		device.battery(50, BATTERY_STATUS_DISCHARGING, 300);
		assertEquals("ic_abc_status_off", icon(screen, R.id.iv_btn_abc_status));
	}

	@Test
	public void levelIconsChangeAtTheBandEdges() {
		launch(50, BATTERY_STATUS_DISCHARGING, 300);
		// getAnimation is called directly with the second argument held at 0.
		DrawableIcons icons = new DrawableIcons(main);
		// Bands: 76 and up give ic_bat_04, 55–75 give ic_bat_03, 20–54 give ic_bat_02, 5–19 give
		// ic_bat_01 and 0–4 give ic_bat_00, each checked at both edges.
		int[][] bands = { { 76, R.drawable.ic_bat_04 }, { 75, R.drawable.ic_bat_03 }, { 55, R.drawable.ic_bat_03 },
				{ 54, R.drawable.ic_bat_02 }, { 20, R.drawable.ic_bat_02 }, { 19, R.drawable.ic_bat_01 },
				{ 5, R.drawable.ic_bat_01 }, { 4, R.drawable.ic_bat_00 }, { 0, R.drawable.ic_bat_00 } };
		for (int[] band : bands) {
			assertEquals("level " + band[0], band[1], icons.getAnimation(band[0], 0));
		}
	}

	@Test
	public void tapOnTheBatterySilencesTheSoundingAlarm() {
		// FULL at 100 % sounds the charge alarm under default settings.
		launch(100, BATTERY_STATUS_FULL, 300);
		assertTrue(device.isRunning(serviceAlarmSounding.class));
		tap(R.id.ico_battery);
		assertFalse(device.isRunning(serviceAlarmSounding.class));
		assertTrue(pref.getBoolean("alarm_charge_stoped", false));

		// 10 % while discharging, so the monitor started next sounds at once.
		device.battery(10, BATTERY_STATUS_DISCHARGING, 300);
		main.startService(new Intent(main, serviceAlarmDischarge.class));
		device.settle();
		assertTrue(device.isRunning(serviceAlarmDisSounding.class));
		tap(R.id.ico_battery);
		assertFalse(device.isRunning(serviceAlarmDisSounding.class));
		assertFalse(device.isRunning(serviceAlarmDischarge.class));

		main.startService(new Intent(main, serviceAlarmTemperature.class));
		// 40.0 ºC is above the default 35.0 ºC maximum, so the monitor started just above sounds.
		device.battery(50, BATTERY_STATUS_DISCHARGING, 400);
		assertTrue(device.isRunning(serviceAlarmTemSounding.class));
		tap(R.id.ico_battery);
		assertFalse(device.isRunning(serviceAlarmTemSounding.class));
		assertFalse(device.isRunning(serviceAlarmTemperature.class));

		// With nothing sounding, the tap only shows a toast.
		tap(R.id.ico_battery);
		assertEquals("No active alarms", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressClosesAndStopsEveryService() {
		// FULL with the temperature monitor leaves the base controller, the charge sound and the
		// temperature monitor running.
		launch(100, BATTERY_STATUS_FULL, 300);
		main.startService(new Intent(main, serviceAlarmTemperature.class));
		device.settle();

		// performLongClick returns true only when a listener consumed the long press.
		assertTrue(screen.findViewById(R.id.ico_battery).performLongClick());
		device.settle();
		assertTrue(main.isFinishing());
		// Every service stops, not just the alarm sounds.
		assertEquals(Collections.emptyList(), device.running());
		assertEquals("Battery alarm closed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmChooserStartsAndStopsTheMonitors() {
		launch(50, BATTERY_STATUS_DISCHARGING, 300);
		View dialog = chooser();
		// A fresh chooser shows both monitors off.
		assertEquals("ic_alarm_active_off", icon(dialog, R.id.iv_dialog_ad));
		assertEquals("ic_temperature_off", icon(dialog, R.id.iv_dialog_at));

		tapBothRows(dialog);
		assertTrue(device.isRunning(serviceAlarmDischarge.class));
		assertTrue(device.isRunning(serviceAlarmTemperature.class));
		// The discharge row also stores alarm_discharge_active.
		assertTrue(pref.getBoolean("alarm_discharge_active", false));
		assertEquals("ic_alarm_active_dis", icon(dialog, R.id.iv_dialog_ad));
		assertEquals("ic_temperature", icon(dialog, R.id.iv_dialog_at));
		assertEquals(Color.CYAN, background(dialog.findViewById(R.id.layDialog_btn_discharge)));
		assertEquals(Color.CYAN, background(dialog.findViewById(R.id.layDialog_btn_temp)));

		// opened again, it shows them on; a tap on each row stops it
		dialog = chooser();
		assertEquals("ic_alarm_active_dis", icon(dialog, R.id.iv_dialog_ad));
		assertEquals("ic_temperature", icon(dialog, R.id.iv_dialog_at));
		tapBothRows(dialog);
		assertFalse(device.isRunning(serviceAlarmDischarge.class));
		assertFalse(device.isRunning(serviceAlarmTemperature.class));
		assertFalse(pref.getBoolean("alarm_discharge_active", true));
		assertEquals("ic_alarm_active_off", icon(dialog, R.id.iv_dialog_ad));
		assertEquals(Color.TRANSPARENT, background(dialog.findViewById(R.id.layDialog_btn_temp)));
	}

	@Test
	public void temperatureToastAndInfoDialogInCelsiusAndFahrenheit() {
		launch(50, BATTERY_STATUS_CHARGING, 300);
		tap(R.id.iv_btn_temperature_status);
		// 300 tenths is shown as 30.0 ºC against a 35.0 ºC maximum.
		assertEquals("ACT: 30.0 ºC / MAX: 35.0 ºC", ShadowToast.getTextOfLatestToast());

		pref.edit().putBoolean("temperature_farenheit", true).commit();
		device.battery(50, BATTERY_STATUS_CHARGING, 300);
		tap(R.id.iv_btn_temperature_status);
		// Fahrenheit is C × 9/5 + 32: 30.0 becomes 86.0 and 35.0 becomes 95.0.
		assertEquals("ACT: 86.0 ºF / MAX: 95.0 ºF", ShadowToast.getTextOfLatestToast());
		tap(R.id.iv_btn_info);
		View info = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// The info dialog follows the same unit setting.
		assertEquals("86.0 ºF", text(info, R.id.tv_dialog_info_temp_text));
	}

	@Test
	public void baseControllerToastSaysOnOrOff() {
		launch(50, BATTERY_STATUS_CHARGING, 300);
		tap(R.id.iv_btn_abc_status);
		assertEquals("Battery monitor is on", ShadowToast.getTextOfLatestToast());
		main.stopService(new Intent(main, AlarmBaseController.class));
		device.settle();
		tap(R.id.iv_btn_abc_status);
		assertEquals("Battery monitor is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoDialogShowsTheBatteryAndOpensTheNews() {
		// 305 tenths is shown as 30.5 ºC; voltage and technology pass through as given.
		device.battery(Device.battery(50, BATTERY_STATUS_CHARGING, 305, 4123, "Li-poly"));
		main = device.launch();
		main.findViewById(R.id.iv_btn_info).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		View view = info.getWindow().getDecorView();
		assertEquals("30.5 ºC", text(view, R.id.tv_dialog_info_temp_text));
		assertEquals("4123 mV", text(view, R.id.tv_dialog_info_volt_text));
		assertEquals("Li-poly", text(view, R.id.tv_dialog_info_tech_text));

		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.news_app),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sleepingIconShowsTheSleepTimes() {
		// A 00:00–23:59 window covers every minute, so this test needs no now and sleeps at
		// whatever the real clock reads.
		pref.edit().putBoolean("alarm_sleep_mode", true).putBoolean("alarm_warning_level", true)
				.putInt("sleep_time_start_hour", 0).putInt("sleep_time_start_min", 0)
				.putInt("sleep_time_stop_hour", 23).putInt("sleep_time_stop_min", 59).commit();
		launch(100, BATTERY_STATUS_CHARGING, 300);
		assertEquals("ic_alarm_active_off", icon(screen, R.id.iv_alarm_sleeping));
		tap(R.id.iv_alarm_sleeping);
		// The toast shows the hour unpadded and the minutes as two digits: 7 and 5 show as 7:05.
		assertEquals("Sleep mode on: 0:00 - 23:59", ShadowToast.getTextOfLatestToast());

		pref.edit().putInt("sleep_time_stop_hour", 7).putInt("sleep_time_stop_min", 5).commit();
		tap(R.id.iv_alarm_sleeping);
		assertEquals("Sleep mode on: 0:00 - 7:05", ShadowToast.getTextOfLatestToast());

		// the base controller writes sleeping_time after the screen has read it: one update later
		pref.edit().putBoolean("alarm_sleep_mode", false).commit();
		device.battery(100, BATTERY_STATUS_CHARGING, 300);
		device.battery(100, BATTERY_STATUS_CHARGING, 300);
		assertEquals("ic_alarm_active_off (hidden)", icon(screen, R.id.iv_alarm_sleeping));
	}

	@Test
	public void backAsksBeforeExiting() {
		launch(50, BATTERY_STATUS_CHARGING, 300);
		// The first back press only opens a confirmation dialog.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the finish that the confirmation posts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void adAreaHoldsTheBannerClosesAndRetriesTheInterstitialFor30Seconds() {
		launch(50, BATTERY_STATUS_CHARGING, 300);
		// The banner AdView is the first child of layoutAdmob.
		assertTrue(((ViewGroup) screen.findViewById(R.id.layoutAdmob)).getChildAt(0) instanceof AdView);
		tap(R.id.textClose);
		assertEquals(View.GONE, screen.findViewById(R.id.layoutVisible).getVisibility());

		// 4.6 s after the close, three interstitial attempts are logged; 26 s later (30.6 s in
		// all) there are at least 19. Another 30 s add none, so retrying ends about 30 s after the
		// close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
		assertEquals(3, ShadowLog.getLogsForTag("Interstitial").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
		int tries = ShadowLog.getLogsForTag("Interstitial").size();
		assertTrue(tries >= 19);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(tries, ShadowLog.getLogsForTag("Interstitial").size());
	}
}
