/*
 * Checks the save record through GameDriver's reflective get, set and call helpers: a purchase
 * kept across a restart, the defaults a first run writes once, and how a key and slot pick bytes.
 * The @After hook stops any driver still held, so tests that stop the game themselves null the
 * field first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Saved progress and the save record's layout. */
public class SaveTest {

	private static final Class<?>[] INT_INT = { int.class, int.class };

	private GameDriver game;

	@After
	public void stopGame() throws InterruptedException {
		if (game != null)
			game.stop();
	}

	/**
	 * A key holds a byte offset above its low four bits and a width in them, and the slot adds
	 * slot times width: 660 is 41 << 4 | 4, four bytes from offset 41, so read(132, 1) covers
	 * bytes 12 to 15.
	 */
	private int read(int key, int slot) {
		return (int) game.call("GameCanvas", "readSaveValue", INT_INT, key, slot);
	}

	private void write(int value, int key, int slot) {
		game.call("GameCanvas", "writeSaveValue", new Class<?>[] { int.class, int.class, int.class }, value, key, slot);
	}

	@Test
	public void progressPersistsToTheNextStart() throws Exception {
		game = GameDriver.startPurchased();
		game.set("GameManager", "ownedCars", (byte) 1);
		game.set("GameManager", "money", 5000);
		game.enterGarage();
		game.press(GameDriver.RIGHT);
		// Waits for the turntable to stop so the two FIRE presses act on the car it turned to.
		game.waitFor(() -> !(boolean) game.get("GarageScreen", "animating", game.scene()), "the turntable");
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.frames(2);
		game.stop();

		// A fresh start must show the purchase: 5000 money falls to 2000, and slot 1 of key 132
		// now holds 1.
		game = GameDriver.startAtMenu(true);
		assertEquals(2000, game.get("GameManager", "money"));
		assertEquals((byte) 3, game.get("GameManager", "ownedCars"));
		assertEquals((byte) 1, game.get("GameManager", "selectedCar"));
		assertEquals((byte) 7, game.get("GameManager", "unlockedTrack"));
		assertEquals(1, read(132, 1));
	}

	@Test
	public void firstRunWritesTheDefaultsOnce() throws Exception {
		game = GameDriver.startAtMenu(false);
		byte[] save = (byte[]) game.get("GameCanvas", "saveData");
		assertEquals(1, save[40]);
		assertEquals(500, read(660, 0));
		assertEquals(1, save[47]);
		assertEquals(0, save[48]);
		for (int i = 0; i < 8; i++)
			assertEquals(10 + 5 * i, save[101 + 3 * i]);
		assertEquals(3, save[126]);
		assertEquals(0, save[127]);
		// 48 is 16 per step of the stored level 3 in byte 126, as TitleTest sees level 4 give 64.
		assertEquals(48, game.get("GameCanvas", "volume"));
		assertFalse((boolean) game.get("GameManager", "soundEnabled"));
		game.stop();
		// With the marker set, loading reads the record instead of writing defaults.
		write(1234, 660, 0);
		game.call("GameManager", "loadSettings", new Class<?>[0]);
		assertEquals(1234, game.get("GameManager", "money"));
		// Nulled so the @After hook does not stop the game a second time.
		game = null;
	}

	@Test
	public void saveKeysAreOffsetAndWidthLittleEndian() throws Exception {
		game = GameDriver.start(false);
		game.stop();
		byte[] save = new byte[137];
		game.set("GameCanvas", "saveData", save);
		write(0x12345678, 660, 0);
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, java.util.Arrays.copyOfRange(save, 41, 45));
		assertEquals(0x12345678, read(660, 0));
		// A slot moves the offset by slots times the width; width 1 keeps the low byte only.
		write(0x1ff, 785, 3);
		// 785 is 49 << 4 | 1, so slot 3 lands on 49 + 3 = 52 and the bits above the low byte of
		// 0x1ff are dropped.
		assertEquals((byte) 0xff, save[52]);
		assertEquals(0, save[53]);
		assertEquals(255, read(785, 3));
		// Bytes past 137 are neither written nor read; a value across the end is cut there.
		write(-1, 135 << 4 | 4, 0);
		// Only bytes 135 and 136 lie inside the record, so the -1 written there reads back as
		// 0xffff.
		assertEquals(0xffff, read(135 << 4 | 4, 0));
		write(7, 137 << 4 | 1, 0);
		assertEquals(0, read(137 << 4 | 1, 0));
		assertEquals((byte) 0, game.call("GameCanvas", "readSaveByte", new Class<?>[] { int.class }, 140 << 4));
		game = null;
	}
}
