/*
 * Turns an hour and minute into one HHMM-style integer by joining the hour's digits with a
 * two-digit minute, so times can be compared as plain numbers. All three methods share this step.
 * The stop variant also moves a stop time that falls before the start up to 2400.
 */
package com.galdaren.neobatterylite;

import android.app.Activity;

public class appHelper {
	
	 /**
	  * Stored by the second constructor; the no-argument constructor leaves it null.
	  */
	 private Activity activity;
	
	public appHelper(){}
	
	public appHelper(Activity activity){
		this.activity = activity;
	}
	
	@SuppressWarnings("static-access")
	public int convertCorrectString(int hourOfDay,int minute){
		
		int finalInt=0;
		
		// Minutes below 10 get a leading zero, so 7:05 becomes "705" and then 705, not 75; 14:30
		// gives 1430.
		if(minute < 10) {
			
			String sMin = "0";
			String stringFinal;
			
			sMin += String.valueOf(minute);
			stringFinal = String.valueOf(hourOfDay);
			stringFinal += sMin;
			
			finalInt = Integer.parseInt(stringFinal);
			
		}else {
			
			String sMin = String.valueOf(minute);
			String stringFinal;
			
			stringFinal = String.valueOf(hourOfDay);
			
			stringFinal += sMin;
			
			finalInt = Integer.parseInt(stringFinal);
		}
		
		
		return finalInt;
		
	}
	
	@SuppressWarnings("static-access")
	public int convertCorrectStartString(int hourOfDay,int minute,int actualHour){
		
		
		int finalInt=0;
		
			if(minute < 10) {
			
				String sMin = "0";
				String stringFinal;
			
				sMin += String.valueOf(minute);
				stringFinal = String.valueOf(hourOfDay);
				stringFinal += sMin;
			
				finalInt = Integer.parseInt(stringFinal);
			
			}else {
			
				String sMin = String.valueOf(minute);
				String stringFinal;
			
				stringFinal = String.valueOf(hourOfDay);
				stringFinal += sMin;
				
				finalInt = Integer.parseInt(stringFinal);
			}
			
		
		return finalInt;
		
	}
	
	@SuppressWarnings("static-access")
	public int convertCorrectStopString(int hourOfDay,int minute,int actualHour,int startAlarm){
		
		
		int finalInt=0;
		
		if(minute < 10) {
			
			String sMin = "0";
			String stringFinal;
			
			sMin += String.valueOf(minute);
			stringFinal = String.valueOf(hourOfDay);
			stringFinal += sMin;
			
			finalInt = Integer.parseInt(stringFinal);
			
		}else {
			
			String sMin = String.valueOf(minute);
			String stringFinal;
			
			stringFinal = String.valueOf(hourOfDay);
			
			stringFinal += sMin;
			
			finalInt = Integer.parseInt(stringFinal);
		}
		
		// Si la parada queda antes del inicio, se lleva al final del día (2400).
		if(startAlarm < 2359){
			if(finalInt < startAlarm){
				if(actualHour < 2359){
					finalInt = 2400;
				}
			}
		}
		
		return finalInt;
		
	}
	
}
