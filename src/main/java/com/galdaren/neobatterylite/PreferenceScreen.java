/*
 * Settings screen built from the options XML. Each clickable preference gets an action: a 24-hour
 * time picker for the start or stop of the quiet period, an outside link, a mail chooser, or a
 * color list dialog. Both time pickers share one listener, so the id_setted field records which
 * picker was opened. That field decides which pair of keys getTime reads and setTime writes. The
 * chosen color is stored under app_color in the default shared preferences and repainted on the
 * list background right away and on each onCreate.
 */
package com.galdaren.neobatterylite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;

// Se enlaza con "options.xml"
@SuppressWarnings("deprecation")
public class PreferenceScreen extends PreferenceActivity {

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * Which time dialog is active, TIME_DIALOG_ID_START or TIME_DIALOG_ID_STOP; it is set on click
	 * before showDialog so the shared listener knows which keys to save.
	 */
	private int id_setted;
	
	static final int TIME_DIALOG_ID_START = 0;
	static final int TIME_DIALOG_ID_STOP = 1;
	
	// En variables globales o con minusculas se inician las variables pHour y pMinute.
	private int pHour;
	/**
	 * Hour and minute last loaded by getTime or picked in the dialog; they seed the picker's
	 * initial time.
	 */
	private int pMinute;
	
