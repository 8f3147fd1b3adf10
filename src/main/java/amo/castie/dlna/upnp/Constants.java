/*
 * Compile-time constants: the app's version text and a debug flag, set to false.
 */
package amo.castie.dlna.upnp;

public class Constants {
	public static final String castieVer = "0.9.8";
	public static final boolean isDebug = false;
}
