/*
 * Reads a battery state from system properties, posts it through Device, launches MainActivity and
 * posts the same battery again. It then prints the main screen's texts, icons, running services,
 * latest toast and notifications to standard output. It asserts nothing; an unknown status name
 * stops it with an exception.
 */
package com.galdaren.neobatterylite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not part of the test run): launches MainActivity on Robolectric with
 * the battery given by -Dlevel, -Dstatus (charging, discharging, not_charging, full),
 * -Dtemperature (tenths of ºC), -Dvoltage (mV) and -Dtechnology, runs the services the app starts,
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Device device = new Device();
		// Status names map onto BatteryManager codes, and "charging" is used when the property is
		// absent.
		String status = System.getProperty("status", "charging");
		int code;
		switch (status) {
		case "charging": code = BatteryManager.BATTERY_STATUS_CHARGING; break;
		case "discharging": code = BatteryManager.BATTERY_STATUS_DISCHARGING; break;
		case "not_charging": code = BatteryManager.BATTERY_STATUS_NOT_CHARGING; break;
		case "full": code = BatteryManager.BATTERY_STATUS_FULL; break;
		// Any other name fails at once, and the message lists the accepted ones.
		default: throw new IllegalArgumentException("-Dstatus: charging, discharging, not_charging or full, not " + status);
		}
		// Integer.getInteger falls back to its default when a property is absent or not a number:
		// 50 %, 30.0 ºC, 4000 mV, with Li-ion as the technology.
		android.content.Intent battery = Device.battery(Integer.getInteger("level", 50), code,
				Integer.getInteger("temperature", 300), Integer.getInteger("voltage", 4000),
				System.getProperty("technology", "Li-ion"));

		// Posted before launch as a sticky broadcast, so the activity finds the state when it is
		// created.
		device.battery(battery);
		MainActivity main = device.launch();
		// the device's next battery update, now that the started services run
		device.battery(battery);

		// Views are found from the window's decor view, the root that holds the whole screen.
		android.view.View screen = main.getWindow().getDecorView();
		System.out.println("---- main screen ----");
		System.out.println("Level:         " + Device.text(screen, R.id.tv_lvl));
		System.out.println("Status:        " + Device.text(screen, R.id.tv_status_edit));
		System.out.println("Alarm:         " + Device.text(screen, R.id.tv_active_alarm_edit));
		System.out.println("Battery image: " + Device.icon(screen, R.id.ico_battery));
		System.out.println("Alarm icons:   " + Device.icon(screen, R.id.iv_alarm_active) + ", " + Device.icon(screen, R.id.iv_usb_charging));
		System.out.println("Monitor icon:  " + Device.icon(screen, R.id.iv_btn_abc_status));
		System.out.println("Temperature:   " + Device.icon(screen, R.id.iv_btn_temperature_status));
		System.out.println("Sleeping icon: " + Device.icon(screen, R.id.iv_alarm_sleeping));
		// Short class names, in the order the services first started.
		System.out.println("Running:       " + String.join(", ", device.running()));
		System.out.println("Toast:         " + ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// One line for each posted notification: its title, then its text.
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification:  " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
