/*
 * Holds one colour-chooser entry: the constructor sets its id, colour name and swatch path, and
 * the getters only read them back.
 */
package com.galdaren.neobatterylite;

/**
 * One row of the colour chooser: its id, the colour's name and the drawable path of its swatch.
 */
public class ListaColor {

	protected long id;
	protected String color;
	protected String rutaImagen;

	public ListaColor(long id, String color, String rutaImagen) {
		this.id = id;
		this.color = color;
		this.rutaImagen = rutaImagen;
	}

	public long getId() {
		return id;
	}

	public String getColor() {
		return color;
	}

	public String getRutaImagen() {
		return rutaImagen;
	}
}
