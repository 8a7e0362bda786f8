package com.galdaren.neobatterylite;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class AlarmBaseController extends Service {
	
	
	//Variables donde almacenaremos: Nivel de la Carga - Voltaje - Temperatura - Estado
	private int lvl, volt, status, intStatus;
	private float temp;
	private String alarmStatus;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	
	//Recibe los cambios de informacion de la carga
	private final BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
		//Intent: Objeto con la infomacion 
		public void onReceive(Context context, Intent intent) {
		
			//comprueba que cambios han ocurrido en la carga
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Level is the raw EXTRA_LEVEL and is compared as it is against alarmMaxLvl(),
				// with no EXTRA_SCALE division. Missing extras read as 0.
				lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				// Temperature arrives in tenths of a degree Celsius, so 315 becomes 31.5.
				temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10F;
				volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				
				//Estado: Cargando
				if(status == BatteryManager.BATTERY_STATUS_CHARGING){
					intStatus = 1;
					alarmStatus = getResources().getString(R.string.alarm_status_charging);
					//Inicia service AlarmSounding - alarmMaxLvlActive: Comprueba si la alarma esta Activa
					if(!isServiceAlarmSounding() && alarmMaxLvlActive() &&
							lvl >= alarmMaxLvl() && !getAlarmChargeStoped()
								&& !isServiceAlarmDisSounding()
									&& !isServiceAlarmTemperatureSounding() && !timeToSleep()){
						//Start Service Sounding on Charge
						startService(new Intent(AlarmBaseController.this, serviceAlarmSounding.class));
						//Lanza mensaje a consola
						Log.i("Alarma", "Sonando");
					}
					if(isServiceAlarmDischargeActive()){
						//Stop Service Discharging
						stopService(new Intent(AlarmBaseController.this, serviceAlarmDischarge.class));
					}
							
				}else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
					// -1 marks discharging while the discharge service runs. The status text and
					// the charge flag are then left untouched.
					if(isServiceAlarmDischargeActive()){
						intStatus = -1;
					}else{
						intStatus = 0;
						alarmStatus = getResources().getString(R.string.alarm_status_discharging);
						//Resetea a falso Boton Alarma Charge
						editor.putBoolean("alarm_charge_stoped", false);
						editor.commit();
						// Called only to refresh the "sleeping_time" preference; the result is
						// ignored.
						timeToSleep();
					}			
					
					// Stops the sound on unplug. setAlarmChargeStoped leaves the
					// "alarm_charge_stoped" flag as it is.
					if(isServiceAlarmSounding()){
						setAlarmChargeStoped();
					}
				}else{
					//Estado: Completo
					if(status == BatteryManager.BATTERY_STATUS_FULL){
						intStatus = 2;
						alarmStatus = getResources().getString(R.string.alarm_status_full);
						//Mensaje de advertencia
						if(!isServiceAlarmSounding() && !isServiceAlarmDisSounding() 
								&& !isServiceAlarmTemperatureSounding() && !getAlarmChargeStoped() 
									&& !timeToSleep()){
							startService(new Intent(AlarmBaseController.this, serviceAlarmSounding.class));			
						}
					}
				}
			}
		}
	};
	
	//Interfaz de Enlace entre aplicacion y servicio, no implementaremos debido a no necesitarlo
	public IBinder onBind(Intent arg0) {	
		// Started service only; binding is not supported.
		return null;
	}
	
	//Se ejecuta la primera vez que se enciende el servicio
	public void onCreate(){
		// Each creation of the service clears all three stop flags and marks the discharge alarm
		// inactive, so a restart forgets earlier user stops.
		super.onCreate();
		//Obtiene informacion sobre las preferencias definidas
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		//Obtiene editor sobre las preferencias definidas para guardar e ir modificando el estado
		editor = pref.edit();
		//Variables para las alarmas
		setDefaultValuesAB();
		setDefaultValuesAC();
		setDefaultValuesAD();
		setAlarmStatusDischarge(false);
		
		Log.i("serviceAlarm", "ACTIVE");
	}
	//Recibe el inicio del servicio cuando sea llamado
	public int onStartCommand(Intent intent, int flags, int startId){
		try{
			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state
			// right away. This runs on every startService, and any exception from registering is
			// dropped.
			registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		} catch(Exception e){}
		//Este return evitara que el servicio se apague (NO APAGADO COMPLETO)
		return START_STICKY;
	}
	
	//Obsoleto
	public void onStart(Intent intent, int startId){
	}
	
	public IBinder onUnBind(Intent arg0){
		return null;		
	}
	
	public void onStop(){
	}
	
	public void onPause(){
		
	}
	
	//Destruye el servicio,
	public void onDestroy(){
		// unregisterReceiver throws if the receiver is not registered; that exception is dropped.
		try{
			//se elimina el registro de recepcion y se apaga el servicio (NO APAGADO COMPLETO)
			unregisterReceiver(myBatteryReceiver);
		} catch(Exception e){}
	}
	
	public void onLowMemory(){
		//<IMPORTANTE> LIBERAR VARIABLES PESADAS DE LA MEMORIA DE USARLAS A NIVEL DE SERVICIO
	}
	
	// Metodos internos

 	//RECIBE: NO RECIBE NADA DESDE EL INICIO
	//VALIDACIONES : 1) VALIDA SI EL SWITCH DEL MODO DORMIR ESTA ON, CASO CONTRARIO RETORNA FALSE
	// 				 2) OBTIENE INFORMACION DE HORA DESDE EL SYSTEM Y LA COMPARA CON LA HORA DE INICIO Y FIN
	// RETORNO: SI LA HORA ACTUAL ESTA ENTRE INICIO Y FIN RETORNARA TRUE. CASO CONTRARIO RETORNARA FALSE
	public boolean timeToSleep(){
		
		//invocando a la clase que validara la informacion enviada
		appHelper ah = new appHelper();
		//se inicia el boolean que retornara el resultado en falso , por ahora hasta que se valide contraria la informacion.
		boolean time_sleeping = false;
		//se inicia el objeto que validara las shared de android para saber si el boton de la alarma de modo dormir
		//esta habilitado o no
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		//se inicia el editor de modificar las shared desde android
		SharedPreferences.Editor editor = pref.edit();
		//se inicia un boolean el cual tendra el valor de resultado de consulta a la shared de la alarma y 1 valor por defecto
		//el cual sera falso.
		boolean sleepAlarmActive = pref.getBoolean("alarm_sleep_mode",false);
		//sete inicia es valor inicial de consulta de la shared sea verdadero para comenzar la validacion de la informacion solicitada.
		if(sleepAlarmActive){
			//se inicia el llamado al calendario para obtener la informacion de tiempo en tiempo real.
			Calendar cal = Calendar.getInstance();
			//se solicita el valor de la hora en el momento de la solicitud.
			int a_hour = cal.get(Calendar.HOUR_OF_DAY);
			//se solicita el valor de los minutos en el momento de la solicitud
			int a_min = cal.get(Calendar.MINUTE);
			
			//se optienen los datos de la hora actual entregadas por la clase calendar.
			int actual = ah.convertCorrectString(a_hour,a_min);
					
			//se solicita la hora de inicio para la alarma. hora y minutos 
			int start_hour = pref.getInt("sleep_time_start_hour",0);
			int start_min = pref.getInt("sleep_time_start_min",0);
			// The helper is given the current time, so start may depend on it. Missing start or
			// stop times read as 0.
			int start = ah.convertCorrectStartString(start_hour,start_min,actual);
			
			//se solicitan la hora de fin de la alarma. hora y minutos.
			int stop_hour = pref.getInt("sleep_time_stop_hour",0);
			int stop_min = pref.getInt("sleep_time_stop_min",0);
			// Stop depends on both the current time and start. The window below is inclusive at
			// both ends, so actual == start or actual == stop counts as sleep time. Every path
			// writes "sleeping_time", so each call updates that preference.
			int stop = ah.convertCorrectStopString(stop_hour,stop_min,actual,start);
	
			Log.i("TIME-A","Actual: "+actual);
			Log.i("TIME-A","Start: "+start);
			Log.i("TIME-A","Stop: "+stop);
			
			//se inicia la comprobacion de hora actual, contra hora minima editada. se realiza la validacion que la hora actual sea mayor o igual 
			//ala hora de inicio de la alarma.
			if(actual >= start){
				//se inicia la comparacion ahora validando que la hora actual este entre la hora de inicio y fin de la alarma
				if(actual <= stop ){
					//se cambia true la validacion de return y envio de servicio.
					time_sleeping = true;
					//se actualiza la variable para saber que estamos en la hora.
					editor.putBoolean("sleeping_time", true);
					//se comutan los cambios realizados.
					editor.commit();
					
					//se hace el envio de la informacion, la hora de inicio y fin fueron validadas con exito.
					Log.d("SLEEPING","ON");
					
					}else{
						
						//se indica al sistema que no estamos en la hora de dormir.
						editor.putBoolean("sleeping_time", false);
						//se comutan los cambios realizados.
						editor.commit();
					}
				
			}else{
				
				//se indica al sistema que no estamos en la hora de dormir.
				editor.putBoolean("sleeping_time", false);
				//se comuta para guardar los cambios realizados
				editor.commit();
			}
		}else{
			
			//se indica al sistema que no estamos en la hora de dormir.
			editor.putBoolean("sleeping_time", false);
			//se commuta los cambios realizados
			editor.commit();
		}
		//de vuelve el resultado de las validaciones realizadas y con esto se detendran los envios de mensajes
		return time_sleeping;
	}		
	
	//Devuelve el nivel actual en String
	public String getActualLvl(){
		// lvl, temp and volt hold 0 until the first battery broadcast arrives.
		String level = String.valueOf(lvl);
		return level;
	}
	
	//Devuelve la temperatura actual en String
	public String getActualTemp(){
		String temperature = String.valueOf(temp);
		return temperature;
	}
	//Devuelve el Voltaje actual en String
	public String getActualVolt(){
		String voltaje = String.valueOf(volt);
		return voltaje;
	}
	//Devuelve el estado de carga en String	
	public String getActualStatus(){
		// Null until the first broadcast with a charging, discharging or full status.
		return alarmStatus;
	}
	//Devuelve el estado de la alarma
	public String getActualActiveAlarm(){
		String actualAlarm = getResources().getString(R.string.alarm_active_disabled);
		// 1 (charging) and 2 (full) both show the charge alarm, 0 shows disabled, -1 shows
		// discharge. Any other value keeps the disabled text, and intStatus is 0 before the first
		// broadcast.
		if(intStatus == 1){
			actualAlarm = getResources().getString(R.string.alarm_active_charge);
		}else if(intStatus == 0){
			actualAlarm = getResources().getString(R.string.alarm_active_disabled);
		}else if(intStatus == -1){
			actualAlarm = getResources().getString(R.string.alarm_active_discharge);
		}else if(intStatus == 2){
			actualAlarm = getResources().getString(R.string.alarm_active_charge);
		}
		
		return actualAlarm;
	}	
	//Obtiene el int correspondiente al estado
	public int getStatus(){
		return intStatus;
	}
	//Comprueba si la alarma avisadora se esta ejecutando o no.
	public boolean isServiceAlarmSounding(){
		//Obtiene el Manager del servicio de actividad
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		//for que comprueba si el servicio avisador esta corriendo
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Running state is read from the system by class name, not kept in a field, so it
			// stays right when those services are restarted.
			if (serviceAlarmSounding.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;	
	}
	//Comprueba si la alarma avisadora de Descarga se esta ejecutando o no.
	public boolean isServiceAlarmDisSounding(){
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmDisSounding.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;		
	}
	//Comprueba si el servicio de descarga esta corriendo
	private boolean isServiceAlarmDischargeActive(){
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmDischarge.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;			
	}
	//Comboprueba si el servicio de Temperatura esta corriendo
	private boolean isServiceAlarmTemperatureSounding(){
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceAlarmTemSounding.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;			
	}
	
	// ALARMA CARGANDO
	//Establece por defecto la variable de alarma completa detenida como falsa
	public void setDefaultValuesAC(){
			//Resetea a falso Boton Alarma Charge
			editor.putBoolean("alarm_charge_stoped", false);
			editor.commit();
	}
	
	// ALARM BOTON DE DESCARGA
	//Establece por defecto la variable de alarma de descarga detenida como false
	public void setDefaultValuesAD(){
			//Resetea a falso Boton Alarma Discharge
			editor.putBoolean("alarm_discharge_stoped", false);
			editor.commit();
	}
	
	// ALARMA BOTON DE BATERIA
	public void setDefaultValuesAB(){
			//Resetea a falso Boton Alarma Battery
			editor.putBoolean("alarm_battery_stoped", false);
			editor.commit();
	}
	
	// ALARMA BOTON DE CONTINUAR (SIMPLIFICADO)
	//Permite establecer cuando la alarma enviada a llamar a setAlarmChargeStoped esta o no escuchando en el momento
	//Asi como lo hace en la siguiente funcion para alarma de descarga
	//Tambien detiene el servicio
	public boolean setAlarmChargeStoped(){
		try{
			// Only stops the sounding service. Returns false when it wasn't running; any exception
			// shows a short toast and returns false.
			if(isServiceAlarmSounding()){
					stopService(new Intent(AlarmBaseController.this, serviceAlarmSounding.class));
					return true;
			}else{
				return false;
			}
			
		} catch (Exception e){
			Toast.makeText(this, "Error on stop alarm", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	//Permite establecer cuando la alarma de descarga esta o no escuchando en el momento de la ejecucion
	//Tambien detiene el servicio
	public boolean setAlarmDischargeStoped(){
		try{
			if(isServiceAlarmDisSounding()){
					// The stop flag is written only when the discharge sound was running, before
					// that service is stopped.
					editor.putBoolean("alarm_discharge_stoped", true);
					editor.commit();
					stopService(new Intent(AlarmBaseController.this, serviceAlarmDisSounding.class));
					return true;
			}else return false;
		} catch(Exception e){
			Toast.makeText(this, "Error on stop alarm", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	//Declaracion de la alarma para quelainformacion de este objeto pueda ser externado
	public void setAlarmBatteryStoped(){
		editor.putBoolean("alarm_battery_stoped", true);
		editor.commit();
	}
	
	//Devuelve si se presiono el boton que desactiva la repeticion del sonido de la alarma
	public boolean getAlarmChargeStoped(){
		// A missing key reads as true, meaning stopped, so nothing sounds until a false is
		// written. onCreate writes it through setDefaultValuesAC.
		boolean statusStoped = pref.getBoolean("alarm_charge_stoped", true);
		Log.i("AlarmChargeStoped", ""+statusStoped);
		return statusStoped;
	}
	//Devuelve si se presiono el boton que desactiva la repeticion del sonidode alarma de descarga
	public boolean getAlarmDischargeStoped(){
		boolean statusStoped = pref.getBoolean("alarm_discharge_stoped", true);
		return statusStoped;
	}
	//Obtiene si el nivel de alarma completa esta activa
	public boolean alarmMaxLvlActive(){
		boolean alarmLvlActive = pref.getBoolean("alarm_warning_level", false);
		Log.i("AlarmMaxLvl", ""+alarmLvlActive);
		return alarmLvlActive;
	}
	//obtiene el nivel de alarma completa atravez de las preferencias
	public int alarmMaxLvl(){
		// The preference is stored as a string. A value that isn't an integer throws
		// NumberFormatException out of onReceive; a missing key gives 100.
		int alarmLvl = Integer.parseInt(pref.getString("alarm_charge_warning_lvl", "100"));
		Log.i("AlarmMaxLvl", ""+alarmLvl);
		return alarmLvl;
	}
	
	//Se obtiene boolean que define si la aplicacion de alarma de descarga esta activa o no
	public boolean isAlarmStatusDischargeActive(){
		boolean statusActive = pref.getBoolean("alarm_discharge_active", false);
		return statusActive;
	}
	//Este metodo guarda si la aplicacion de alarma de descarga esta activa o no.
	public void setAlarmStatusDischarge(boolean status){
		editor.putBoolean("alarm_discharge_active", status);
		editor.commit();
	}
	//Optiene boolean que define si la alarma de temperatura esta activa o inactiva
	public boolean isAlarmStatusTemperatureActive(){
		boolean statusActive = pref.getBoolean("alarm_temperature_active", false);
		return statusActive;
	}
	
	//Guarda si la alerta de temperatura esta activa o no
	public void setAlarmStatusTemperature(boolean status){
		editor.putBoolean("alarm_temperature_active", status);
		editor.commit();
	}
	
}
