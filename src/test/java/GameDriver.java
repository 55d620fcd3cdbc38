import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: starts the real Gamelet in MicroEmulator's Headless host (240x320 device, record
 * stores in files under user.home), presses keys on its canvas and reads the game's statics
 * through the emulator's class loader, the only one under which the game finds its resources.
 */
final class GameDriver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Messages the emulator showed, such as the URLs the game asked it to open. */
	static final List<String> messages = new ArrayList<>();

	static {
		Message.addListener((level, title, text, thrown) -> {
			synchronized (messages) {
				messages.add(text);
			}
		});
	}

	final MIDlet midlet;

	private final ClassLoader loader;

	private GameDriver(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Starts the game; with keepRecord false, on a record store of its own. */
	static GameDriver start(boolean keepRecord) throws Exception {
		if (!keepRecord)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--logCallLocation", "false", "--rms", "file", "--device",
				"org/microemu/device/large/device.xml", "Gamelet" });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		GameDriver game = new GameDriver(MIDletBridge.getCurrentMIDlet());
		game.waitFor(() -> game.canvas() != null && (int) game.get("GameManager", "currentState") == 0, "the title");
		return game;
	}

	/** Answers the music question with the left soft key and waits for the six-row menu. */
	static GameDriver startAtMenu(boolean keepRecord) throws Exception {
		return start(keepRecord).answerToMenu();
	}

	private GameDriver answerToMenu() {
		press(LEFT_SOFT);
		waitFor(() -> (boolean) get("TitleScreen", "startReady", scene())
				&& (boolean) get("TitleScreen", "menuActive", scene()), "press any key");
		press(FIRE);
		waitMenu();
		return this;
	}

	/** Waits until the title menu has slid in and takes keys. */
	void waitMenu() {
		waitFor(() -> get("GameManager", "currentState").equals(0) && scene() != null
				&& (boolean) get("TitleScreen", "menuShown", scene())
				&& !(boolean) get("TitleScreen", "selectionConfirmed", scene())
				&& (int) get("PurchaseScreen", "state") == 0, "the title menu");
	}

	/** Writes a completed purchase and the first-run defaults into the save record. */
	void writePurchase() {
		byte[] save = (byte[]) get("GameCanvas", "saveData");
		save[12] = 1; // purchases of item 1
		save[40] = 1; // settings written
		save[41] = (byte) 500; // money, little-endian
		save[42] = (byte) (500 >> 8);
		save[47] = 63; // all cars
		save[48] = 7; // all tracks
		for (int i = 0; i < 8; i++)
			save[101 + i * 3] = (byte) (10 + i * 5); // best times
		save[125] = 1;
		save[126] = 3;
		save[127] = 1; // full version
	}

	/** Starts behind the purchase check: the record is written before the music question is answered. */
	static GameDriver startPurchased() throws Exception {
		GameDriver game = start(false);
		game.writePurchase();
		return game.answerToMenu();
	}

	/** Confirms the title's start row, which opens the garage behind the purchase. */
	void enterGarage() {
		chooseRow(0);
		waitFor(() -> scene().getClass().getName().equals("GarageScreen"), "the garage");
		frames(1);
	}

	/** Picks title row (0 start, 1 music, 2 help, 3 link, 5 exit) from the top and confirms it. */
	void chooseRow(int row) {
		for (int i = 0; i < row; i++)
			press(DOWN);
		press(FIRE);
	}

	Object canvas() {
		return Display.getDisplay(midlet).getCurrent();
	}

	Object scene() {
		Object manager = get("GameCanvas", "manager", canvas());
		return get("GameManager", "currentScene", manager);
	}

	/** Presses and releases a key, each seen by the game's next frame. */
	void press(int key) {
		hold(key, 1);
	}

	/** Presses a key without waiting for a frame, for a key that ends the game. */
	void pressLast(int key) {
		invoke("keyPressed", key);
	}

	/** Holds a key down for the given number of frames. */
	void hold(int key, int frames) {
		invoke("keyPressed", key);
		frames(frames);
		invoke("keyReleased", key);
		frames(1);
	}

	/** Waits for the given number of frames. */
	void frames(int count) {
		int[] last = { (int) get("GameCanvas", "idleFrames") };
		int[] seen = { 0 };
		waitFor(() -> {
			int now = (int) get("GameCanvas", "idleFrames");
			if (now != last[0]) {
				seen[0]++;
				last[0] = now;
			}
			return seen[0] >= count;
		}, count + " frames");
	}

	void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 30000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A condition that cannot be read yet, while the MIDlet starts, does not hold. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	Object get(String className, String field) {
		return get(className, field, null);
	}

	Object get(String className, String field, Object target) {
		try {
			return field(className, field).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String className, String field, Object value) {
		try {
			field(className, field).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of a game object, such as a scene or a resource bin. */
	static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Calls a static method of a game class. */
	Object call(String className, String name, Class<?>[] types, Object... args) {
		try {
			Method m = type(className).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Class<?> type(String className) {
		try {
			return Class.forName(className, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the game loop, which destroys the MIDlet, and waits for both. */
	void stop() throws InterruptedException {
		List<Thread> loops = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
					loops.add(t.getKey());
		call("GameCanvas", "stop", new Class<?>[0]);
		for (Thread loop : loops)
			loop.join(10000);
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, "the MIDlet to be destroyed");
	}

	private Field field(String className, String name) throws NoSuchFieldException {
		Field f = type(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private void invoke(String name, int key) {
		try {
			Method m = canvas().getClass().getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			m.invoke(canvas(), key);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