	// Creamos el listener con el mètodo TimePickerDialog.OnTimeSetListener.
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute){
			// Al obtener la hora y minuto seleccionado por el usuario se los asignamos a las variables globales.
			pHour = hourOfDay;
			pMinute = minute;
			
			// Saves under the start or stop keys depending on id_setted, which the click handler
			// set before the dialog opened; for example, picking 22:15 from the start dialog
			// stores 22 and 15 in sleep_time_start_hour and sleep_time_start_min.
			setTime(pHour, pMinute);
			
			Log.v("SETTIME", pHour + " : " + pMinute);
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paints the list with the stored color, or the default blue when none is saved, each time
		// the screen is created.
		setBackGroundColor();
		
		addPreferencesFromResource(R.xml.options);
		
		pref = PreferenceManager.getDefaultSharedPreferences( this );
		editor = pref.edit();
		
		// Each key below must exist in the options XML, since findPreference returns null for an
		// unknown key and setting a listener on null would throw.
		final Preference buttonSleepStart = findPreference("preference_01_btn_first_time_nosound");
		buttonSleepStart.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		   	@Override
		    public boolean onPreferenceClick(Preference preference) {
		   		
		   		// Recorded before showDialog so setTime later writes to the start keys.
		   		id_setted = TIME_DIALOG_ID_START;
		   		showDialog(TIME_DIALOG_ID_START);
		    	
	            // Returning true marks the click as handled.
	            return true;
	        }
		});
		
		final Preference buttonSleepStop = findPreference("preference_01_btn_last_time_nosound");
		buttonSleepStop.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		   	@Override
		    public boolean onPreferenceClick(Preference preference) {
		   		
		   		id_setted = TIME_DIALOG_ID_STOP;
		   		showDialog(TIME_DIALOG_ID_STOP);
		    	
	            return true;
	        }
		});
		
		final Preference buttonMail = findPreference( "preference_01_btn_sendmail" );
		buttonMail.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	enviarCorreo();
	            return true;
	        }
		});
		
		final Preference buttonApps = findPreference("preference_01_btn_apps");
		buttonApps.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	appsMarket();
	            return true;
	        }
		});
		
		final Preference buttonWeb = findPreference("preference_01_btn_web");
		buttonWeb.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	webGaldaren();
	            return true;
	        }
		});
		
		final Preference buttonDonate = findPreference("preference_01_btn_donate");
		buttonDonate.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	donateApp();
	            return true;
	        }
		});
		
		final Preference buttonRate = findPreference("preference_01_btn_rate");
		buttonRate.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	rateApp();
	            return true;
	        }
		});
		
		final Preference buttonColor = findPreference("preference_01_btn_color");
		buttonColor.setOnPreferenceClickListener(
		   new Preference.OnPreferenceClickListener(){
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	// A new dialog is built and shown on each click, so the color list is inflated
		    	// again every time.
		    	dialogSelectColor().create().show();
	            return true;
	        }
		});
	}
	
	/**
	 * Any exception from building or launching the chooser is turned into a short toast instead of
	 * ending the screen.
	 */
	public void enviarCorreo(){	
		try{
			String[] email = {"contact@mail.example",""};		
			enviar(email , "App Battery LITE" , "");
		}
		catch(Exception e){
	        Toast.makeText(PreferenceScreen.this, "Is not possible send the mail", Toast.LENGTH_SHORT).show();
	    }
	}
 
	/**
	 * Builds a send intent with recipients, subject and body, and wraps it in a chooser so the
	 * user picks the mail app.
	 */
	private void enviar(String[] para, String asunto, String mensaje) {
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setData(Uri.parse("mailto:"));
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, para);
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, asunto);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, mensaje);	    
	    emailIntent.setType("message/rfc822");
	 
	    startActivity(Intent.createChooser(emailIntent, "Email "));
	}  
	
	/**
	 * Each link method opens its URL with ACTION_VIEW and leaves the choice of handler to the
	 * system.
	 */
	public void appsMarket() {
		
		final Uri uriUrl = Uri.parse( "https://play.google.com/store/apps/developer?id=example-developer" );
		
		final Intent cargarApps = new Intent( Intent.ACTION_VIEW, uriUrl );
		startActivity( cargarApps );
				
	}
	
	public void webGaldaren() {
		
		final Uri uriUrl = Uri.parse( "https://apps.example/android" );
		
		final Intent cargarWeb = new Intent( Intent.ACTION_VIEW, uriUrl );
		startActivity( cargarWeb );
				
	}
	
	public void donateApp() {
		
		final Uri uriUrl = Uri.parse( "http://apps.example/android#!donaciones/c106" );
		
		final Intent cargarForum = new Intent( Intent.ACTION_VIEW, uriUrl );
		startActivity( cargarForum );
				
	}
	
	public void rateApp() {
		
		final Uri uriUrl = Uri.parse( "https://play.google.com/store/apps/details?id=com.galdaren.neobatterylite" );
		
		final Intent cargarRate = new Intent( Intent.ACTION_VIEW, uriUrl );
		startActivity( cargarRate );
				
	}
	
	//"#3789b6", BLUETIFULL
	//"#f4bbf0", BUFFALO PINK
	//"#46c54a", GREEN
	//"#da6a6a", RED
	//"#8f8f8f", GREY
	
	public void selectDefaultColor(){
				
		dialogSelectColor().create();
		
	}
	
	
	/**
	 * Inflates the color list, fills it from obtenerItems and returns the builder unshown, so the
	 * caller decides when to create and show it.
	 */
	public AlertDialog.Builder dialogSelectColor() {
		
		View alarmBattery = LayoutInflater.from(this).inflate(R.layout.list_item_color,null);
		
		ListView list_color= (ListView) alarmBattery.findViewById(R.id.list_color);
		
		final ArrayList<ListaColor> itemsLista = obtenerItems();
		final AdapListaColor adapter = new AdapListaColor(this, itemsLista); 
		
		list_color.setAdapter(adapter);
		
		list_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											
				// Positions follow the order of obtenerItems: 0 blue, 1 pink, 2 green, 3 red, 4
				// grey. Adding a color means adding both a list item and a branch here. Choosing
				// an item saves and repaints but leaves the dialog open.
				if(position == 0) {
					saveColor("#3789b6");
					Toast.makeText(PreferenceScreen.this, getResources().getString(R.string.preference_color_toast) + " " + getResources().getString(R.string.preference_color_00_azul_text), Toast.LENGTH_SHORT).show();
				}
				if(position == 1) {
					saveColor("#f4bbf0");
					Toast.makeText(PreferenceScreen.this, getResources().getString(R.string.preference_color_toast) + " " + getResources().getString(R.string.preference_color_01_rosa_text), Toast.LENGTH_SHORT).show();
				}
				if(position == 2) {
					saveColor("#46c54a");
					Toast.makeText(PreferenceScreen.this, getResources().getString(R.string.preference_color_toast) + " " + getResources().getString(R.string.preference_color_02_verd_text), Toast.LENGTH_SHORT).show();
				}
				if(position == 3) {
					saveColor("#da6a6a");
					Toast.makeText(PreferenceScreen.this, getResources().getString(R.string.preference_color_toast) + " " + getResources().getString(R.string.preference_color_03_rojo_text), Toast.LENGTH_SHORT).show();
				}
				if(position == 4) {
					saveColor("#8f8f8f");
					Toast.makeText(PreferenceScreen.this, getResources().getString(R.string.preference_color_toast) + " " + getResources().getString(R.string.preference_color_04_grey_text), Toast.LENGTH_SHORT).show();
				}
			
			}
		});
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_launcher)
			.setTitle(getResources().getString(R.string.preference_05_01_dialog))
			.setView(alarmBattery)
			.setNegativeButton(getResources().getString(R.string.dialog_setalarm_negbtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel only closes the dialog; any color already tapped stays saved.
				dialog.cancel();
			}
		});
		
		return alert;
		
	}
	
	/**
	 * Builds the five entries in the same order as the position checks in dialogSelectColor; ids
	 * run 1 to 5 while list positions run 0 to 4.
	 */
	private ArrayList<ListaColor> obtenerItems() {
		final ArrayList<ListaColor> items = new ArrayList<ListaColor>();
				
		items.add(new ListaColor(1L, getResources().getString(R.string.preference_color_00_azul_text), "drawable/ic_image_clear"));
		items.add(new ListaColor(2L, getResources().getString(R.string.preference_color_01_rosa_text), "drawable/ic_image_clear"));
		items.add(new ListaColor(3L, getResources().getString(R.string.preference_color_02_verd_text), "drawable/ic_image_clear"));
		items.add(new ListaColor(4L, getResources().getString(R.string.preference_color_03_rojo_text), "drawable/ic_image_clear"));
		items.add(new ListaColor(5L, getResources().getString(R.string.preference_color_04_grey_text), "drawable/ic_image_clear"));
		
		return items;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called for the id passed to showDialog. Both cases read the saved time for that id and
		// open a 24-hour picker with it; any other id gives null.
		switch (id) {
		case TIME_DIALOG_ID_START:
			id_setted = id;
			getTime();
			return new TimePickerDialog(this, mTimeSetListener, pHour, pMinute, true);
		case TIME_DIALOG_ID_STOP:
			id_setted = id;
			getTime();
			return new TimePickerDialog(this, mTimeSetListener, pHour, pMinute, true);			
		}
		return null;
	}
	
