import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Key flags of the current frame and the drawing, random and release helpers that every scene
 * shares. All members are static.
 */
public final class GameUtil {

	private static Random random = new Random(System.currentTimeMillis());

	/** Up (-1, '2'), once per press. */
	public static boolean upPressed;

	/** Down (-2, '8'), once per press. */
	public static boolean downPressed;

	/** Left (-3, '4'), once per press. */
	public static boolean leftPressed;

	/** Right (-4, '6'), once per press. */
	public static boolean rightPressed;

	/** Fire (-5, '5') and the left soft key (-6) that the dialogs label as confirm. */
	public static boolean confirmPressed;

	public static boolean leftSoftPressed;

	public static boolean rightSoftPressed;

	/** Held from the press of left (or right, or down) to its release. */
	public static boolean leftHeld, rightHeld, brakeHeld;

	/** Once per press: fire or '5' boosts, the left soft key pauses, the right soft key backs. */
	public static boolean boostPressed, pausePressed, backPressed;

	/**
	 * Sets the flags from the key latched for this frame and the key released since the last one.
	 */
	public static void updateFlags() {
		int key = GameCanvas.keyState;
		int released = GameCanvas.releasedKey;
		upPressed = key == -1 || key == 50;
		downPressed = key == -2 || key == 56;
		leftPressed = key == -3 || key == 52;
		rightPressed = key == -4 || key == 54;
		confirmPressed = key == -5 || key == 53 || key == -6;
		leftSoftPressed = key == -6;
		rightSoftPressed = key == -7;
		boostPressed = key == -5 || key == 53;
		pausePressed = leftSoftPressed;
		backPressed = rightSoftPressed;
		// A press and a release seen in the same frame leave the key up.
		leftHeld = (leftHeld || leftPressed) && released != -3 && released != 52;
		rightHeld = (rightHeld || rightPressed) && released != -4 && released != 54;
		brakeHeld = (brakeHeld || downPressed) && released != -2 && released != 56;
	}

	public static void clearKeyFlags() {
		upPressed = downPressed = leftPressed = rightPressed = confirmPressed = false;
		leftSoftPressed = rightSoftPressed = false;
		leftHeld = rightHeld = brakeHeld = false;
		boostPressed = pausePressed = backPressed = false;
	}

	/** A random number from min to max, both included. */
	public static int randomInRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/** True about once in n calls. */
	public static boolean rollChance(int n) {
		return random.nextInt(n) == 0;
	}

	/**
	 * Draws the source rectangle of img with its anchor applied to the rectangle's size. A
	 * negative width or height takes the columns or rows before x or y, so a height of -3 at
	 * the image height is its last 3 rows. Parts outside the image are left blank.
	 */
	public static void drawClipped(Image img, Rect src, int x, int y, int anchor, byte flip) {
		int sx = src.x, sy = src.y, w = src.width, h = src.height;
		if (w < 0) {
			sx += w;
			w = -w;
		}
		if (h < 0) {
			sy += h;
			h = -h;
		}
		Graphics g = GameCanvas.currentGraphics;
		x = alignX(x, w, anchor);
		y = alignY(y, h, anchor);
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		if (flip == 1) {
			// Mirrored, source column sx lands at image width - sx - 1.
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR,
					x - (img.getWidth() - sx - w), y - sy, 20);
		} else {
			g.drawImage(img, x - sx, y - sy, 20);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws one cell of a sheet of cellW x cellH cells, numbered row by row. A cell outside the
	 * sheet draws nothing. flip 1 mirrors the cell.
	 */
	public static void drawSheetCell(Image img, int cell, int cellW, int cellH, int x, int y,
			int anchor, byte flip) {
		int columns = img.getWidth() / cellW;
		if (cell < 0 || columns == 0 || cell >= columns * (img.getHeight() / cellH))
			return;
		GameCanvas.currentGraphics.drawRegion(img, cell % columns * cellW, cell / columns * cellH,
				cellW, cellH, flip == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				alignX(x, cellW, anchor), alignY(y, cellH, anchor), 20);
	}

	/**
	 * Draws cells first to last side by side as one block placed by the anchor. The two
	 * arguments before x are passed by the callers and have no effect here.
	 */
	public static void drawSequence(Image img, int first, int last, int cellW, int cellH,
			int unused, boolean unusedFlag, int x, int y, int anchor) {
		x = alignX(x, (last - first + 1) * cellW, anchor);
		y = alignY(y, cellH, anchor);
		for (int cell = first; cell <= last; cell++, x += cellW)
			drawSheetCell(img, cell, cellW, cellH, x, y, 20, (byte) 0);
	}

	/**
	 * Draws value with digit d taken from x = d * cellW of a one-row strip, padded with zeros to
	 * minDigits; the anchor places the whole number.
	 */
	public static void drawNumberPadded(Image digits, int value, int cellW, int cellH, int x,
			int y, int anchor, int minDigits) {
		String text = Integer.toString(value);
		while (text.length() < minDigits)
			text = "0" + text;
		x = alignX(x, text.length() * cellW, anchor);
		y = alignY(y, cellH, anchor);
		for (int i = 0; i < text.length(); i++, x += cellW)
			GameCanvas.currentGraphics.drawRegion(digits, (text.charAt(i) - '0') * cellW, 0, cellW,
					cellH, Sprite.TRANS_NONE, x, y, 20);
	}

	/** Like drawNumberPadded on a strip of exactly ten digits. */
	public static void drawNumber(Image digits, int value, int x, int y, int anchor, int minDigits) {
		drawNumberPadded(digits, value, digits.getWidth() / 10, digits.getHeight(), x, y, anchor,
				minDigits);
	}

	/** Draws text in the small font with a one-pixel outline around it. */
	public static void drawOutlinedString(String text, int color, int outlineColor, int x, int y,
			int anchor) {
		Graphics g = GameCanvas.currentGraphics;
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** Draws the outline of a line: the line moved one pixel each way; the caller draws it. */
	public static void drawCrossLines(int color, int x1, int y1, int x2, int y2) {
		Graphics g = GameCanvas.currentGraphics;
		g.setColor(color);
		g.drawLine(x1 - 1, y1, x2 - 1, y2);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
		g.drawLine(x1, y1 - 1, x2, y2 - 1);
		g.drawLine(x1, y1 + 1, x2, y2 + 1);
	}

	public static void clearIntRows(int[][] rows) {
		for (int i = 0; i < rows.length; i++)
			rows[i] = null;
	}

	public static void clearByteRows(byte[][] rows) {
		for (int i = 0; i < rows.length; i++)
			rows[i] = null;
	}

	public static void clearShortRows(short[][] rows) {
		for (int i = 0; i < rows.length; i++)
			rows[i] = null;
	}

	public static void 清除字符串行(String[][] rows) {
		for (int i = 0; i < rows.length; i++)
			rows[i] = null;
	}

	/** Sets every value to 0 and keeps the rows. */
	public static void 清零字节行(byte[][] rows) {
		for (int i = 0; i < rows.length; i++)
			for (int j = 0; j < rows[i].length; j++)
				rows[i][j] = 0;
	}

	private static int alignX(int x, int width, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			return x - (width >> 1);
		if ((anchor & Graphics.RIGHT) != 0)
			return x - width;
		return x;
	}

	private static int alignY(int y, int height, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0)
			return y - (height >> 1);
		if ((anchor & Graphics.BOTTOM) != 0)
			return y - height;
		return y;
	}
}
