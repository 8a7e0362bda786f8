/*
 * Feeds a list of ListaColor entries to a list view, one row per entry, built from the
 * row_item_color layout. getView reuses a recycled row when one is given. It sets the row's image
 * from the resource name the entry carries and its text from the entry's color name, then paints
 * the image background for five known names.
 */
package com.galdaren.neobatterylite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapListaColor extends BaseAdapter {

	protected Activity activity;
	/**
	 * The list is assigned, not copied, so the adapter reads whatever the caller's list holds at
	 * each call.
	 */
	protected ArrayList<ListaColor> items;

	public AdapListaColor(Activity activity, ArrayList<ListaColor> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the entry itself, so two entries with the same getId give equal ids.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

        // A row is inflated only when no recycled one is given; a recycled row keeps its earlier
        // image background unless one of the five names below overwrites it.
        if( convertView == null ){
			LayoutInflater inf = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inf.inflate( R.layout.row_item_color, null );
		}

        ListaColor dir = items.get( position );

		// ImageView color
		ImageView color = (ImageView) vi.findViewById( R.id.image_color );
		// With no type argument, the name from getRutaImagen must carry its own type part, such as
		// "drawable/x"; getIdentifier returns 0 when nothing matches.
		int imageResource = activity.getResources().getIdentifier(
				dir.getRutaImagen(), null, activity.getPackageName() );
		color.setImageDrawable(activity.getResources()
				.getDrawable( imageResource ) );
				
		// TextView nombre
		TextView name = (TextView) vi.findViewById( R.id.text_color );
		name.setText(dir.getColor() );
		String nombre = dir.getColor();
		// Matching ignores case, so "blue" and "Blue" both take this branch; any name outside the
		// five sets no background.
		if( nombre.equalsIgnoreCase("BLUE") ) {
			color.setBackgroundColor( Color.parseColor("#3789b6"));
			Log.i( "Color", "BLUE" );
		}else if( nombre.equalsIgnoreCase("PINK") ) { 
			color.setBackgroundColor ( Color.parseColor("#f4bbf0")); 
			Log.i( "Color", "PINK" );
		}else if( nombre.equalsIgnoreCase("GREEN") ) {
			color.setBackgroundColor ( Color.parseColor("#46c54a")); 
			Log.i( "Color", "GREEN" );
		}else if( nombre.equalsIgnoreCase("RED") ) {
			color.setBackgroundColor ( Color.parseColor("#da6a6a"));
			Log.i( "Color", "RED" );
		}else if( nombre.equalsIgnoreCase("GREY") ) {
			color.setBackgroundColor ( Color.parseColor("#8f8f8f"));
			Log.i( "Color", "GREY" ); 
		}
		return vi;
	}
}
