/*
 * Races track 0 of a purchased game, reached through the garage's track select, and waits for the
 * countdown to end. It checks driving, roadside blocks, the pause menu and the finish by setting
 * scene fields and reading the results back. The race helper stores its flag into soundEnabled
 * before the garage opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The race's jobs, from the garage's track select. */
public class RaceTest {

	private GameDriver game;

	@After
	public void stopGame() throws InterruptedException {
		if (game != null)
			game.stop();
	}

	/** Starts purchased, goes through the garage onto track 0 and waits for the countdown's end. */
	private void race(boolean fullVersion) throws Exception {
		game = GameDriver.startPurchased();
		game.set("GameManager", "soundEnabled", fullVersion);
		game.set("GameManager", "unlockedTrack", (byte) 0);
		game.enterGarage();
		game.press(GameDriver.FIRE);
		game.press(GameDriver.FIRE);
		game.waitFor(() -> game.scene().getClass().getName().equals("RaceScreen"), "the race");
		// The timer is still stopped when the race scene appears and starts only once the
		// countdown ends.
		assertFalse((boolean) game.get("RaceScreen", "timerRunning"));
		game.waitFor(() -> (boolean) game.get("RaceScreen", "timerRunning"), "the countdown");
	}

	private Object race(String field) {
		return game.get("RaceScreen", field, game.scene());
	}

	@Test
	public void drivesSteersAndBoosts() throws Exception {
		race(false);
		assertTrue((boolean) game.get("GameManager", "vibrationEnabled"));
		int start = (int) race("distance");
		game.frames(10);
		assertTrue((int) race("distance") > start);
		// Fuel stands at 19 while driving. A boost and 15 frames bring it to 6, and holding right
		// for 12 frames makes steerOffset negative.
		assertEquals((byte) 19, game.get("RaceScreen", "fuel"));
		game.press(GameDriver.FIRE);
		game.frames(15);
		assertEquals((byte) 6, game.get("RaceScreen", "fuel"));
		game.hold(GameDriver.RIGHT, 12);
		assertTrue((byte) race("steerOffset") < 0);
	}

	@Test
	public void roadsideBlocksAgeOneBandPerStep() throws Exception {
		race(true);
		game.frames(5);
		// One block just ahead; the rest far past the lap, so that none else is drawn.
		int ahead = (int) race("distance") + 200;
		// Math.max keeps at least one row, so rows[0] exists even on a track with no scenery.
		int[][] rows = new int[Math.max(1, ((int[][]) race("sceneryRows")).length)][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new int[] { i == 0 ? ahead : Integer.MAX_VALUE, 0, 0 };
		// The test keeps its own reference to rows, so it can read the block's age in rows[0][2]
		// afterwards.
		GameDriver.setField(game.scene(), "sceneryRows", rows);
		GameDriver.setField(game.scene(), "firstScenery", (short) 0);
		// ahead >> 10 is the block's step. With ahead at 10300 that step is 10, and the wait ends
		// at 14.
		game.waitFor(() -> (int) race("distanceKm") >= (ahead >> 10) + 4, "four steps past the block");
		// It leaves after seven steps, so four in it stands with an age of at most five.
		assertEquals((short) 0, race("firstScenery"));
		assertTrue(rows[0][2] <= 5);
	}

	@Test
	public void pauseResumesWithoutCountingAndQuits() throws Exception {
		race(true);
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor(() -> (boolean) race("paused") && !(boolean) race("menuSliding"), "the pause menu");
		long base = (long) game.get("RaceScreen", "timerBase");
		Thread.sleep(1000);
		game.press(GameDriver.FIRE);
		game.waitFor(() -> !(boolean) race("paused"), "the race to resume");
		// The one-second sleep while paused must add at least 1000 ms to timerBase, so the paused
		// time is left out of the race time.
		assertTrue((long) game.get("RaceScreen", "timerBase") - base >= 1000);
		game.press(GameDriver.LEFT_SOFT);
		game.waitFor(() -> (boolean) race("paused") && !(boolean) race("menuSliding"), "the pause menu");
		// UP moves from the resume row to the row whose confirm leads back to the title.
		game.press(GameDriver.UP);
		game.press(GameDriver.FIRE);
		game.waitFor(() -> game.get("GameManager", "currentState").equals(0), "the title");
	}

	@Test
	public void finishingFirstPaysUnlocksAndKeepsTheTime() throws Exception {
		race(true);
		// Near the line with every rival behind.
		game.frames(5);
		GameDriver.setField(game.scene(), "distance", 97000);
		game.waitFor(() -> (boolean) race("finished"), "the finish");
		assertEquals((byte) 1, race("placement"));
		game.waitFor(() -> game.get("GameManager", "currentState").equals(0), "the title after the results");
		// First place pays 2000 on top of the 500 written into the record, and it unlocks track 1.
		assertEquals(500 + 2000, game.get("GameManager", "money"));
		assertEquals((byte) 1, game.get("GameManager", "unlockedTrack"));
		byte[][] times = (byte[][]) game.get("GameManager", "bestTimes");
		// The best time written for track 0 was 10, so a time below it shows that the new one was
		// kept. save[48], first written as 7, now holds the saved unlock of 1.
		assertTrue(times[0][0] < 10);
		byte[] save = (byte[]) game.get("GameCanvas", "saveData");
		assertEquals(1, save[48]);
		assertEquals(times[0][0], save[101]);
	}
}
