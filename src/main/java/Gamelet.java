import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows the game canvas and runs its loop.
 */
public final class Gamelet extends MIDlet {

	public static Gamelet instance;

	private GameCanvas canvas;

	public Gamelet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stop();
	}

	public static String getPropertyOrDefault(String key, String def) {
		String value = instance.getAppProperty(key);
		return value == null ? def : value;
	}
}
