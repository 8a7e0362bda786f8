package com.galdaren.admobhelperneoadn;

import android.app.Activity;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Same as AdMobHelperGaldaren but expects RelativeLayouts. Subclasses must set a layout holding
 * layoutVisible, layoutAdmob and textClose before calling adMobGaldaren.
 */
public class AdMobHelperGaldarenRel extends Activity {

	private AdView adView;

	private InterstitialAd interstitial;

	private boolean recargar;

	private boolean maxTimerFinishInters;

	private CountDownTimer timerInters;
	
	private static final String AD_UNIT_ID="ca-app-pub-0000000000000000/0000000000";
	private static final String MY_AD_UNIT_ID="ca-app-pub-0000000000000000/1111111111";

	public void adMobGaldaren( String AD_BANNER ){
		// Create an ad.
		adView = new AdView( this );
		adView.setAdUnitId( AD_BANNER );
		adView.setAdSize( AdSize.BANNER );

		// Both casts fail unless these ids are RelativeLayouts in the current content view.
		final RelativeLayout layout_vis = (RelativeLayout)findViewById( R.id.layoutVisible );
		
		RelativeLayout layout = (RelativeLayout)findViewById(
				R.id.layoutAdmob );
		
		TextView tv_close = (TextView)findViewById( R.id.textClose );
		tv_close.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing only sets layoutVisible to GONE, and nothing is destroyed.
				if( layout_vis.getVisibility() == RelativeLayout.VISIBLE )
					layout_vis.setVisibility( RelativeLayout.GONE );
			}
		} );
		layout.addView( adView );
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// Start loading the ad in the background.
		adView.loadAd( adRequest );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if( adView != null ){
			adView.resume();
		}
		
	}

	@Override
	public void onPause() {
		// adView stays null until adMobGaldaren runs, so every lifecycle hook checks it.
		if( adView != null ){
			adView.pause();
		}
		super.onPause();
		
	}
	
	@Override
	public void onDestroy() {
		if( adView != null ){
			adView.destroy();
		}
		// Ends the interstitial's retries with the activity.
		maxTimerFinishInters = true;
		if( timerInters != null ){
			timerInters.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Waits 3 s, then requests the interstitial.
	 */
	public void firstDelayIntersticialToLoad( final String AD_INTERS ){
		new CountDownTimer(3000, 1000){

			@Override
			public void onFinish() {						
				loadBannerInterstitial( AD_INTERS );				
			}

			@Override
			public void onTick(long arg0) {
				//Función que a cada cambio en el tiempo se lanza	
			}
		}.start();	
	}
	
	
	public void loadBannerInterstitial( String AD_INTERS ){
		
		// Reset before the new 30 s window starts, because an expired earlier window would block
		// every show.
		maxTimerFinishInters = false;
		

		//Conteo del evento en intersticial
		timerIntersDeactivate();
		
		interstitial = new InterstitialAd( this );

		// Insert the Ad Unit ID
		interstitial.setAdUnitId( AD_INTERS );

		AdRequest adRequest = new AdRequest.Builder()
		.build();

		// Load ads into Interstitial Ads
		interstitial.loadAd( adRequest );
		// The first show attempt comes 1.5 s after the request.
		try{
			loadBannerTimer();
		}catch( Exception e ){
		}
	}

	/**
	 * Needs loadBannerInterstitial first, or interstitial is null. Retries every 1.5 s until
	 * loaded or the 30 s window closes, about 20 tries.
	 */
	public void displayInterstitial(){
		// If the ad is loaded, show the interstitial; otherwise retry after a delay.
		if( interstitial.isLoaded() ){
			try{
				interstitial.show();
			}catch( Exception e ){

			}
		}else{
			Log.e( "Interstitial", "noloaded" );
			loadBannerTimer();
		}
	}
	
	public void loadBannerTimer(){

		new CountDownTimer(1500, 1000 ){

			@Override
			public void onFinish() {
				if( !maxTimerFinishInters )
					displayInterstitial();
			}

			@Override
			public void onTick(long arg0) {

			}
		}.start();
	}
	
	
	/**
	 * True when SDK_INT is at least 9. Logs the level either way.
	 */
	public boolean androidMayorQue22(){
		 int currentapiVersion = Build.VERSION.SDK_INT;
		boolean value = false;
		
		if ( currentapiVersion >= 9 ){
			 value = true;
		    Log.i( "VERSION" , "MAYOR: " + currentapiVersion );
		} else {
			 value = false;
			 Log.i( "VERSION" , "MENOR: " + currentapiVersion );
		}
		return value;
	}
	
	//Activa el timer para contar los eventos del intersticial
	//Una vez finalizado no accede al metodo displayInterstitial
		protected void timerIntersDeactivate(){
			// A new load starts a new 30 s window: an earlier one must not close it.
			if( timerInters != null ){
				timerInters.cancel();
			}
			timerInters = new CountDownTimer(30000, 1000 ){

				@Override
				public void onFinish() {
					// Ends the retry loop started by loadBannerTimer.
					maxTimerFinishInters = true;
				}

				@Override
				public void onTick(long arg0) {

				}
			}.start();
		}

}
