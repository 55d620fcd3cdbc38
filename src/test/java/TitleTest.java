import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TitleTest {

	private GameDriver game;

	@After
	public void stopGame() {
		if (game != null)
			game.stop();
	}

	@Test
	public void startsThroughMusicQuestionToTheMenu() throws Exception {
		game = GameDriver.startAtMenu(false);
		assertEquals(0, game.get("GameManager", "currentState"));
		assertTrue((boolean) game.get("GameManager", "settingsLoaded"));
		byte[] save = (byte[]) game.get("GameCanvas", "saveData");
		assertEquals(1, save[40]);
		assertEquals(500, game.get("GameManager", "savedCounter"));
	}
}