/**
 * Loads the stored hour and minute for the active dialog into pHour and pMinute. Unset keys give
 * 0, so a first open shows 00:00. With any other id_setted the fields keep their previous values.
 */
protected void getTime(){
	
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		
		if(id_setted == TIME_DIALOG_ID_START){
			
			pHour  = pref.getInt("sleep_time_start_hour", 0);
			pMinute = pref.getInt("sleep_time_start_min", 0);
						
		}else if(id_setted == TIME_DIALOG_ID_STOP){
			
			pHour  = pref.getInt("sleep_time_stop_hour", 0);
			pMinute = pref.getInt("sleep_time_stop_min", 0);
						
		}
		
		Log.v("GETTIME", pHour + " : " + pMinute);
		
	}
	
	/**
	 * Writes the picked time synchronously with commit, under the start or stop keys chosen by
	 * id_setted; any other id writes nothing.
	 */
	protected void setTime(int hora, int minu){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		
		SharedPreferences.Editor editor = pref.edit();
		
		if(id_setted == TIME_DIALOG_ID_START){
			
			editor.putInt("sleep_time_start_hour", hora);
			editor.putInt("sleep_time_start_min", minu);
			
			editor.commit();
				
		}else if (id_setted == TIME_DIALOG_ID_STOP){
			
			editor.putInt("sleep_time_stop_hour", hora);
			editor.putInt("sleep_time_stop_min", minu);
			
			editor.commit();
						
		}
			
	}
	
    /**
     * Stores the hex string, then repaints at once so the chosen color shows without reopening the
     * screen.
     */
    private void saveColor(String color){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString("app_color", color);
		
		editor.commit();
		
		setBackGroundColor();
		
	}
	
    public void setBackGroundColor(){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		
		// The default blue matches the first list entry; Color.parseColor throws
		// IllegalArgumentException on a string it cannot parse.
		String color = pref.getString("app_color", "#3789b6");
		
		getListView().setBackgroundColor(Color.parseColor(color));
		
	}
}
