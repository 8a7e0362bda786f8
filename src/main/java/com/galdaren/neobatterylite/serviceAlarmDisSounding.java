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
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.galdaren.neobatterylite.helperbatlite.WakeLockAlarm;

/**
 * Plays the selected sound in a loop from creation until destroyed, with an optional notification
 * and vibration.
 */
@SuppressWarnings("deprecation")
public class serviceAlarmDisSounding extends Service{

	// player device Ringtone MediaPlayer to launch the device ringtone.
	private MediaPlayer player;
	protected NotificationManager mNotificationManager;
	private static final int NOTIF_ALERTA_ID = 1;
	protected boolean notifSelec;
	
	//Vibrator
	protected Vibrator vibrator;
	protected boolean vibratorSetted;	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
			
		// Cleared first so vibration stays off if reading the preferences below fails.
		vibratorSetted=false;
		
		final WakeLockAlarm wla = new WakeLockAlarm(getApplicationContext());
		wla.wakeLockDevice();
		
		try{
			// Set the music stream to its max volume.
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int media_max_vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Flag 0 changes the volume without showing any volume UI. MediaPlayer plays on the
			// music stream by default, which is why this stream is raised.
			am.setStreamVolume(AudioManager.STREAM_MUSIC,media_max_vol, 0);
		}catch(Exception e){
		}
		
		
		try {
			Log.w("serviceSounding", "Alarma Sonando");

			// convert the selected sound path to Uri type.
			SharedPreferences prefNuevas = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			// With no sound chosen, the system notification sound is used.
			Uri alarmUri = Uri.parse(prefNuevas.getString("sonidoseleccionado", "content://settings/system/notification_sound"));
			
			// create the easy created MediaPlayer using context, and Uri of the Ringtone selected. 
			player = MediaPlayer.create(this, alarmUri);
			// Since I want the Ringtone to be repeated constantly I have to set looping audio stream.
			player.setLooping(true);
			
		}catch(Exception e){
			Toast.makeText(serviceAlarmDisSounding.this, "E. Alarma", Toast.LENGTH_SHORT).show();
		}
		try{
			// read the notification and vibration settings.
			notificacionActiva();
			
			// If the user loves the sound of notifications give to the him the opportunity of get one on the notification bar.
			if(notifSelec){
				notificacionAlarma();
			}
		}catch(Exception e){
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// With the Service running simple start the player audio stream.
		try{
			player.start();
		}catch( Exception e ){
			
		}
		try{
			vibratorOn();	
		}catch(Exception e){
			Log.e("Vibrator-Error", "Vibrator Down");
		}
		// With START_STICKY, the system may restart the service after killing it and pass a null
		// intent, which this method never reads.
		return START_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		
	}
	
	public IBinder onUnBind(Intent arg0){
		return null;
	}
	
	public void onStop(){
			
	}
	
	public void onPause(){
			
	}
	
	/**
	 * Each step is in its own try block, so a null player or vibrator does not skip the remaining
	 * cleanup.
	 */
	public void onDestroy(){
		try{
			player.stop();
			
		}catch(Exception e){
		}
		try{
			player.release();
			
		}catch(Exception e){
		}
		
		try{
			if(notifSelec){
				// cancelAll removes every notification this app posted, not only NOTIF_ALERTA_ID.
				mNotificationManager.cancelAll();
			}
		}catch(Exception e){
		}
		try{
			vibrator.cancel();
		}catch(Exception e){
			
		}		
	}
	
	public void onLowMemory(){
		
	}
	
	public void notificacionAlarma(){

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_bat_00) // small icon 
		        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.ic_usb_charging_dis)).getBitmap()) // large icon
		        .setContentTitle(getResources().getString(R.string.notification_battery_disc_tittle))
		        .setContentText(getResources().getString(R.string.notification_battery_disc_text))
		        .setTicker(getResources().getString(R.string.notification_battery_disc_sticker));

		// Creates an explicit intent for an Activity in your app
		Intent notIntent = new Intent(this, MainActivity.class);
		notIntent.setAction(Intent.ACTION_MAIN);
	    notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and flags 0 return the same PendingIntent on every call.
		PendingIntent contIntent =
				PendingIntent.getActivity(this, 0, notIntent, 0);		
		
		mBuilder.setContentIntent(contIntent);
		//Para que desaparezca cuando hagamos click
		mBuilder.setAutoCancel(true);
		
		// mId allows you to update the notification later on.
	    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    // The fixed id means a repeated alarm replaces the earlier notification instead of adding
	    // another.
	    mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
		
	}	
	
	public void notificacionActiva(){
		
		SharedPreferences prefNuevas1 = PreferenceManager.getDefaultSharedPreferences(this);
		notifSelec = prefNuevas1.getBoolean("notification", false);
		vibratorSetted = prefNuevas1.getBoolean("vibration_active", false);
		
	}
	
	@SuppressLint("NewApi")
	public void vibratorOn(){
		
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		// On devices without a vibrator, nothing happens, whatever the setting.
		if(vibrator.hasVibrator()){
			Log.v("Vibrator", "hasVibrator");
			if(vibratorSetted){
				
				// The first value is the start delay, then durations alternate on and off in ms:
				// on 100, off 1000, on 300, off 200, on 100, off 500, on 200, off 100. One cycle
				// lasts 2500 ms.
				long[] pattern = { 0, 100, 1000, 300, 200, 100, 500, 200, 100 };
				
				// Repeat index 0 loops the whole pattern until vibrator.cancel in onDestroy.
				vibrator.vibrate(pattern, 0);
				Log.v("Vibrator", "Active");
				
			}
		}
		
	}

}
