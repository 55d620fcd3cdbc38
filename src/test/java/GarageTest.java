/*
 * Runs the garage on a game whose save record already holds a purchase, with only car 0 owned and
 * a chosen amount of money. It presses keys through GameDriver and reads the game's statics and
 * the garage scene's fields back. Each test starts its own game on a fresh record, and stopGame
 * ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The garage's jobs, behind the purchase check. */
public class GarageTest {

	private GameDriver game;

	@After
	public void stopGame() throws InterruptedException {
		// A test that failed while starting leaves game null, and then there is nothing to stop.
		if (game != null)
			game.stop();
	}

	/** Starts purchased with only car 0 owned and the given money, and opens the garage. */
	private void openGarage(int money) throws Exception {
		game = GameDriver.startPurchased();
		// ownedCars acts as a bit mask here: 1 holds only car 0, and buying car 1 turns it into 3.
		game.set("GameManager", "ownedCars", (byte) 1);
		game.set("GameManager", "money", money);
		game.enterGarage();
	}

	private Object garage(String field) {
		return game.get("GarageScreen", field, game.scene());
	}

	private void spin(int key) {
		game.press(key);
		// The next key is pressed only once the turntable has stopped.
		game.waitFor(() -> !(boolean) garage("animating"), "the turntable");
	}

	@Test
	public void buysACarWithMoneyButNotADearerOne() throws Exception {
		openGarage(5000);
		spin(GameDriver.RIGHT);
		assertEquals((byte) 1, garage("赛车序号"));
		game.press(GameDriver.FIRE);
		assertEquals((byte) 3, game.get("GameManager", "ownedCars"));
		// Car 1 took 3000 of the 5000, leaving 2000, which is too little for car 2. The second
		// confirm therefore sets 金钱不足 and changes neither the cars nor the money.
		assertEquals(2000, game.get("GameManager", "money"));
		spin(GameDriver.RIGHT);
		game.press(GameDriver.FIRE);
		assertTrue((boolean) garage("金钱不足"));
		assertEquals((byte) 3, game.get("GameManager", "ownedCars"));
		assertEquals(2000, game.get("GameManager", "money"));
	}

	@Test
	public void buysAndEquipsAnEngine() throws Exception {
		openGarage(5000);
		assertEquals((short) 180, game.get("GarageScreen", "最大速度"));
		game.press(GameDriver.RIGHT_SOFT);
		game.waitFor(() -> (boolean) garage("可选择"), "the parts");
		game.press(GameDriver.FIRE);
		game.waitFor(() -> (boolean) garage("菜单就绪"), "the engine menu");
		game.press(GameDriver.DOWN);
		game.press(GameDriver.FIRE);
		// The engine row below the top costs 925 and, once equipped, raises 最大速度 from 180 to 198.
		assertEquals(5000 - 925, game.get("GameManager", "money"));
		assertTrue(((boolean[]) game.get("GameManager", "ownedParts"))[0]);
		assertEquals((byte) 1, ((byte[][]) game.get("GameManager", "equippedParts"))[0][0]);
		assertEquals((short) 198, game.get("GarageScreen", "最大速度"));
	}

	@Test
	public void startsOnlyAnUnlockedTrack() throws Exception {
		openGarage(500);
		game.set("GameManager", "unlockedTrack", (byte) 0);
		game.press(GameDriver.FIRE);
		game.waitFor(() -> garage("阶段").equals((byte) 1), "track select");
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.FIRE);
		game.frames(2);
		assertEquals(32, game.get("GameManager", "currentState"));
		game.press(GameDriver.LEFT);
		game.press(GameDriver.FIRE);
		game.waitFor(() -> game.get("GameManager", "currentState").equals(33), "the race");
		assertEquals((byte) 0, game.get("GameManager", "selectedTrack"));
	}
}
