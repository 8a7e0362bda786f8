/*
 * Drives the app's alarm services through the shared Device under Robolectric and checks when each
 * sound starts and stops. Each test writes settings to the default SharedPreferences and posts
 * battery updates (level, status, tenths of ºC). After each step, Device.settle runs the looper
 * and the started or stopped services before the test asserts which ones run. Sleep-window tests
 * shift the JVM default time zone with now so the wall clock reads a chosen minute, and
 * restoreZone puts the original zone back after every test. The helpers start, stop, idle and
 * choose all end by settling, so asserts always see a quiet device.
 */
package com.galdaren.neobatterylite;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	/**
	 * One day in milliseconds, 86,400,000, the modulus now uses for the time of day.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Captured when the test object is built, before any test moves it, so restoreZone can put it
	 * back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Device device = new Device();
	/**
	 * The same preferences the app reads; every edit below uses commit, so a value is written
	 * before the next step reads it.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(device.app);
	private MainActivity main;

	@After
	public void restoreZone() {
		// TimeZone.setDefault is JVM-wide, so without this the shifted zone would leak into tests
		// that run later.
		TimeZone.setDefault(zone);
	}

	/** Makes the wall clock read hour:minute (and 30 s) through the default time zone. */
	private static void now(int hour, int minute) {
		// The offset is how far the zone must sit from UTC so that the UTC time of day plus the
		// offset lands on hour:minute:30; adding DAY before the modulo keeps it non-negative. For
		// 12:00 at 10:00 UTC: (43,230,000 − 36,000,000 + 86,400,000) % 86,400,000 = 7,230,000 ms,
		// two hours and 30 s ahead. The extra 30 s keeps the clock mid-minute, so the minute holds
		// while the test runs.
		long offset = ((hour * 60 + minute) * 60000L + 30000 - System.currentTimeMillis() % DAY + DAY) % DAY;
		// Offsets above half a day are made negative so the zone stays within ±12 h: for 23:00 at
		// 01:00 UTC, 79,230,000 becomes −7,170,000.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "test"));
	}

	private void sleep(boolean on, int startHour, int startMin, int stopHour, int stopMin) {
		// Writes the sleep-mode flag and the window as separate hour and minute ints.
		pref.edit().putBoolean("alarm_sleep_mode", on)
				.putInt("sleep_time_start_hour", startHour).putInt("sleep_time_start_min", startMin)
				.putInt("sleep_time_stop_hour", stopHour).putInt("sleep_time_stop_min", stopMin).commit();
	}

	private void launch(int level, int status, int tenthsCelsius) {
		// Posted before launch, so the sticky state already exists when the activity and the
		// services it starts first read it.
		device.battery(level, status, tenthsCelsius);
		main = device.launch();
	}

	private void start(Class<?> service) {
		// Starts a service as the app would; the settle then runs its onCreate and onStartCommand.
		main.startService(new Intent(main, service));
		device.settle();
	}

	/** Taps a row of the main screen's alarm chooser, as the user starts or stops a monitor. */
	private void choose(int row) {
		main.findViewById(R.id.iv_alarm_active).performClick();
		// The row is looked up in the latest dialog shown, so it must be the chooser opened by the
		// tap just above.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(row).performClick();
		device.settle();
	}

	private void idle(long millis) {
		// Advances the main looper's clock, running every delayed task due within millis, such as
		// the auto-stop timers below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		device.settle();
	}

	private void stop(Class<?> service) {
		main.stopService(new Intent(main, service));
		device.settle();
	}

	@Test
	public void chargeAlarmSoundsAtItsLevelAndStopsOnUnplug() {
		// The charge level is stored as a string, "80".
		pref.edit().putBoolean("alarm_warning_level", true).putString("alarm_charge_warning_lvl", "80").commit();
		// At 79 % and charging, the base controller runs but nothing sounds; the update at 80 then
		// reaches the level.
		launch(79, BATTERY_STATUS_CHARGING, 300);
		assertTrue(device.isRunning(AlarmBaseController.class));
		assertFalse(device.isRunning(serviceAlarmSounding.class));

		device.battery(80, BATTERY_STATUS_CHARGING, 300);
		assertTrue(device.isRunning(serviceAlarmSounding.class));

		// The silenced flag is set by hand so the unplug must clear it; reading it back with a
		// default of true means only an explicit false passes.
		pref.edit().putBoolean("alarm_charge_stoped", true).commit();
		device.battery(80, BATTERY_STATUS_DISCHARGING, 300);
		assertFalse(device.isRunning(serviceAlarmSounding.class));
		assertFalse(pref.getBoolean("alarm_charge_stoped", true));
	}

	@Test
	public void chargeAndFullAlarmsKeepTheirRules() {
		// With alarm_warning_level unset, charging at 100 % stays quiet, while a FULL status
		// starts the sound regardless.
		launch(100, BATTERY_STATUS_CHARGING, 300);
		assertFalse("level alarm off", device.isRunning(serviceAlarmSounding.class));
		device.battery(100, BATTERY_STATUS_FULL, 300);
		assertTrue("full sounds anyway", device.isRunning(serviceAlarmSounding.class));

		// silenced from the screen, neither alarm sounds again until unplugged
		main.findViewById(R.id.ico_battery).performClick();
		device.settle();
		// The level alarm is turned on after the tap to check that the silence covers it as well.
		pref.edit().putBoolean("alarm_warning_level", true).commit();
		device.battery(100, BATTERY_STATUS_FULL, 300);
		device.battery(100, BATTERY_STATUS_CHARGING, 300);
		assertFalse("stopped", device.isRunning(serviceAlarmSounding.class));

		// one alarm at a time: not while the discharge or temperature sound plays
		device.battery(100, BATTERY_STATUS_DISCHARGING, 300);
		for (Class<?> other : new Class<?>[] { serviceAlarmDisSounding.class, serviceAlarmTemSounding.class }) {
			// Started directly, without its monitor, so only the fact that it runs matters.
			start(other);
			device.battery(100, BATTERY_STATUS_CHARGING, 300);
			device.battery(100, BATTERY_STATUS_FULL, 300);
			assertFalse(other.getSimpleName(), device.isRunning(serviceAlarmSounding.class));
			stop(other);
		}
		// With both other sounds stopped, FULL sounds again, so the silence in the loop came from
		// them.
		device.battery(100, BATTERY_STATUS_FULL, 300);
		assertTrue(device.isRunning(serviceAlarmSounding.class));
	}

	@Test
	public void soundingServiceLoopsTheSoundNotifiesVibratesAndStopsItself() {
		// Notification, vibration and auto stop are all on; "5" is read as seconds, matching the
		// idle(5000) below.
		pref.edit().putBoolean("notification", true).putBoolean("vibration_active", true)
				.putBoolean("alarm_autodisconnection", true).putString("alarm_autodisconnection_alarm_secs", "5").commit();
		launch(100, BATTERY_STATUS_FULL, 300);
		serviceAlarmSounding sounding = device.service(serviceAlarmSounding.class);

		// player is a private field of the service read by reflection, so this line breaks if the
		// field is renamed.
		MediaPlayer player = ReflectionHelpers.getField(sounding, "player");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		AudioManager audio = (AudioManager) sounding.getSystemService(Context.AUDIO_SERVICE);
		// Expects the music stream raised to its maximum while the alarm plays.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals("Battery charged", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(shadowOf(sounding.vibrator).isVibrating());
		assertArrayEquals(new long[] { 0, 100, 1000, 300, 200, 100, 500, 200, 100 }, shadowOf(sounding.vibrator).getPattern());
		// A repeat index of 0 makes the vibrator restart the pattern from its first entry until it
		// is cancelled.
		assertEquals(0, shadowOf(sounding.vibrator).getRepeat());

		// Once the 5 s run out, the service must have stopped itself and undone its setup: it
		// marks the charge alarm silenced, releases the wake lock and the player, clears its
		// notification and stops vibrating.
		idle(5000);
		assertFalse(device.isRunning(serviceAlarmSounding.class));
		assertTrue(pref.getBoolean("alarm_charge_stoped", false));
		assertFalse(lock.isHeld());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(shadowOf(sounding.vibrator).isVibrating());
	}

	@Test
	public void soundingServicesFollowTheirSettings() {
		// without notification, vibration or auto stop: only the sound, until the monitor ends it
		pref.edit().putString("alarm_temperature_warning_lvl", "40").commit();
		launch(50, BATTERY_STATUS_DISCHARGING, 450);
		start(serviceAlarmTemperature.class);
		serviceAlarmTemSounding hot = device.service(serviceAlarmTemSounding.class);
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(shadowOf(hot.vibrator).isVibrating());
		// Two minutes pass with no auto stop set, and the sound still runs.
		idle(120000);
		assertTrue(device.isRunning(serviceAlarmTemSounding.class));

		// the temperature sound's auto stop ends the sound; its monitor keeps watching
		stop(serviceAlarmTemperature.class);
		// The monitor is restarted after this change so the new sound reads notification on and a
		// 3 s auto stop.
		pref.edit().putBoolean("notification", true).putBoolean("alarm_autodisconnection", true)
				.putString("alarm_autodisconnection_alarm_secs", "3").commit();
		start(serviceAlarmTemperature.class);
		assertEquals("Battery hot", shadowOf(notifications).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TITLE).toString());
		// This matches the 3 s auto stop set above.
		idle(3000);
		assertFalse(device.isRunning(serviceAlarmTemSounding.class));
		assertTrue(device.isRunning(serviceAlarmTemperature.class));

		// a sound that ended early takes its countdown with it: the next sound keeps its own
		device.battery(50, BATTERY_STATUS_DISCHARGING, 450);
		idle(1000);
		device.battery(50, BATTERY_STATUS_DISCHARGING, 300);
		idle(1000);
		device.battery(50, BATTERY_STATUS_DISCHARGING, 450);
		idle(1500);
		assertTrue(device.isRunning(serviceAlarmTemSounding.class));
		idle(1600);
		assertFalse(device.isRunning(serviceAlarmTemSounding.class));
		assertTrue(device.isRunning(serviceAlarmTemperature.class));

		// the discharge sound has no auto stop
		launch(10, BATTERY_STATUS_DISCHARGING, 300);
		start(serviceAlarmDischarge.class);
		assertEquals("Battery low", shadowOf(notifications).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TITLE).toString());
		idle(120000);
		assertTrue(device.isRunning(serviceAlarmDisSounding.class));
	}

	@Test
	public void dischargeAlarmSoundsAtItsLevelAndStopsOnCharging() {
		// Under the default discharge level, 21 % stays quiet and 20 % sounds.
		launch(21, BATTERY_STATUS_DISCHARGING, 300);
		choose(R.id.tv_dialog_ad);
		assertTrue(device.isRunning(serviceAlarmDischarge.class));
		assertFalse(device.isRunning(serviceAlarmDisSounding.class));

		device.battery(20, BATTERY_STATUS_DISCHARGING, 300);
		assertTrue(device.isRunning(serviceAlarmDisSounding.class));

		// Charging ends both the monitor and its sound.
		device.battery(20, BATTERY_STATUS_CHARGING, 300);
		assertFalse(device.isRunning(serviceAlarmDischarge.class));
		assertFalse(device.isRunning(serviceAlarmDisSounding.class));
	}

	@Test
	public void dischargeAlarmKeepsItsRules() {
		pref.edit().putString("alarm_discharge_warning_lvl", "15").commit();
		launch(16, BATTERY_STATUS_DISCHARGING, 300);
		start(serviceAlarmDischarge.class);
		// 16 % is just above the 15 % level set here.
		assertFalse(device.isRunning(serviceAlarmDisSounding.class));
		// not while another alarm sounds
		start(serviceAlarmTemSounding.class);
		// 15 % meets the level, but the temperature sound started just above keeps the discharge
		// sound off.
		device.battery(15, BATTERY_STATUS_NOT_CHARGING, 300);
		assertFalse(device.isRunning(serviceAlarmDisSounding.class));
		stop(serviceAlarmTemSounding.class);
		// With nothing else sounding, this fresh update makes the monitor check the level again.
		device.battery(15, BATTERY_STATUS_NOT_CHARGING, 300);
		assertTrue("not charging counts as discharging", device.isRunning(serviceAlarmDisSounding.class));
		// full stops the monitor and its sound
		device.battery(100, BATTERY_STATUS_FULL, 300);
		assertFalse(device.isRunning(serviceAlarmDischarge.class));
		assertFalse(device.isRunning(serviceAlarmDisSounding.class));
	}

	@Test
	public void temperatureAlarmSoundsAtItsLimitAndStopsBelow() {
		pref.edit().putString("alarm_temperature_warning_lvl", "40").commit();
		// 399 tenths is 39.9 ºC, just under the 40 limit; 400 below reaches it, so the limit is
		// inclusive.
		launch(50, BATTERY_STATUS_DISCHARGING, 399);
		choose(R.id.tv_dialog_at);
		assertTrue(device.isRunning(serviceAlarmTemperature.class));
		assertFalse(device.isRunning(serviceAlarmTemSounding.class));

		device.battery(50, BATTERY_STATUS_DISCHARGING, 400);
		assertTrue(device.isRunning(serviceAlarmTemSounding.class));

		// Back at 39.9 ºC only the sound ends; the monitor keeps watching.
		device.battery(50, BATTERY_STATUS_DISCHARGING, 399);
		assertFalse(device.isRunning(serviceAlarmTemSounding.class));
		assertTrue(device.isRunning(serviceAlarmTemperature.class));

		// one alarm at a time: started by the same update, the charge sound silences it on the next
		device.battery(100, BATTERY_STATUS_FULL, 450);
		device.battery(100, BATTERY_STATUS_FULL, 450);
		assertTrue(device.isRunning(serviceAlarmSounding.class));
		assertFalse(device.isRunning(serviceAlarmTemSounding.class));
	}

	@Test
	public void sleepWindowKeepsEveryAlarmQuiet() {
		// The clock reads 12:00:30, inside the 11:00–13:00 window.
		now(12, 0);
		sleep(true, 11, 0, 13, 0);
		pref.edit().putBoolean("alarm_warning_level", true).commit();
		launch(100, BATTERY_STATUS_CHARGING, 300);
		// Launching alone already makes the base controller store sleeping_time as true.
		assertTrue(pref.getBoolean("sleeping_time", false));
		device.battery(100, BATTERY_STATUS_FULL, 300);
		start(serviceAlarmTemperature.class);
		// At 5 % and 50.0 ºC, both past the levels that sound in the other tests, every sound
		// stays off.
		device.battery(5, BATTERY_STATUS_DISCHARGING, 500);
		start(serviceAlarmDischarge.class);
		assertTrue(device.isRunning(serviceAlarmTemperature.class));
		assertTrue(device.isRunning(serviceAlarmDischarge.class));
		assertFalse(device.isRunning(serviceAlarmSounding.class));
		assertFalse(device.isRunning(serviceAlarmTemSounding.class));
		assertFalse(device.isRunning(serviceAlarmDisSounding.class));

		sleep(false, 11, 0, 13, 0);
		device.battery(5, BATTERY_STATUS_DISCHARGING, 500);
		assertFalse(pref.getBoolean("sleeping_time", true));
		// Either sound may win, since only one alarm sounds at a time.
		assertTrue(device.isRunning(serviceAlarmTemSounding.class) || device.isRunning(serviceAlarmDisSounding.class));
	}

	@Test
	public void eachMonitorsSleepWindowIncludesBothEnds() {
		// 50 % and 30.0 ºC keep every sound off while timeToSleep is called directly on each of
		// the three services.
		launch(50, BATTERY_STATUS_DISCHARGING, 300);
		start(serviceAlarmDischarge.class);
		start(serviceAlarmTemperature.class);
		AlarmBaseController base = device.service(AlarmBaseController.class);
		serviceAlarmDischarge discharge = device.service(serviceAlarmDischarge.class);
		serviceAlarmTemperature temperature = device.service(serviceAlarmTemperature.class);
		// { now, start, stop, sleeping }: hh:mm packed as hhmm
		int[][] cases = { { 1200, 1200, 1300, 1 }, { 1200, 1100, 1200, 1 }, { 1159, 1200, 1300, 0 },
				{ 1201, 1100, 1200, 0 }, { 2300, 2200, 700, 1 }, { 2159, 2200, 700, 0 }, { 0, 0, 0, 1 } };
		// The cases include both ends (12:00 in 12:00–13:00 and in 11:00–12:00) and one minute
		// outside each end. They also include a window across midnight (23:00 in 22:00–07:00
		// sleeps, 21:59 does not) and start equal to stop at 00:00, which counts as asleep. The 30
		// s that now adds still count as 12:00, so the stop minute is covered whole.
		for (int[] c : cases) {
			now(c[0] / 100, c[0] % 100);
			sleep(true, c[1] / 100, c[1] % 100, c[2] / 100, c[2] % 100);
			String what = c[0] + " in " + c[1] + "-" + c[2];
			assertEquals(what, c[3] == 1, base.timeToSleep());
			assertEquals(what, c[3] == 1, discharge.timeToSleep());
			assertEquals(what, c[3] == 1, temperature.timeToSleep());
			// sleeping_time is read with the opposite default, so only a value the services
			// actually wrote passes.
			assertEquals(what, c[3] == 1, pref.getBoolean("sleeping_time", c[3] != 1));
		}
		// With sleep mode off, even a window spanning the whole day leaves all three services
		// awake.
		sleep(false, 0, 0, 23, 59);
		assertFalse(base.timeToSleep() || discharge.timeToSleep() || temperature.timeToSleep());
		assertFalse(pref.getBoolean("sleeping_time", true));
	}

	@Test
	public void appHelperPacksTimesAndStretchesAStopBeforeTheStart() {
		appHelper helper = new appHelper();
		// Hour and minute are packed as hh × 100 + mm: 9 and 5 give 905, and 0 and 30 give 30.
		assertEquals(905, helper.convertCorrectString(9, 5));
		assertEquals(30, helper.convertCorrectString(0, 30));
		assertEquals(2359, helper.convertCorrectString(23, 59));
		// The start packs as given; the 800 changes nothing here.
		assertEquals(1210, helper.convertCorrectStartString(12, 10, 800));
		// A stop after its start packs as given (13:00 after 11:00). A 6:30 stop before a 22:00
		// start comes back as 2400, while with a 23:59 start it stays 630.
		assertEquals(1300, helper.convertCorrectStopString(13, 0, 1200, 1100));
		assertEquals(2400, helper.convertCorrectStopString(6, 30, 1500, 2200));
		assertEquals(630, helper.convertCorrectStopString(6, 30, 1500, 2359));
	}
}
