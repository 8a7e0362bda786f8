/*
 * Wraps one SQLite table whose rows hold a start date, an end date and a total, all stored as text
 * and keyed by an autoincrement _id. The nested helper creates the table on first open, and on a
 * version change it drops and recreates the table, losing every row. abrir must run before any
 * query, insert, update or delete, since those use the db field it sets; cerrar closes through the
 * helper. Row lookups build their where clause by appending the numeric id to "_id=".
 */
package com.galdaren.neobatterylite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AdaptadorBD {
	public static final String KEY_FECHA = "fecha";
	public static final String KEY_FECHA_FIN = "fechafin";
	public static final String KEY_TOTAL = "total";
	public static final String KEY_IDFILA = "_id";

	private static final String TAG = "AdaptadorBD";

	private static final String NOMBRE_BASEDATOS = "MiBD";
	private static final String TABLA_BASEDATOS = "listafechas";
	private static final int VERSION_BASEDATOS = 1;

	// Sentencia SQL para crear la base de datos
	private static final String CREAR_BASEDATOS = "create table " + TABLA_BASEDATOS + " (" + KEY_IDFILA + " integer primary key autoincrement, " + KEY_FECHA + " text not null, " + KEY_FECHA_FIN + " text not null, " + KEY_TOTAL + " text not null);";
	private final Context context;

	private final DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public AdaptadorBD (Context ctx){
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Opening helper bound to the name and version above; raising VERSION_BASEDATOS makes the next
	 * open run onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context) {
			super(context, NOMBRE_BASEDATOS, null, VERSION_BASEDATOS);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				db.execSQL(CREAR_BASEDATOS);
			} catch(SQLException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Actualizando base de datos de versión " + oldVersion + " a " + newVersion + ", lo que destruirá todos los viejos datos");
			db.execSQL("DROP TABLE IF EXISTS " + TABLA_BASEDATOS);
			onCreate(db);
		}
	}    

	//---abrir la base de datos---
	public AdaptadorBD abrir() throws SQLException {
		// Returns this so a caller can chain, for example new
		// AdaptadorBD(ctx).abrir().insertarFecha(a, b, c).
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//---cerrar base de datos---
	public void cerrar() {
		DBHelper.close();
	}

	//---inserta la fecha en la lista---
	public long insertarFecha(String fecha, String fechafin, String total) {
		ContentValues valoresIniciales = new ContentValues();
		valoresIniciales.put(KEY_FECHA, fecha);
		valoresIniciales.put(KEY_FECHA_FIN, fechafin);
		valoresIniciales.put(KEY_TOTAL, total);
		// insert returns the new row id, or -1 if the row was not stored.
		return db.insert(TABLA_BASEDATOS, null, valoresIniciales);
	}

	//---eliminar una fecha en particular---
	public boolean borrarFecha(long idFila) {
		// True only when at least one row matched the id; an unknown id gives false.
		return db.delete(TABLA_BASEDATOS, KEY_IDFILA + "=" + idFila, null) > 0;
	}

	//---elimina toda la base de datos---
	public void borrarListaFechas() {
		// Removes database files by name instead of running SQL; any exception from the second
		// delete is ignored.
		context.deleteDatabase(TABLA_BASEDATOS);
		try{
			context.deleteDatabase(NOMBRE_BASEDATOS);
		}catch(Exception e){
			
		}
	}

	//---recuperar todas las fechas---
	public Cursor obtenerListaFechas() {
		// Returns every row with all four columns, in no set order since no sort is given; the
		// caller owns the cursor and closes it.
		return db.query(TABLA_BASEDATOS, new String[] { KEY_IDFILA, KEY_FECHA, KEY_FECHA_FIN, KEY_TOTAL}, null, null, null, null, null);
	}

	//---recuperar fecha---
	public Cursor obtenerFecha(long idFila) throws SQLException {
		// The leading true asks for distinct rows; because _id is unique, this matches zero or one
		// row.
		Cursor cursorMiBD = db.query(true, TABLA_BASEDATOS, new String[] { KEY_IDFILA, KEY_FECHA, KEY_FECHA_FIN, KEY_TOTAL }, KEY_IDFILA + "=" + idFila, null, null, null, null, null);
		if (cursorMiBD != null) {
			// Moving to the first row lets the caller read columns at once; with no match,
			// moveToFirst returns false and the cursor is empty.
			cursorMiBD.moveToFirst();
		}
		return cursorMiBD;
	}

	//---actualizar fecha---
	public boolean actualizarFecha(long idFila, String fecha, String fechafin, String total) {
		ContentValues args = new ContentValues();
		args.put(KEY_FECHA, fecha);
		args.put(KEY_FECHA_FIN, fechafin);
		args.put(KEY_TOTAL, total);
		// Rewrites all three text columns together; false when no row has that id.
		return db.update(TABLA_BASEDATOS, args, KEY_IDFILA + "=" + idFila, null) > 0;
	}  

}
