/*
 * Builds the app's alert dialogs. The alarm selection dialog shows whether the discharge and
 * temperature alarm services are running and lets the user start or stop each one by tapping its
 * label. The running state is read by scanning the system's running services, and for the
 * discharge alarm it is copied into the shared preference "alarm_discharge_active" so other code
 * can read it. The info dialog shows temperature, voltage and technology and can open a follow-up
 * news dialog. dialogSelectAlarm and dialogInfoAlarm return unshown builders that the caller must
 * show, while dialogOnBackPressed and dialogInfo show their dialogs themselves.
 */
package com.galdaren.neobatterylite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialogActiveAlarm{
	/**
	 * Used for preference access, starting and stopping services and the running-service lookup;
	 * it may be a different context from the activity passed to each dialog method.
	 */
	private final Context context;
	
	private boolean action;
	
	public DialogActiveAlarm(Context context){
		this.context = context;
	}
	
	//Dialog Select Alarm

	@SuppressLint("InflateParams")
	public AlertDialog.Builder dialogSelectAlarm(final Activity activity){
		
		//obtenemos las preferencias del sistema
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		// Falls back to the default colour string when "app_color" was never saved;
		// Color.parseColor below throws IllegalArgumentException if the stored string is not a
		// valid colour, so a bad value stops the dialog from being built.
		String color = prefs.getString("app_color", "#3789b6");
		
		//Inicia el control de XML
		LayoutInflater inflater =  LayoutInflater.from(activity);
		// Inflated with no parent, so the layout's root parameters are not applied; the view is
		// attached to the dialog later through setView.
		final View alarmBattery = inflater.inflate(R.layout.dialog_set_alarm, null);
		
		final LinearLayout dialog = (LinearLayout) alarmBattery.findViewById(R.id.linearlayout_dialog);
		dialog.setBackgroundColor( Color.parseColor(color) );
		
		final TextView tvAlDis = (TextView) alarmBattery.findViewById(R.id.tv_dialog_ad);
		final TextView tvAlTem = (TextView) alarmBattery.findViewById(R.id.tv_dialog_at);
		
		final ImageView ivAlDis = (ImageView) alarmBattery.findViewById(R.id.iv_dialog_ad);
		final ImageView ivAlTem = (ImageView) alarmBattery.findViewById(R.id.iv_dialog_at);
		
		final RelativeLayout llAlDis = (RelativeLayout) alarmBattery.findViewById(R.id.layDialog_btn_discharge);
		final RelativeLayout llAlTem = (RelativeLayout) alarmBattery.findViewById(R.id.layDialog_btn_temp);
		
		// The initial look comes from the actual running service, not from the stored flag, and
		// the flag is rewritten to match, so a stale "alarm_discharge_active" value is corrected
		// each time this dialog is built.
		if(!isServiceAlarmDischargeActive()){
			llAlDis.setBackgroundColor( Color.TRANSPARENT );
			ivAlDis.setImageResource(R.drawable.ic_alarm_active_off);
			setAlarmStatusDischarge(false);
			
		}else{
			ivAlDis.setImageResource(R.drawable.ic_alarm_active_dis);
			llAlDis.setBackgroundColor( Color.CYAN );
			setAlarmStatusDischarge(true);
		}
		
		// The temperature alarm has no preference flag here; only the icon and background follow
		// the service state.
		if(!isServiceAlarmTemperatureActive()){
			llAlTem.setBackgroundColor( Color.TRANSPARENT );
			ivAlTem.setImageResource(R.drawable.ic_temperature_off);
			
		}else{
			ivAlTem.setImageResource(R.drawable.ic_temperature);
			llAlTem.setBackgroundColor( Color.CYAN );
		}
		
		// Each click checks the service again instead of trusting the current colour, so if the
		// service stopped on its own after the dialog opened, the next click starts it rather than
		// trying to stop it.
		tvAlDis.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(isServiceAlarmDischargeActive()){
					context.stopService(new Intent(context, serviceAlarmDischarge.class));
					llAlDis.setBackgroundColor( Color.TRANSPARENT );
					ivAlDis.setImageResource(R.drawable.ic_alarm_active_off);
					setAlarmStatusDischarge(false);
					
				}else{
					llAlDis.setBackgroundColor( Color.CYAN );
					ivAlDis.setImageResource(R.drawable.ic_alarm_active_dis);
					context.startService(new Intent(context, serviceAlarmDischarge.class));
					setAlarmStatusDischarge(true);
					
				}
			
			}
			
		});
		
		//Funcionalidad del cambio de color cuando se esta clickeando el TextView Sobre la alarma de Descarga
		tvAlDis.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Gives press feedback: while the finger is down the text shrinks to 15 and turns
				// blue, and release or cancel restores size 20 and black, so the label never stays
				// in the pressed look.
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN: {
			        tvAlDis.setTextSize(15);
			    	tvAlDis.setTextColor(Color.BLUE);
			        break;
			    }
			    case MotionEvent.ACTION_UP: {
			    	tvAlDis.setTextSize(20);
			    	tvAlDis.setTextColor(Color.BLACK);
			       break;
			    }
			    case MotionEvent.ACTION_CANCEL: {
			    	tvAlDis.setTextSize(20);
			    	tvAlDis.setTextColor(Color.BLACK);
			        break;
			    }
			   }
			   // Returning false leaves the touch unconsumed, so the view still handles the
			   // ACTION_UP itself and the click listener above fires; returning true would stop
			   // the toggle from working.
			   return false;
			}
				
		});	//	end setOnTouchListener
		
		//Alerta de temperatura
		tvAlTem.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(isServiceAlarmTemperatureActive()){
					context.stopService(new Intent(context, serviceAlarmTemperature.class));
					llAlTem.setBackgroundColor( Color.TRANSPARENT );
					ivAlTem.setImageResource(R.drawable.ic_temperature_off);
					
				}else{
					llAlTem.setBackgroundColor( Color.CYAN);
					ivAlTem.setImageResource(R.drawable.ic_temperature);
					context.startService(new Intent(context, serviceAlarmTemperature.class));
				}
			}
		});
		
		// Same press feedback as the discharge label, applied to the temperature label.
		tvAlTem.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN: {
			    	tvAlTem.setTextSize(15);
			    	tvAlTem.setTextColor(Color.BLUE);
			        break;
			    }
			    case MotionEvent.ACTION_UP: {
			    	tvAlTem.setTextSize(20);
			    	tvAlTem.setTextColor(Color.BLACK);
			       break;
			    }
			    case MotionEvent.ACTION_CANCEL: {
			    	tvAlTem.setTextSize(20);
			    	tvAlTem.setTextColor(Color.BLACK);
			        break;
			    }
			   }
			   return false;
			}
				
		});	//	end setOnTouchListener
		
		//Inicia la construccion del Dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		
		// Only a cancel button is added because all toggling happens through the labels inside the
		// custom view; the builder is returned without being shown.
		alert.setIcon(R.drawable.ic_launcher)
		.setTitle(activity.getResources().getString(R.string.dialog_setalarm_tittle))
		.setView(alarmBattery)
		.setNegativeButton(activity.getResources().getString(R.string.dialog_setalarm_negbtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();	//Destruye el DynamicDialog Alarma Battery
			}
		});

		return alert;
	}
	
	//Dialog OnBackPressed
	public void dialogOnBackPressed(final Activity activity){
		// Unlike the selection dialog, this one is built and shown immediately, so callers get no
		// builder to adjust.
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		
		alert.setIcon(R.drawable.ic_launcher)	//Inicia la construccion del DynamicDialog con 1/5boton ,2/5Titulo
		.setTitle(activity.getResources().getString(R.string.dialog_onbackpressed_tittle))	//Leer Titulo
		.setMessage(activity.getResources().getString(R.string.dialog_onbackpressed_message)) //Leer mensaje
		//Acciones del Boton Positive
		.setPositiveButton(activity.getResources().getString(R.string.dialog_onbackpressed_posbtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The positive button closes both the calling activity and the dialog, while the
				// negative button closes only the dialog.
				activity.finish();	//Cierra la actividad
				dialog.cancel();	//Destruye el DynamicDialog OnBackPressed
			}
		})	//	end setPositiveButton
		
		/*****	Accion del Boton Negativo	*****/
		.setNegativeButton(activity.getResources().getString(R.string.dialog_onbackpressed_negbtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();	//Destruye el DynamicDialog OnBackPressed	
			}
		});
		alert.show();	
	}
	
	//Retorna si la aplicacion de alarma de descarga esta activa
	public boolean isAlarmStatusDischargeActive(){
		// Returns false when the flag was never saved; the flag is written by
		// setAlarmStatusDischarge whenever the selection dialog is built or its discharge label is
		// tapped.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean status_active = prefs.getBoolean("alarm_discharge_active", false);
		return status_active;
	}
		
	//Establece si la aplicacion de alarma de descarga esta abierta o no
	public void setAlarmStatusDischarge(boolean status){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("alarm_discharge_active", status);
		editor.commit();
	}
	//Comprueba si el servicio de la alarma de descarga esta corriendo
	private boolean isServiceAlarmDischargeActive(){
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Passes Integer.MAX_VALUE so the list is not cut short, then matches each entry by fully
		// qualified class name and returns true at the first match, or false if none is found.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmDischarge.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;			
	}
	
	//Comprueba si el servicio de la alerta de temeperatura esta corriendo
	private boolean isServiceAlarmTemperatureActive(){
		// Same lookup as above, matching serviceAlarmTemperature instead.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmTemperature.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	
	}

	//Dialog Info Alarm

	public AlertDialog.Builder dialogInfoAlarm(final Activity activity,float temp, int volt, String tech, boolean fare){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		String color = prefs.getString("app_color", "#3789b6");
		
		LayoutInflater inflater =  LayoutInflater.from(activity);
		View alarmBattery = inflater.inflate(R.layout.dialog_info_alarm, null);
		
		LinearLayout dialog = (LinearLayout) alarmBattery.findViewById(R.id.linearlayout_dialog_info);
		dialog.setBackgroundColor( Color.parseColor(color) );
		
		TextView tvInfo_temp = (TextView) alarmBattery.findViewById(R.id.tv_dialog_info_temp_text);
		TextView tvInfo_volt = (TextView) alarmBattery.findViewById(R.id.tv_dialog_info_volt_text);
		TextView tvInfo_tech = (TextView) alarmBattery.findViewById(R.id.tv_dialog_info_tech_text);
	 
		
		// The value is printed exactly as received and only the unit changes, so no conversion
		// happens here; for example temp 31.5 with fare false shows "31.5 ºC", and with fare true
		// shows "31.5 ºF".
		if(fare){
			tvInfo_temp.setText(String.valueOf(temp)+" \u00baF");	
		}else{
			tvInfo_temp.setText(String.valueOf(temp)+" \u00baC");
		}
		
		// The voltage is shown as a plain integer in millivolts, for example 4123 becomes "4123
		// mV".
		tvInfo_volt.setText(String.valueOf(volt)+" mV");
		tvInfo_tech.setText(tech);		
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		
		alert.setIcon(R.drawable.ic_launcher)
		.setTitle(activity.getResources().getString(R.string.dialog_info_tittle))
		.setView(alarmBattery)
		.setPositiveButton(activity.getResources().getString(R.string.dialog_setalarm_posbtn), new DialogInterface.OnClickListener() {
			// Opens the news dialog first and then cancels this one, so the user moves straight
			// from the info dialog to the news dialog.
			public void onClick(DialogInterface dialog, int whichButton) {
				dialogInfo(activity);
				dialog.cancel();
			}
		})
		.setNegativeButton(activity.getResources().getString(R.string.dialog_setalarm_negbtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		return alert;
	}	
	
	/**
	 * Shows a message-only dialog right away; it has a single button that just closes it.
	 */
	public void dialogInfo(Activity activity){
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		
		//Inicia la construccion del Dialog con 1/5boton ,2/5Titulo
		alert.setIcon(android.R.drawable.ic_menu_info_details)
		.setTitle(activity.getResources().getString(R.string.dialog_info_newsapp))
		.setMessage(activity.getResources().getString(R.string.news_app))
		//Accion del Boton Negativo
		.setNegativeButton(activity.getResources().getString(R.string.dialog_onbackpressed_negbtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();	//Destruye el Dialog de informacion
				
			}
		});	//end setNegativeButton
		alert.show();	
	}

	//Fin del Metodo Info Dialog
}
