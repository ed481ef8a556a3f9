/*
 * Holds the skin name strings black and blue as shared constants.
 */
package de.belvodor.aWARemotePro;

public class SkinValues {

	public static final String SKIN_NAME_BLACK = "black";
	public static final String SKIN_NAME_BLUE = "blue";
}
