import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car of the light traffic in the track's traffic bands. When the player enters a band, one
 * car from the fly-by strips of the car bin (entries 24 to 29) appears ahead on a side lane and
 * drives at half the player's pace until it falls out of view behind. It is placed on the road
 * from its gap to the player, as Racer places the rivals.
 */
public final class BonusItem {

	private RaceScreen game;

	/** Gap to the player, as Racer.gap: above 0 ahead, drawn before the player's car. */
	public int distance;

	private int band = -1;

	private int lastBand = -1;

	private int position;

	private int lane;

	private Image strip;

	private int screenX, screenY, cell;

	public BonusItem(RaceScreen game) {
		this.game = game;
	}

	public void onEnter() {
		int[][] bands = game.trafficBands[GameManager.selectedTrack];
		if (band < 0) {
			for (int i = 0; i < bands.length; i++) {
				if (i != lastBand && game.distance >= bands[i][0] && game.distance < bands[i][1]) {
					band = lastBand = i;
					position = game.distance + 3000;
					lane = (i & 1) == 0 ? 3 : -3;
					strip = game.carBin.getCachedImage(24 + GameUtil.randomInRange(0, 5));
				}
			}
			if (band < 0)
				return;
		}
		position += game.speed;
		distance = position - game.distance;
		// Out of view behind the player, or past the band's end: the car leaves the road.
		if (distance < -600 || position >= bands[band][1]) {
			dispose();
			return;
		}
		// Rises 54 px over a gap of 5000 and takes a farther cell every 1250, beyond 5000 unseen.
		screenY = game.carY - (distance > 0 ? Math.min(distance, 5000) * 54 / 5000 : distance * 48 / 600);
		cell = distance > 0 ? Math.min(3, distance / 1250) : 0;
		screenX = 120 - (lane - game.steerOffset) * ((screenY - 212 >> 1) * 3 + 24) / 6;
	}

	public void onPaint(Graphics g) {
		if (band >= 0 && distance <= 5000)
			GameUtil.drawSheetCell(strip, cell, strip.getWidth() >> 2, strip.getHeight(), screenX, screenY, 33, (byte) 0);
	}

	public void dispose() {
		band = -1;
		distance = 0;
		strip = null;
	}
}
