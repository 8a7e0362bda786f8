/*
 * Plays a looping alarm sound, with a temperature notification, optional vibration and an optional
 * timed stop, while the service runs. onCreate wakes the device, raises the music stream to
 * maximum, prepares the player from the chosen sound URI and posts the notification if enabled.
 * onStartCommand starts playback, vibration and the countdown, whose finish only stops the service
 * without writing any preference. onDestroy releases the player and cancels notifications,
 * countdown and vibration, each in its own try block so one failure does not skip the rest.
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

public class serviceAlarmTemSounding extends Service {

	// Constants
	private static final int NOTIF_ALERTA_ID = 1;

	// Sonido
	private MediaPlayer player;
	protected Vibrator vibrator;
	protected NotificationManager mNotificationManager;
	protected boolean notifSelec;
	protected boolean vibratorSetted;
	protected CountDownTimer autoDisc;
	protected boolean autoDisconnect;
	protected int timeToDisconnect;
	
	


	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		
		vibratorSetted = false;

		// No try block guards this call, so an exception here propagates out of onCreate.
		WakeLockAlarm wla = new WakeLockAlarm(getApplicationContext());
		wla.wakeLockDevice();

		// Volumen
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		} catch (Exception e) {

		}
		// Ringtone
		try {
			Log.w("serviceSounding", "Alarma Sonando");

			// Load saved preferences
			SharedPreferences prefNuevas2 = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			Uri uri = Uri
					.parse(prefNuevas2.getString(
							"sonidoseleccionado",
							"content://settings/system/notification_sound"));
			// MediaPlayer.create returns null for an unplayable URI, so setLooping throws, the
			// toast shows and later player calls fail inside their own try blocks.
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
		
		// Runs on every start request, so each startService call restarts playback and vibration
		// and creates a new countdown.
		try{
			player.start();
		}catch(Exception e){
			
		}	
		try {
			vibratorOn();
		} catch (Exception e) {
			Log.e("Vibrator-Error", "Vibrator Down");
		}
		try{
			autoDesconectarAlarma();
		}catch(Exception e){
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

	}

	public void onPause() {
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
			// The guard matches the only case where mNotificationManager was assigned. cancelAll
			// clears every notification this app has posted.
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
				.setSmallIcon(R.drawable.ic_temperature_hot)
				.setLargeIcon(
						((BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_temperature)).getBitmap())
				.setContentTitle(
						getResources().getString(
								R.string.notification_battery_temp_tittle))
				.setContentText(
						getResources().getString(
								R.string.notification_battery_temp_text))
				.setTicker(
						getResources().getString(
								R.string.notification_battery_temp_sticker));

		Intent notIntent = new Intent(this, MainActivity.class);
		notIntent.setAction(Intent.ACTION_MAIN);
		notIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent contIntent = PendingIntent.getActivity(this, 0,
				notIntent, 0);

		// Auto-cancel is not set, so tapping opens the main screen but the notification stays
		// until onDestroy cancels it.
		mBuilder.setContentIntent(contIntent);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// ID 1 is also used by the charge alarm service, so the later notification replaces the
		// earlier one.
		mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());

	}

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
				// Delay first, then alternating on and off times in milliseconds, 2500 ms per
				// cycle. Index 0 repeats the pattern until vibrator.cancel.
				long[] pattern = { 0, 100, 1000, 300, 200, 100, 500, 200, 100 };
				vibrator.vibrate(pattern, 0);
				Log.v("Vibrator", "Active");
			}
		}
	}
	private void autoDesconectarAlarma(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		autoDisconnect = prefs.getBoolean("alarm_autodisconnection", false);
		String secsToDisconnect = prefs.getString("alarm_autodisconnection_alarm_secs", "60");
		// Parsed even when auto-disconnect is off; a non-numeric value throws, and
		// onStartCommand's catch then skips the timer. "60" gives 60000 ms.
		timeToDisconnect = Integer.parseInt(secsToDisconnect);
		
		if(autoDisconnect == true){
			Log.i("Se desconectará", timeToDisconnect+"");
			
			autoDisc = new CountDownTimer((timeToDisconnect*1000), 1000) {				

				public void onTick(long millisUntilFinished) {
					
				}
				
				public void onFinish() {
					
					// Stopping the service runs onDestroy, which silences the player, vibration
					// and notification.
					stopService(new Intent(
        					getBaseContext(),
        					serviceAlarmTemSounding.class));
					
				}
			}.start();
			}
		}

}
