/*
 * Walks the title menu's rows by key presses on the running game and checks the fields and save
 * bytes each choice leaves: the music dialog, the help pages, the link page, an order that cannot
 * be paid, and exit. GameDriver reads and sets fields by class name, and fields of the current
 * screen are read with game.scene() as the instance. The @After hook stops whatever driver is
 * still held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The title screen's jobs, each through the real Gamelet. */
public class TitleTest {

	private GameDriver game;

	@After
	public void stopGame() throws InterruptedException {
		if (game != null)
			game.stop();
	}

	private byte[] save() {
		return (byte[]) game.get("GameCanvas", "saveData");
	}

	@Test
	public void startsThroughMusicQuestionToTheMenu() throws Exception {
		game = GameDriver.startAtMenu(false);
		assertEquals(0, game.get("GameManager", "currentState"));
		assertTrue((boolean) game.get("GameManager", "musicOn"));
		assertEquals(1, save()[40]);
		assertEquals(500, game.get("GameManager", "money"));
	}

	@Test
	public void musicDialogTogglesAndSetsVolume() throws Exception {
		game = GameDriver.startAtMenu(false);
		game.chooseRow(1);
		// Keys are pressed only once musicOpen is set, so they reach the dialog and not the menu.
		game.waitFor(() -> (boolean) game.get("TitleScreen", "musicOpen", game.scene()), "the music dialog");
		game.press(GameDriver.UP);
		assertFalse((boolean) game.get("GameManager", "musicOn"));
		assertEquals(0, game.get("GameCanvas", "volume"));
		game.press(GameDriver.DOWN);
		assertTrue((boolean) game.get("GameManager", "musicOn"));
		// RIGHT raises the level from the default 3 to 4, and the canvas volume follows at 16 per
		// level.
		game.press(GameDriver.RIGHT);
		assertEquals((byte) 4, game.get("GameManager", "musicVolume"));
		assertEquals(64, game.get("GameCanvas", "volume"));
		game.press(GameDriver.LEFT);
		game.press(GameDriver.LEFT);
		assertEquals((byte) 2, game.get("GameManager", "musicVolume"));
		// FIRE closes the dialog and writes the music flag to byte 125 and the level, now 2, to
		// byte 126.
		game.press(GameDriver.FIRE);
		assertFalse((boolean) game.get("TitleScreen", "musicOpen", game.scene()));
		assertEquals(1, save()[125]);
		assertEquals(2, save()[126]);
	}

	@Test
	public void helpPagesClampAndClose() throws Exception {
		game = GameDriver.startAtMenu(false);
		game.chooseRow(2);
		game.waitFor(() -> (boolean) game.get("TitleScreen", "helpOpen", game.scene()), "the help pages");
		assertEquals(2, game.get("TitleScreen", "pageCount"));
		// LEFT on the first page and RIGHT on the last both leave pageIndex where it is, keeping
		// it in 0 to pageCount - 1.
		game.press(GameDriver.LEFT);
		assertEquals(0, game.get("TitleScreen", "pageIndex"));
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.RIGHT);
		assertEquals(1, game.get("TitleScreen", "pageIndex"));
		game.press(GameDriver.LEFT);
		assertEquals(0, game.get("TitleScreen", "pageIndex"));
		game.press(GameDriver.RIGHT_SOFT);
		assertFalse((boolean) game.get("TitleScreen", "helpOpen", game.scene()));
		// Closing the help also releases its loaded text.
		assertNull(game.get("TitleScreen", "textData"));
	}

	@Test
	public void linkPageAsksForTheSiteAndReturns() throws Exception {
		game = GameDriver.startAtMenu(false);
		game.chooseRow(3);
		assertEquals(0x4405, game.get("PurchaseScreen", "state"));
		game.press(GameDriver.FIRE);
		game.waitFor(() -> (int) game.get("PurchaseScreen", "state") == 0, "the title after the link");
		assertEquals(3, game.get("SmsSender", "status"));
		// The shared message list is scanned while holding its lock, so the stream does not run
		// against concurrent changes.
		game.waitFor(() -> {
			synchronized (GameDriver.messages) {
				return GameDriver.messages.stream().anyMatch(m -> m.endsWith("http://wap.play.example/001.aspx?sid=000000"));
			}
		}, "the URL request");
		// The menu is still on row 3.
		game.press(GameDriver.FIRE);
		assertEquals(0x4405, game.get("PurchaseScreen", "state"));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, game.get("PurchaseScreen", "state"));
	}

	@Test
	public void orderWithoutSmsEndsUnpaid() throws Exception {
		game = GameDriver.startAtMenu(false);
		game.chooseRow(0);
		assertEquals(0x4401, game.get("PurchaseScreen", "state"));
		game.press(GameDriver.FIRE);
		// Status 4 marks the order that could not be sent; FIRE then returns to the title.
		game.waitFor(() -> (int) game.get("SmsSender", "status") == 4, "the failed order");
		game.press(GameDriver.FIRE);
		assertEquals(0, game.get("PurchaseScreen", "state"));
		// Key 132 slot 1 stays 0, where a purchase sets 1 in SaveTest, and key 68, the four bytes
		// at offset 4, holds 1.
		assertEquals(0, game.call("GameCanvas", "readSaveValue", new Class<?>[] { int.class, int.class }, 132, 1));
		assertEquals(1, game.call("GameCanvas", "readSaveValue", new Class<?>[] { int.class, int.class }, 68, 0));
		assertEquals((byte) 1, game.get("GameManager", "ownedCars"));
		assertFalse((boolean) game.get("GameManager", "soundEnabled"));
		game.waitMenu();
	}

	@Test
	public void exitSavesAndDestroysTheMidlet() throws Exception {
		game = GameDriver.startAtMenu(false);
		game.set("GameManager", "musicVolume", (byte) 5);
		// Five DOWN presses move the cursor from row 0 to row 5, the exit row.
		for (int i = 0; i < 5; i++)
			game.press(GameDriver.DOWN);
		game.pressLast(GameDriver.FIRE);
		game.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(game.midlet) == null, "the MIDlet to be destroyed");
		assertTrue((boolean) game.get("GameCanvas", "stopped"));
		// Byte 126 holding the 5 set directly above shows that exit saves the music level.
		assertEquals(5, save()[126]);
		// Nulled so the @After hook does not stop a destroyed game.
		game = null;
	}
}
