/*
 * Stands in for the Android system under tests. Battery states go out as sticky broadcasts. settle
 * turns the intents that startService and stopService leave on the shadow application into
 * ServiceController calls, and records the running set in a map. isRunning, running and service
 * read that map, and ActivityManager reports the same set. Every public step that posts or
 * launches ends in settle, so the looper and the services are quiet when it returns.
 */
package com.galdaren.neobatterylite;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part of a run under Robolectric, shared by the start and the tests: it posts the
 * sticky battery broadcast, runs each started service as Android would (onCreate, then
 * onStartCommand on every start), lists it as running and destroys it on stopService, until
 * nothing new starts or stops. The notification sound is a registered media file an hour long.
 */
public class Device {

	/**
	 * The system notification-sound URI that the constructor registers as playable media.
	 */
	public static final Uri NOTIFICATION_SOUND = Uri.parse("content://settings/system/notification_sound");

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by full class name; insertion order gives running its start order, and a key is
	 * present from create until destroy.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	/**
	 * Shared across all services, so each onStartCommand gets a new id, starting at 1.
	 */
	private int startId;

	public Device() {
		// Registered with a length of 3,600,000 ms and a 0 ms preparation delay, so a shadow
		// MediaPlayer can play it and it never runs out within a test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, NOTIFICATION_SOUND),
				new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	public static Intent battery(int level, int status, int tenthsCelsius, int millivolts, String technology) {
		// A scale of 100 makes the level a plain percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
	}

	/** Posts the battery state, then lets the app react to it. */
	public void battery(Intent battery) {
		// Sticky, so code that registers for battery changes later still receives this last state.
		app.sendStickyBroadcast(battery);
		settle();
	}

	public void battery(int level, int status, int tenthsCelsius) {
		// Callers that don't care about voltage and technology get 4000 mV and Li-ion.
		battery(battery(level, status, tenthsCelsius, 4000, "Li-ion"));
	}

	/** Starts the launcher activity as the device does, then runs what it starts. */
	public MainActivity launch() {
		// setup() takes the activity through create, start and resume to a visible window.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return main;
	}

	/** Runs the main looper and the started and stopped services until nothing changes. */
	public void settle() {
		ShadowApplication shadow = shadowOf(app);
		boolean changed = true;
		// The looper runs first, since posted work may start or stop services. Their onCreate and
		// onStartCommand may in turn post work or start more, so the loop repeats until a pass
		// finds neither.
		while (changed) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			// Starts are drained before stops in each pass, so a service both started and stopped
			// since the last pass is created, run and then destroyed.
			for (Intent i; (i = shadow.getNextStartedService()) != null; changed = true) {
				start(i);
			}
			for (Intent i; (i = shadow.getNextStoppedService()) != null; changed = true) {
				stop(i);
			}
		}
	}

	public boolean isRunning(Class<? extends Service> service) {
		return running.containsKey(service.getName());
	}

	public List<String> running() {
		List<String> names = new ArrayList<>();
		for (String name : running.keySet()) {
			names.add(name.substring(name.lastIndexOf('.') + 1));
		}
		return names;
	}

	public <T extends Service> T service(Class<T> service) {
		// Works only for a running service; for any other the map gives null and the call throws
		// NullPointerException.
		return service.cast(running.get(service.getName()).get());
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The colour a view's plain background paints. */
	public static int background(View view) {
		// Throws ClassCastException unless the background is a plain ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** The resource name of the image an ImageView shows, with "(hidden)" when it is not visible. */
	public static String icon(View root, int id) {
		ImageView view = (ImageView) root.findViewById(id);
		Drawable drawable = view.getDrawable();
		// The name comes from the resource id Robolectric recorded when the drawable was loaded;
		// it is "none" when the view shows no drawable.
		String name = drawable == null ? "none" : root.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
		return view.getVisibility() == View.VISIBLE ? name : name + " (hidden)";
	}

	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		// Only the first start builds and creates the service; later starts reach the same
		// instance, as Android delivers onStartCommand again.
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, controller);
			// Listed before create, so the service already shows as running during its onCreate.
			list();
			controller.create();
		}
		controller.startCommand(0, ++startId);
	}

	private void stop(Intent intent) {
		ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
		// A stop for a service that is not running does nothing.
		if (controller != null) {
			// Unlisted before destroy, so during onDestroy the service no longer shows as running.
			list();
			controller.destroy();
		}
	}

	private void list() {
		List<RunningServiceInfo> infos = new ArrayList<>();
		for (String name : running.keySet()) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(app, name);
			infos.add(info);
		}
		// setServices sets what ActivityManager.getRunningServices returns, keeping it equal to
		// the running map.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}
}
