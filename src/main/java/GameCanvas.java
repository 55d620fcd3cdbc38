/*
 * Runs the game on a full-screen Nokia canvas. run() repaints about every 70 ms until stop() is
 * called. Each paint either shows the splash while GameManager loads, or advances GameManager's
 * state and renders it. Keys arrive through keyPressed into pendingKey and are copied into
 * keyState once per frame, so game code sees a press for one frame. The static helpers share
 * currentGraphics, which is only set during paint, along with the music state and a 137-byte save
 * buffer that loadRecord has to fill before any save accessor is used.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;


public final class GameCanvas extends FullCanvas implements Runnable {

	private static Font font = Font.getFont(0, 0, 8);

	public static int keyState;

	public static int releasedKey;

	public static int idleFrames;

	private static int pendingKey;

	private GameManager manager;

	private static boolean stopped;

	private int loadPhase = 0;

	public static Graphics currentGraphics;

	private static Sprite sprite;

	private static Image blankImage;

	private Image splashImage;

	private static SoundPlayer currentMusic;

	private static boolean musicPlaying;

	private static boolean musicInterrupted;

	static int volume = 80;

	private static byte[] saveData;

	public GameCanvas() {
		manager = new GameManager(this);
		// 268435455 is the value the key fields hold when no key is waiting; paint resets
		// pendingKey and releasedKey to it after each frame.
		keyState = 268435455;
		releasedKey = 268435455;
		pendingKey = 268435455;
		idleFrames = 0;
		stopped = false;
	}


	public static void stop() {
		stopped = true;
	}

	public final synchronized void run() {
		try {
			while (!stopped) {
				// The loop yields until 70 ms from the start of the frame have passed, so frames
				// are paced by wall time while repaint only queues a paint.
				long frameEnd = System.currentTimeMillis() + 70L;
				repaint();

				for (; frameEnd > System.currentTimeMillis(); Thread.yield())
					;

			}

		} catch (Exception ex) {
		}
		// Reached once stop() ends the loop or any exception breaks out of it, and it destroys the
		// MIDlet.
		Gamelet.instance.notifyDestroyed();
	}


	protected final void showNotify() {
	}

	protected final void hideNotify() {
		// The flag is set even when nothing plays. paint restarts the kept track only when volume
		// is nonzero, currentMusic is set, musicPlaying is true and this flag is set.
		musicInterrupted = true;
		if (musicPlaying) {
			// keep the track so it can resume when the canvas is shown again
			SoundPlayer track = currentMusic;
			GameCanvas.stopMusic();
			currentMusic = track;
			// stopMusic clears both fields, so they are restored here to let paint find the track
			// again.
			musicPlaying = true;
		}
	}

	protected final void keyPressed(int keyCode) {
		pendingKey = keyCode;
		idleFrames = 0;
	}

	protected final void keyReleased(int keyCode) {
		releasedKey = keyCode;
	}

	public final void paint(Graphics graphics) {
		currentGraphics = graphics;

		if (sprite == null) {
			// The 10x10 blank image gives the shared Sprite an idle frame, which drawSprite and
			// drawSpriteAligned switch back to after each draw.
			blankImage = Image.createImage(10, 10);
			sprite = new Sprite(blankImage);
		}
		currentGraphics.setClip(0, 0, 240, 320);
		currentGraphics.setFont(font);
		// loadPhase becomes -100 when loading ends, which switches from the splash branch to the
		// game branch for good.
		if (loadPhase < 0) {
			manager.changeState();
			if (volume != 0 && currentMusic != null)
				if (musicPlaying)
					if (musicInterrupted)
						GameCanvas.playMusic(currentMusic);

			// Latching the pending key here and then clearing it makes each press visible in
			// keyState for one frame only.
			keyState = pendingKey;
			pendingKey = 268435455;
			manager.render(currentGraphics);
			idleFrames++;
			if (releasedKey != 268435455) {
				releasedKey = 268435455;
			}
		} else {
			// splash screen while resources load
			try {
				if (splashImage == null) {
					ResourceBin bin = new ResourceBin('l', 0, 0);
					splashImage = bin.readImage();
					bin.closeStream();
				}

				GameCanvas.fillScreen(0xffffff);
				// Anchor 3 is HCENTER|VCENTER, so the splash is centred on the 240x320 screen.
				currentGraphics.drawImage(splashImage, 120, 160, 3);
				// transitionStep counts splash frames. At step 1 the resources and the title scene
				// load, and once the count passes 20, state 7 is requested.
				if (GameManager.transitionStep == 1) {
					manager.loadResources();
					manager.createTitleScene();
				}

				if (++GameManager.transitionStep > 20) {
					GameManager.requestState(7);
					splashImage = null;
					loadPhase = -100;
				}
			} catch (Exception ex) {
				// A failed load is tried again on the next frame.
			}
			// Keys pressed during loading are dropped.
			pendingKey = 268435455;
		}

	}

	public static void fillScreen(int color) {
		currentGraphics.setColor(color);
		currentGraphics.fillRect(0, 0, 240, 320);
	}

	public static void drawClipped(Image image, int x, int y, int clipX,
			int clipY, int clipWidth, int clipHeight) {
		currentGraphics.setClip(x, y, clipWidth, 13);
		// Anchor 20 is TOP|LEFT. Drawing the image at x minus clipX brings the wanted column into
		// the clip window: with clipX 30, column 30 lands at x. The clip is then reset to the full
		// screen.
		currentGraphics.drawImage(image, x - clipX, y, 20);
		currentGraphics.setClip(0, 0, 240, 320);
	}

	public static void drawSprite(Image img, int x, int y, int flag) {

		sprite.setImage(img, img.getWidth(), img.getHeight());
		// Transform 3 is Sprite.TRANS_ROT180, so the image is drawn turned half a turn. Afterwards
		// the sprite goes back to the blank frame with no transform.
		sprite.setTransform(3);
		sprite.setPosition(x, y);
		sprite.paint(currentGraphics);

		sprite.setImage(blankImage, 10, 10);
		sprite.setTransform(0);
	}

	public static void drawSpriteAligned(Image img, int x, int y, int anchor) {
		int width = img.getWidth();
		int height = img.getHeight();
		int drawX = x;
		int drawY = y;
		sprite.setImage(img, width, height);
		// Masking with 0xd keeps the HCENTER, LEFT and RIGHT bits. For example, a 30-pixel-wide
		// image with HCENTER at x 100 is drawn from x 85.
		switch (anchor & 0xd) {
		case 1:
			drawX -= width >> 1;
			break;
		case 8:
			drawX -= width;
			break;
		}
		// Masking with 0x32 keeps VCENTER, TOP and BOTTOM; BOTTOM moves the image up by its full
		// height.
		switch (anchor & 0x32) {
		case 2:
			drawY -= height >> 1;
			break;
		case 32:
			drawY -= height;
			break;
		}
		// Transform 2 is Sprite.TRANS_MIRROR, a left-right flip.
		sprite.setTransform(2);
		sprite.setPosition(drawX, drawY);
		sprite.paint(currentGraphics);


		sprite.setImage(blankImage, 10, 10);
		sprite.setTransform(0);
	}

	public static void playMusic(SoundPlayer track) {

		// Returning before stopMusic leaves any current track untouched.
		if (volume == 0)
			return;
		stopMusic();


		if (track == null) {
			return;
		} else {
			try {
				// currentMusic is set only when prepare succeeds. A failed or throwing prepare
				// leaves music stopped with currentMusic null.
				if (track.prepare()) {
					track.play();
					currentMusic = track;
					musicPlaying = true;
					musicInterrupted = false;
				}
			} catch (Exception ex) {
			}
		}
	}


	public static void stopMusic() {
		if (currentMusic != null) {
			try {
				// Player errors are ignored so that the fields below are still cleared.
				currentMusic.stop();
			} catch (Exception ex) {

			}
			currentMusic = null;
		}

		musicPlaying = false;
	}


	public static int nextIndex(int index, int total, boolean wrap) {
		// Clamps at the last index: index 4 of 5 stays 4.
		if (++index >= total)
			index = total - 1;
		return index;
	}


	public static int prevIndex(int index, int total, boolean wrap) {
		// Clamps at 0: index 0 stays 0.
		if (--index < 0)
			index = 0;
		return index;
	}

	public static void saveRecord() {
		RecordStore rs = null;
		try {
			if ((rs = RecordStore.openRecordStore("racing_mo_v1", true)) == null)
				return;
			// Record 1 is the one loadRecord creates, so loadRecord has to run first. Any failure
			// here is dropped silently.
			rs.setRecord(1, saveData, 0, saveData.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void loadRecord() {
		RecordStore rs = null;
		try {
			if ((rs = RecordStore.openRecordStore("racing_mo_v1", true)) == null)
				return;
			// An empty store gets a zeroed 137-byte record, so every save value starts at 0.
			if (rs.getNumRecords() == 0) {
				saveData = new byte[137];
				rs.addRecord(saveData, 0, 137);
			} else {
				saveData = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static byte readSaveByte(int index) {
		// Only the offset part of the packed index is used; the width nibble is ignored.
		index >>= 4;
		if (index >= 137)
			return 0;
		else
			return saveData[index];
	}

	// index holds the byte offset in the upper bits and the value width in the low 4 bits
	public static int readSaveValue(int index, int slot) {
		int value = 0;
		// Values are little-endian. 292 (0x124) means width 4 at offset 18, so bytes 18 to 21 form
		// one int. The slot steps by whole widths, so 257 (0x101) with slot 2 reads byte 18.
		// Offsets past 136 give 0.
		int width = index & 0xf;
		int loc = index >> 4;
		loc += slot * width;
		if (loc >= 137)
			return 0;
		int pos, b;
		for (pos = loc, b = 0; pos < 137 && b < width; b++, pos++)
			value |= (0xff & saveData[pos]) << (b << 3);
		return value;
	}

	public static void writeSaveByte(byte data, int index) {
		index >>= 4;
		if (index >= 137)
			return;
		else
			saveData[index] = data;
	}


	public static void writeSaveValue(int data, int index, int slot) {
		int width = index & 0xf;
		// Writes the low byte first and shifts right each step, matching readSaveValue. Bytes that
		// would pass the 137-byte end are dropped, and changes reach the store only through
		// saveRecord.
		int loc = index >> 4;
		loc += slot * width;
		if (loc >= 137)
			return;
		int pos, b;
		for (pos = loc, b = 0; pos < 137 && b < width; b++, pos++) {
			saveData[pos] = (byte) (0xff & data);
			data >>= 8;
		}
	}

}
