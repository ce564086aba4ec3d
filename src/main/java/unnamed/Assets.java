/*
 * Holds comma-separated lists of image paths as shared string constants.
 */
package unnamed;

public final class Assets {
	   public static final String menuParts = "/menuparts.png,/motogplogo.png" + "" + "";
	   public static final String wheelParts = "/motowheel.png,/motoshadow.png";
}
