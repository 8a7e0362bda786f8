/*
 * Robolectric tests that drive the app's settings activity as a user would, then check that each
 * saved choice reaches the rest of the app. Every UI test starts with open(): it gives a charging
 * battery reading, launches the main screen, clicks its settings icon and builds the activity from
 * the intent that click started. Tests then read the default shared preferences (pref) that the
 * screen writes to, and watch the alarm service, pickers, dialogs and started intents react. The
 * last test drives the date database adaptor directly, with no UI. The fields device and pref are
 * shared by every step of a test, and main is set by each launch.
 */
package com.galdaren.neobatterylite;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static com.galdaren.neobatterylite.Device.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh device; device must be
	 * declared above pref, because pref's initializer reads device.app.
	 */
	private final Device device = new Device();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(device.app);
	private MainActivity main;

	/** Opens the settings from the main screen's icon, as the app does. */
	private PreferenceScreen open() {
		// 50% is below the 60 charge level that the first test arms, so the alarm can only start
		// when that test raises the level.
		device.battery(50, BATTERY_STATUS_CHARGING, 300);
		main = device.launch();
		main.findViewById(R.id.iv_settings).performClick();
		// Takes the intent from the queue of started activities and checks that the icon leads to
		// the settings screen.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferenceScreen.class.getName(), intent.getComponent().getClassName());
		// Building from the captured intent hands over whatever extras the main screen put in;
		// setup() runs the lifecycle through resume, so the preferences exist before any
		// findPreference call.
		return Robolectric.buildActivity(PreferenceScreen.class, intent).setup().get();
	}

	private static void click(PreferenceScreen settings, String key) {
		Preference button = settings.findPreference(key);
		// Calls the key's listener directly, so a preference with no listener fails here with a
		// NullPointerException.
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		// Runs work posted to the main looper, such as showing a dialog, before the caller looks
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsHoldEveryPreferenceAndEachChangesItsJob() {
		PreferenceScreen settings = open();
		String[] keys = { "alarm_warning_level", "temperature_farenheit", "alarm_sleep_mode", "notification",
				"vibration_active", "alarm_autodisconnection", "alarm_charge_warning_lvl", "alarm_discharge_warning_lvl",
				"alarm_temperature_warning_lvl", "alarm_autodisconnection_alarm_secs", "sonidoseleccionado",
				"preference_01_btn_first_time_nosound", "preference_01_btn_last_time_nosound",
				"preference_01_btn_sendmail", "preference_01_btn_apps", "preference_01_btn_web",
				"preference_01_btn_donate", "preference_01_btn_rate", "preference_01_btn_color" };
		for (String key : keys) {
			// The key is the failure message, so a failing run names the missing preference.
			assertNotNull(key, settings.findPreference(key));
		}
		// With no colour stored, the list takes the blue #3789b6, the same value as the first row
		// of the colour chooser.
		assertEquals(Color.parseColor("#3789b6"), background(settings.getListView()));

		((CheckBoxPreference) settings.findPreference("alarm_warning_level")).setChecked(true);
		((EditTextPreference) settings.findPreference("alarm_charge_warning_lvl")).setText("60");
		// Robolectric's MediaPlayer rejects a data source with no registered info; here it is
		// given one hour of duration and no preparation delay.
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device.app, sound), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// Writes the sound straight into the preference's store, skipping the picker UI.
		settings.findPreference("sonidoseleccionado").getSharedPreferences().edit()
				.putString("sonidoseleccionado", sound.toString()).commit();

		// Traces the threshold: at 59% the alarm service is not running, and at exactly 60% it
		// starts.
		device.battery(59, BATTERY_STATUS_CHARGING, 300);
		assertFalse(device.isRunning(serviceAlarmSounding.class));
		device.battery(60, BATTERY_STATUS_CHARGING, 300);
		// Reads the private field "player" by reflection, so renaming that field breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(device.service(serviceAlarmSounding.class), "player");
		assertEquals(DataSource.toDataSource(device.app, sound), shadowOf(player).getDataSource());
	}

	@Test
	public void sleepButtonsOpenPickersAtTheStoredTimeAndStoreTheirOwnKeys() {
		// Stored before the screen opens, so the pickers must read these values when they are
		// clicked.
		pref.edit().putInt("sleep_time_start_hour", 22).putInt("sleep_time_start_min", 30)
				.putInt("sleep_time_stop_hour", 6).putInt("sleep_time_stop_min", 45).commit();
		PreferenceScreen settings = open();

		click(settings, "preference_01_btn_first_time_nosound");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		ShadowTimePickerDialog shown = shadowOf(picker);
		assertEquals(22, shown.getHourOfDay());
		assertEquals(30, shown.getMinute());
		assertTrue(shown.getIs24HourView());
		// updateTime followed by the positive button acts as the user picking 23:05 and pressing
		// OK.
		picker.updateTime(23, 5);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(23, pref.getInt("sleep_time_start_hour", -1));
		assertEquals(5, pref.getInt("sleep_time_start_min", -1));

		click(settings, "preference_01_btn_last_time_nosound");
		picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(6, shadowOf(picker).getHourOfDay());
		assertEquals(45, shadowOf(picker).getMinute());
		picker.updateTime(7, 10);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(7, pref.getInt("sleep_time_stop_hour", -1));
		assertEquals(10, pref.getInt("sleep_time_stop_min", -1));
		// Saving the stop time must leave the start hour from the first picker at 23.
		assertEquals(23, pref.getInt("sleep_time_start_hour", -1));
	}

	@Test
	public void colourChooserSavesTheTappedColourForEveryScreen() {
		PreferenceScreen settings = open();
		click(settings, "preference_01_btn_color");
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_color);
		String[] names = { "Blue", "Pink", "Green", "Red", "Grey" };
		// Each colour sits at the same index as its name in names, and that order must match the
		// adapter rows.
		String[] colours = { "#3789b6", "#f4bbf0", "#46c54a", "#da6a6a", "#8f8f8f" };
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes the adapter build a fresh row for each index.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], Device.text(row, R.id.text_color));
			assertEquals(Color.parseColor(colours[i]), background(row.findViewById(R.id.image_color)));
			list.performItemClick(row, i, list.getAdapter().getItemId(i));
			// Each tap saves the hex string, recolours the settings list at once and shows a
			// toast; Grey is tapped last, so grey is the colour the main screen must pick up.
			assertEquals(colours[i], pref.getString("app_color", null));
			assertEquals(Color.parseColor(colours[i]), background(settings.getListView()));
			assertEquals("Colour saved: " + names[i], ShadowToast.getTextOfLatestToast());
		}

		// the main screen and its dialogs take the colour when they open
		int grey = Color.parseColor("#8f8f8f");
		main = device.launch();
		assertEquals(grey, background(main.findViewById(R.id.relativelayout_base)));
		main.findViewById(R.id.iv_alarm_active).performClick();
		assertEquals(grey, background(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.linearlayout_dialog)));
		main.findViewById(R.id.iv_btn_info).performClick();
		assertEquals(grey, background(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.linearlayout_dialog_info)));
	}

	@Test
	public void contactAndLinkButtonsOpenTheMailChooserAndThePages() {
		PreferenceScreen settings = open();
		click(settings, "preference_01_btn_sendmail");
		// Started intents come back in order and are consumed, so each check sees only the intent
		// of its own click.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Each pair maps a button key to the host its view intent must open.
		String[][] pages = { { "preference_01_btn_apps", "play.google.com" }, { "preference_01_btn_web", "apps.example" },
				{ "preference_01_btn_donate", "apps.example" }, { "preference_01_btn_rate", "play.google.com" } };
		for (String[] page : pages) {
			click(settings, page[0]);
			Intent view = shadowOf(settings).getNextStartedActivity();
			assertEquals(page[0], Intent.ACTION_VIEW, view.getAction());
			assertEquals(page[0], page[1], view.getData().getHost());
		}
	}

	@Test
	public void dateListStoresListsUpdatesAndDeletesDates() {
		// abrir() returns the adaptor itself, so it can be chained.
		AdaptadorBD db = new AdaptadorBD(device.app).abrir();
		long first = db.insertarFecha("2024-05-01 22:00", "2024-05-02 07:00", "9h");
		long second = db.insertarFecha("2024-05-02 23:00", "2024-05-03 07:00", "8h");
		// A null start date makes the insert fail, and the adaptor reports that failure as -1.
		assertEquals(-1, db.insertarFecha(null, "2024-05-03 07:00", "8h"));
		Cursor all = db.obtenerListaFechas();
		assertEquals(2, all.getCount());
		all.close();
		Cursor one = db.obtenerFecha(second);
		// getString is called without moveToFirst, so obtenerFecha must hand back a cursor already
		// placed on its row.
		assertEquals("2024-05-02 23:00", one.getString(one.getColumnIndexOrThrow(AdaptadorBD.KEY_FECHA)));
		one.close();

		assertTrue(db.actualizarFecha(first, "2024-05-01 23:00", "2024-05-02 07:00", "8h"));
		one = db.obtenerFecha(first);
		assertEquals("2024-05-01 23:00", one.getString(one.getColumnIndexOrThrow(AdaptadorBD.KEY_FECHA)));
		one.close();
		assertTrue(db.borrarFecha(first));

		// an id that isn't there
		assertFalse(db.borrarFecha(first));
		assertFalse(db.actualizarFecha(first, "a", "b", "c"));
		one = db.obtenerFecha(first);
		assertEquals(0, one.getCount());
		one.close();

		db.borrarListaFechas();
		db.cerrar();
		// Clearing the list and closing removes the "MiBD" file itself, so reopening at 197 starts
		// an empty database.
		assertFalse(device.app.getDatabasePath("MiBD").exists());
		db = new AdaptadorBD(device.app).abrir();
		all = db.obtenerListaFechas();
		assertEquals(0, all.getCount());
		all.close();
		db.cerrar();
	}
}
