package unnamed;

import com.mellerio.MainMidlet;

/**
 * Settings taken from the MIDlet's attributes (the JAD), and the SMS purchase switch, which
 * stands in for the phone's billing service: it answers unpaid, and only a test may change that.
 */
public class AppConfig {
	public static boolean showLink;
	public static boolean showExitLink;
	public static String linkUrl;
	public static int platformType;
	public static String synopsis;
	public static String extraText;
	public static String aboutText;

	/**
	 * What the billing service answered for each purchase; it answers unpaid, and nothing in the
	 * program sets it.
	 */
	static boolean[] purchased = new boolean[1];

	public static void loadConfig() {
		MainMidlet midlet = MainMidlet.instance;
		// Anything but exactly "true", a missing attribute included, leaves the link off.
		showLink = "true".equals(midlet.getAppProperty("Show-Link"));
		showExitLink = "true".equals(midlet.getAppProperty("Show-Exit-Link"));
		// A missing attribute leaves this and the other strings null.
		linkUrl = midlet.getAppProperty("Link-Url");
		platformType = GameScreen.parseInt(midlet.getAppProperty("Platform-Type"));
		synopsis = midlet.getAppProperty("Synopsis");
		extraText = midlet.getAppProperty("Operation-Text");
		aboutText = midlet.getAppProperty("About-Text");
	}

	/**
	 * The SMS purchase check of the 正版验证 screen: true only once the purchase is paid.
	 */
	public static boolean isEnabled(int item) {
		// Only index 0 exists; any other item throws ArrayIndexOutOfBoundsException.
		return purchased[item];
	}
}
