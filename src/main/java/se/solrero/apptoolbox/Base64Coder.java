package se.solrero.apptoolbox;

import android.util.Base64;

/*
 * Decodes the Base64 data of the images that the page sends to print.
 */
public class Base64Coder {

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
