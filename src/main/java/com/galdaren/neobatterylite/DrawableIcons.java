/*
 * Picks the drawable resource for the battery icon from a charge level and a status code, and
 * restarts the AnimationDrawable shown in an ImageView.
 */
package com.galdaren.neobatterylite;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.widget.ImageView;

public class DrawableIcons {

	/**
	 * Keeps its value between calls. An unmatched status, or a negative level with status 0,
	 * returns the previous choice, which is 0 on a new instance.
	 */
	int animation;
	
	private final Activity activity;
	
	public DrawableIcons(Activity act) {
		activity = act;
	}
	
	public int getAnimation(int lvl, int status){
		Log.v("DrawableIcon", "lvl: "+lvl+", status: "+status);
		// Status 0 maps the level to a static icon. For example, 60 fails >75, passes >=55 and
		// gives ic_bat_03; exactly 75 also lands there.
		if(status==0){
			if(lvl>75)
		    	animation = R.drawable.ic_bat_04;
			else if(lvl>=55)
				animation = R.drawable.ic_bat_03;
			else if(lvl>=20)
				animation = R.drawable.ic_bat_02;
			else if(lvl>=5)
				animation = R.drawable.ic_bat_01;
			else if(lvl>=0)
				animation = R.drawable.ic_bat_00;
			
		}
		else if(status==1){
			animation = R.drawable.ani_charging;

		}
		else if(status==-1){
			animation = R.drawable.ani_discharging;

		}
		else if(status==2){
			animation = R.drawable.ani_full;
		}
		return animation;
	}
	
	public void animarImagen(ImageView view) {
		AnimationDrawable frame = (AnimationDrawable) view.getDrawable();

		if (frame.isRunning()) {
			frame.stop();
			frame.start();
		}
		else{
			frame.stop();
			frame.start();
		}
		
	}
	
	private int serviceRunning() {
        AlarmBaseController abc = new AlarmBaseController();
 
        Log.d("ServiceStatus", "" + abc.getStatus());
        return abc.getStatus(); 
    }
}
