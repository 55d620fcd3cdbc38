/*
 * Runs an in-game purchase screen and a link menu, chosen by the static state: 0x4401 or 0x4405,
 * with 0 when neither is shown. startOrder opens the purchase page. Each frame, paintScreen draws
 * it and reacts to SmsSender.status and keyState, and sendOrder builds an SMS from the channel id,
 * the item and the sub id. Per-item sent counts live in the save buffer at byte 16 plus the item
 * index; recordProgress increments and saves them, so items that take several messages track how
 * many remain. loadResources has to run before painting.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PurchaseScreen {

	private GameManager manager;

	private TextTable texts;

	private short[] itemCodes;

	private byte[] smsCounts, itemFlags;

	private static int storedValue;

	private int blinkCounter;

	private static int itemIndex;

	static int state = 0;

	private boolean autoSend;

	private String channelId = "100";

	private String subId = "000000";

	public int linkType;

	private String siteUrl = "http://wap.play.example/";

	private String siteText = "\u514d\u8d39\u4e0b\u8f7d\u66f4\u591a|\u7cbe\u54c1\u6e38\u620f\u8bf7\u8bbf\u95ee|\u661f\u8fb0\u6e38\u620f\u4e13\u533a";

	private String browserUrl = "http://down2.ucweb.com/download.asp?f=partner@pho&url=wap.play.example&title=PlaySite";

	private String browserText = "\u5168\u7403\u9996\u521b\u96c6\u6210\u89c6\u9891|\u64ad\u653e,WAP,WEB\u53cc\u7f51|\u6d4f\u89c8,\u6781\u901f\u4e0b\u8f7d\u7b49|\u529f\u80fd\u7684\u624b\u673a\u6d4f\u89c8\u5668";

	/**
	 * Left-pads CH-ID and SUB-ID to 3 and 6 digits, so "7" becomes "007". It also stores the time
	 * in tenths of a second, masked to 31 bits, at offset 18 (packed index 292) while that value
	 * is still 0.
	 */
	public PurchaseScreen(GameManager manager) throws IOException {
		this.manager = manager;
		DataInputStream stream;
		channelId = Gamelet.getPropertyOrDefault("CH-ID", "000");
		channelId = "000".substring(channelId.length()) + channelId;
		subId = Gamelet.getPropertyOrDefault("SUB-ID", "000000");
		subId = "000000".substring(subId.length()) + subId;
		// fall back to the channel id bundled with the resources
		if (channelId.equals("000")) {
			stream = new DataInputStream("".getClass().getResourceAsStream("/chid.txt"));
			byte[] bytes = new byte[3];
			stream.readFully(bytes);
			channelId = new String(bytes);
			stream.close();
		}
		// store a timestamp if none is saved yet
		if (GameCanvas.readSaveValue(292, 0) == 0)
			GameCanvas.writeSaveValue((int) (System.currentTimeMillis() / 100L & 0x7fffffffL), 292, 0);

	}

	public final boolean paintScreen(Graphics graphics) {
		switch (state) {

		case 0x4401:
			GameCanvas.fillScreen(0);
			graphics.setColor(0x444547);

			graphics.fillRect(0, 299, 240, 21);
			graphics.setColor(0x18191B);
			graphics.fillRect(0, 309, 240, 10);

			String line;
			int length = (line = texts.getLine(itemIndex)).length();
			int y = 9;
			graphics.setColor(0xf2f2f2);
			int pos = 0;
			// the description is drawn in rows of 10 characters
			while (pos < length) {
				// Anchor 17 is HCENTER|TOP. Each row of up to 10 characters is centred at x 120,
				// 18 pixels below the one before.
				graphics.drawSubstring(line, pos, Math.min(10, length - pos), 120, y, 17);
				pos += 10;
				y += 18;
			}
			graphics.setColor(0x8DB3E2);

			if (SmsSender.status == 1) {
				// While sending, the text shows for 10 of every 16 frames, which makes it blink.
				blinkCounter++;
				if ((blinkCounter & 0xF) < 10)
					graphics.drawString("\u53d1\u9001\u4e2d...", 120, 281, 17);
			}
			String message;
			byte count;
			int remaining;
			switch (SmsSender.status) {
			case 0:
				if (autoSend)
					sendOrder();
				else {
					graphics.setColor(0xF050);
					count = smsCounts[itemIndex];
					// remaining is count minus (sent mod count) and is shown only when part of the
					// set has been sent. With count 3 and 4 sent it is 2; with 3 sent it equals 3,
					// so nothing is drawn.
					if (smsCounts[itemIndex] > 1
							&& (remaining = count - GameCanvas.readSaveValue(257, itemIndex) % count) != smsCounts[itemIndex])
						graphics.drawString("\u8fd8\u5269 " + remaining + " \u6761", 120, 263, 17);
					GameManager.drawTextLeft("\u8d2d\u4e70", 0xEEEFF1);
					GameManager.drawTextRight("\u53d6\u6d88", 0xEEEFF1);
				}
				break;
			case 1:

				break;
			case 2:
				// Setting status 5 before falling through runs onStateEntered once per success;
				// later frames only redraw the success message.
				SmsSender.status = 5;
				GameManager.onStateEntered(itemIndex);
			case 5:
				graphics.setColor(0xF050);
				message = "\u8ba2\u8d2d\u4fe1\u606f\u53d1\u9001\u6210\u529f";

				graphics.drawString(message, 120, 281, 17);
				GameManager.drawTextLeft("\u786e\u5b9a", 0xEEEFF1);
				break;
			case 3:
			case 4:
				graphics.setColor(0xF050);
				count = smsCounts[itemIndex];
				if (smsCounts[itemIndex] > 1
						&& (remaining = count - GameCanvas.readSaveValue(257, itemIndex) % count) != smsCounts[itemIndex])
					graphics.drawString("\u8fd8\u5269 " + remaining + " \u6761", 120, 263, 17);
				graphics.setColor(0xf00000);

				message = SmsSender.status == 3 ? "\u8ba2\u8d2d\u4fe1\u606f\u53d1\u9001\u5931\u8d25"
						: "\u8bbe\u5907\u4e0d\u652f\u6301\u53d1\u77ed\u4fe1";

				graphics.drawString(message, 120, 281, 17);
				GameManager.drawTextLeft("\u786e\u5b9a", 0xEEEFF1);
				break;
			}
			// Codes -5, -6 and 53 (Canvas.KEY_NUM5) confirm: they send when idle, leave through
			// onStateExited after a failure, and close the screen after success. -7 leaves the
			// same way but never sends. While status is 1, keys do nothing.
			switch (GameCanvas.keyState) {
			case -5:
			case -6:
			case 53:
				switch (SmsSender.status) {
				case 0:
					if (!autoSend)
						sendOrder();
					break;
				case 4:
				case 3:
					GameManager.onStateExited(itemIndex);
					break;
				case 5:
					state = 0;
					break;
				}
				break;
			case -7:
				switch (SmsSender.status) {
				case 0:
				case 4:
				case 3:
					GameManager.onStateExited(itemIndex);
					break;
				case 5:
					state = 0;
					break;
				}
				break;
			}
			break;
		case 0x4405:
			drawMenu(graphics);
			break;
		}
		return true;
	}

	final void loadResources(ResourceBin bin) throws IOException {

		// Both tables come in order from one stream; nextEntryStream only advances the index, so
		// the entries have to lie one after another.
		texts = new TextTable(bin.nextEntryStream());
		DataInputStream stream = bin.nextEntryStream();

		itemCodes = new short[2];
		smsCounts = new byte[2];
		itemFlags = new byte[2];
		// The layout is two big-endian shorts, then two count bytes, then two flag bytes, one of
		// each per item.
		for (int i = 0; i < 2; i++)
			itemCodes[i] = stream.readShort();
		stream.readFully(smsCounts);
		stream.readFully(itemFlags);

	}

	public static void setScreenState(int newState) {
		state = newState;
	}

	final boolean startOrder(int item, boolean flag, boolean extraFlag) {
		blinkCounter = 0;
		// Status is reset so that the new screen starts at the offer with buy and cancel labels.
		SmsSender.status = 0;
		itemIndex = 1;
		storedValue = GameCanvas.readSaveValue(4, 0);

		state = 0x4401;

		autoSend = false;
		return true;
	}

	private void sendOrder() {
		int smsCount;
		byte count = this.smsCounts[itemIndex];
		if (count > 1) {
			int sent;
			// The saved counter is reduced mod count so it stays within one set. With count 3 and
			// 5 sent, 2 is stored and 1 more message is requested.
			GameCanvas.writeSaveValue((sent = GameCanvas.readSaveValue(257, itemIndex)) % count, 257, itemIndex);
			smsCount = count - sent % count;
		} else
			smsCount = 1;

		int stored = storedValue;
		// The zero shift and the mask leave 12, so the case 12 branch is the one taken.
		int serviceType = 12 >> 0 * 5 & 0x1f;
		String index = itemIndex + "";
		// Pads the item index to two digits, so 1 becomes "01".
		String paddedIndex = "00".substring(index.length()) + index;

		// Each body joins a fixed prefix, the three-digit channel id, the literal 173, the service
		// type, the padded index and the sub id.
		switch (serviceType) {
		case 10:
			SmsSender.sendSms(Long.toString(106651071L),
					"DA005201" + channelId + 173 + 10 + paddedIndex + subId, smsCount);
			break;
		case 11:
			SmsSender.sendSms(Long.toString(10661250262L),
					"1AKJ1979D001S01201" + channelId + 173 + 11 + paddedIndex + subId, smsCount);
			break;
		case 12:
			SmsSender.sendSms(Long.toString(10664321L),
					"KBTDTDY201" + channelId + 173 + 12 + paddedIndex + subId, smsCount);
			break;
		case 13:
			SmsSender.sendSms(Long.toString(1066666611L),
					"128t201" + channelId + 173 + 13 + paddedIndex + subId, smsCount);
			break;
		}
	}

	public static void recordProgress(int current, int total) {
		if (itemIndex < 0)
			return;
		(new StringBuffer()).append(current).append(" / ").append(total).toString();
		// Adds one to the item's sent counter at byte 16 plus itemIndex, then saves the whole
		// buffer at once.
		GameCanvas.writeSaveValue(GameCanvas.readSaveValue(257, itemIndex) + 1, 257, itemIndex);
		GameCanvas.saveRecord();
	}

	private void drawMenu(Graphics g) {
		GameCanvas.fillScreen(0);
		g.setColor(0x444547);
		g.fillRect(0, 299, 240, 21);
		g.setColor(0x18191B);
		g.fillRect(0, 309, 240, 10);
		g.setColor(0xf2f2f2);

		String text = "";
		String url = "";
		String leftLabel = null;

		// The low byte picks the content. 238 shows no text or label; 6 builds the site address
		// from channelId and subId; 255 uses the browser text and address. A linkType of 256 or
		// more turns the back label into exit and makes -7 stop the game.
		if ((linkType & 0xff) == 238)
		{
			text = null;
			url = null;
			leftLabel = null;
		} else {
			leftLabel = "\u8bbf\u95ee(\u514d\u8d39)";
			if ((linkType & 0xff) == 6)
			{
				text = siteText;
				url = (new StringBuffer()).append(siteUrl).append(channelId).append(".aspx?sid=")
						.append(subId).toString();
			}
			if ((linkType & 0xff) == 255)
			{
				text = browserText;
				url = browserUrl;
			}
		}

		// Rows are split at "|" and drawn 18 pixels apart, starting at y 9.
		String lines[] = TextTable.split(text, "|");

		for (int row = 0; row < lines.length; row++)
			g.drawString(lines[row], 120, 9 + row * 18, 17);

		GameManager.drawTextLeft(leftLabel, 0xEEEFF1);
		GameManager.drawTextRight(linkType < 256 ? "\u8fd4\u56de" : "\u9000\u51fa", 0xEEEFF1);
		switch (SmsSender.status) {
		case 0:
			switch (GameCanvas.keyState) {
			case -6:
			case -5:
			case 53:
				SmsSender.launchUrl(url);
				break;

			case -7:
				if (linkType < 256) {
					state = 0;
				} else {
					GameCanvas.stop();
				}
				break;
			}
			break;

		// Status 2 stops the game loop, which ends in notifyDestroyed; status 3 returns to state
		// 0.
		case 2:
			GameCanvas.stop();
			break;

		case 3:
			state = 0;
			break;
		}
	}
}
