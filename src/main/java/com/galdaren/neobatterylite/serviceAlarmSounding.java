/*
 * Plays a looping alarm sound, with optional vibration, notification and timed stop, for as long
 * as the service runs. onCreate wakes the device, raises the music stream to maximum, prepares the
 * player from the chosen sound URI and posts the notification if enabled. onStartCommand then
 * starts playback, vibration and the countdown. When the countdown finishes, it records
 * "alarm_charge_stoped" and stops the service, and onDestroy tears down the player, notification,
 * timer and vibration, each in its own try block.
 */
package com.galdaren.neobatterylite;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.galdaren.neobatterylite.helperbatlite.WakeLockAlarm;

public class serviceAlarmSounding extends Service {

	// Constants
	private static final int NOTIF_ALERTA_ID = 1;

	// Sonido
	private MediaPlayer player;
	protected Vibrator vibrator;
	private AlarmBaseController abc;
	protected NotificationManager mNotificationManager;
	protected boolean notifSelec;
	protected boolean vibratorSetted;
	protected CountDownTimer autoDisc;
	protected boolean autoDisconnect;
	protected int timeToDisconnect;

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		vibratorSetted = false;
		abc = new AlarmBaseController();

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();

		// Unlike the steps below, this call has no try block, so an exception here propagates out
		// of onCreate.
		WakeLockAlarm wla = new WakeLockAlarm(
				getApplicationContext());
		wla.wakeLockDevice();

		// Volumen
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Flag 0 changes the volume without showing UI or playing a sound. Nothing here
			// restores the earlier level when the service ends.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
		} catch (Exception e) {

		}
		// Ringtone
		try {
			Log.w("serviceSounding", "Alarma Sonando");

			SharedPreferences prefNuevas2 = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			Uri uri = Uri
					.parse(prefNuevas2
							.getString("sonidoseleccionado",
									"content://settings/system/notification_sound"));
			// MediaPlayer.create returns null when the URI cannot be played. setLooping then
			// throws and the toast shows, and the later start and stop calls fail inside their own
			// try blocks.
			player = MediaPlayer.create(this, uri);

			player.setLooping(true);

		} catch (Exception e) {
			Toast.makeText(this, "E. Alarma", Toast.LENGTH_SHORT).show();
		}

		try {
			notificacionActiva();
			if (notifSelec == true) {
				notificacionAlarma();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// Every startService call reaches here, so playback, vibration and a new countdown are
			// set up on each start request, not once per creation.
			player.start();
		} catch (Exception e) {

		}
		try {
			vibratorOn();
		} catch (Exception e) {
			Log.e("Vibrator-Error", "Vibrator Down");
		}
		try {
			autoDesconectarAlarma();
		} catch (Exception e) {
		}

		return Service.START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	public IBinder onUnBind(Intent arg0) {
		return null;
	}

	public void onStop() {
		try {
			vibrator.cancel();
		} catch (Exception e) {

		}
	}

	public void onPause() {
		try {
			vibrator.cancel();
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		try {
			player.stop();
		} catch (Exception e) {

		}
		try {
			player.release();

		} catch (Exception e) {
		}
		try {
			// mNotificationManager is only assigned when a notification was posted, hence the
			// notifSelec guard. cancelAll removes every notification this app has shown, not just
			// the alarm one.
			if (notifSelec == true) {
				mNotificationManager.cancelAll();
			}
		} catch (Exception e) {

		}
		try {
			// A sound that ends before its countdown takes the countdown with it.
			autoDisc.cancel();
		} catch (Exception e) {

		}
		try {
			vibrator.cancel();
		} catch (Exception e) {

		}

	}

	@Override
	public void onLowMemory() {

	}

	public void notificacionAlarma() {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_bat_full)
				.setLargeIcon(
						((BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_usb_charging)).getBitmap())
				.setContentTitle(
						getResources().getString(
								R.string.notification_battery_alar_tittle))
				.setContentText(
						getResources().getString(
								R.string.notification_battery_alar_text))
				.setTicker(
						getResources().getString(
								R.string.notification_battery_alar_sticker));

		Intent notIntent = new Intent(this, MainActivity.class);
		notIntent.setAction(Intent.ACTION_MAIN);
		notIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent contIntent = PendingIntent.getActivity(this, 0,
				notIntent, 0);

		mBuilder.setContentIntent(contIntent);
		// Tapping the notification opens the main screen and also dismisses the notification.
		mBuilder.setAutoCancel(true);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Both sounding services use ID 1, so posting one alarm's notification replaces the
		// other's.
		mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());

	}

	/**
	 * Must run before vibratorOn, which reads vibratorSetted; onCreate calls it before any
	 * onStartCommand.
	 */
	public void notificacionActiva() {
		SharedPreferences prefNuevas1 = PreferenceManager
				.getDefaultSharedPreferences(this);
		notifSelec = prefNuevas1.getBoolean("notification", false);
		vibratorSetted = prefNuevas1.getBoolean("vibration_active", false);
	}

	@SuppressLint("NewApi")
	public void vibratorOn() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator.hasVibrator()) {
			Log.v("Vibrator", "hasVibrator");
			if (vibratorSetted == true) {
				// The first value is the delay, then on and off times alternate in milliseconds,
				// so one cycle lasts 2500 ms. Repeat index 0 loops the pattern until
				// vibrator.cancel.
				long[] pattern = { 0, 100, 1000, 300, 200, 100, 500, 200, 100 };
				vibrator.vibrate(pattern, 0);
				Log.v("Vibrator", "Active");
			}
		}
	}

	private void autoDesconectarAlarma() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		autoDisconnect = prefs.getBoolean("alarm_autodisconnection",
				false);
		String secsToDisconnect = prefs.getString(
				"alarm_autodisconnection_alarm_secs", "60");
		// The seconds are parsed even when auto-disconnect is off, so a non-numeric value throws
		// here and the caller's catch skips the timer. Example: "60" gives a 60000 ms countdown
		// ticking every 1000 ms.
		timeToDisconnect = Integer.parseInt(secsToDisconnect);

		if (autoDisconnect == true) {
			Log.i("Se desconectará", timeToDisconnect + "");

			autoDisc = new CountDownTimer(timeToDisconnect * 1000, 1000) {

				public void onTick(long millisUntilFinished) {

				}

				public void onFinish() {
					// The flag is committed through the editor opened in onCreate before
					// stopService leads to onDestroy, which releases sound, vibration and
					// notification.
					setAlarmBatteryStoped();

					stopService(new Intent(
							getBaseContext(),
							serviceAlarmSounding.class));

				}
			}.start();
		}
	}

	public void setAlarmBatteryStoped() {
		
		editor.putBoolean("alarm_charge_stoped", true);
		editor.commit();

	}

}
