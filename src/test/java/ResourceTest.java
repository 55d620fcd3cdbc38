import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The resource and text readers and the SMS channel that the jobs rest on. */
public class ResourceTest {

	private GameDriver game;

	@Before
	public void startGame() throws Exception {
		// Waits at the music question: loaded, idle, and able to read resources.
		game = GameDriver.start(false);
	}

	@After
	public void stopGame() throws InterruptedException {
		game.stop();
	}

	private Object bin(char name, int preload) throws Exception {
		return game.type("ResourceBin").getConstructor(char.class, int.class, int.class).newInstance(name, preload, 0);
	}

	private Object invoke(Object target, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(method);
	}

	@Test
	public void binEntriesEndWhereTheNextBeginsAndOnlyPreloadedOnesDecode() throws Exception {
		Object u = bin('u', 9);
		Image box = (Image) invoke(u, "getCachedImage", 8);
		assertEquals(156, box.getWidth());
		assertEquals(24, box.getHeight());
		// The sentinel ends the last entry; past it there is nothing to decode.
		assertNull(invoke(u, "getCachedImage", 9));
		// Without a preload only the stream reads: entry by entry, or one opened at its offset.
		Object l = bin('l', 0);
		assertEquals(120, ((Image) invoke(l, "readImage")).getWidth());
		Object r = bin('r', 0);
		Object help = game.type("TextTable").getConstructor(DataInputStream.class).newInstance(invoke(r, "openEntry", 3));
		assertEquals(19, help.getClass().getField("count").get(help));
	}

	@Test
	public void entriesReadWholeFromAStreamThatDeliversAFewBytesACall() throws Exception {
		byte[] file;
		try (InputStream in = ResourceTest.class.getResourceAsStream("/u")) {
			file = in.readAllBytes();
		}
		Object u = bin('u', 0);
		GameDriver.setField(u, "stream", trickle(file));
		GameDriver.setField(u, "preloadEntries", 8);
		invoke(u, "readHeader");
		assertEquals(336, ((Image) invoke(u, "getCachedImage", 5)).getWidth());
		// The stream stands at the first entry after the preload.
		assertEquals(156, ((Image) invoke(u, "readImage")).getWidth());
		// Track columns skip the sections of the tracks before the current one.
		game.set("GameManager", "selectedTrack", (byte) 1);
		short[][] column = new short[2][1];
		game.call("GameManager", "readShortColumn", new Class<?>[] { short[][].class, short[].class, DataInputStream.class },
				column, new short[] { 3, 2 }, trickle(new byte[] { 0, 1, 0, 2, 0, 3, 0, 4, 0, 5 }));
		assertEquals(4, column[0][0]);
		assertEquals(5, column[1][0]);
	}

	/** A resource stream may read and skip fewer bytes than asked; this one does at most 5 a call. */
	private static DataInputStream trickle(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 5));
			}

			@Override
			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 5));
			}
		});
	}

	@Test
	public void textTableReadsExactlyItsEntryAndSplits() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.writeUTF("\u8d2d\u4e70");
		out.writeUTF("b");
		out.writeShort(0x1234);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Object table = game.type("TextTable").getConstructor(DataInputStream.class).newInstance(in);
		assertEquals("\u8d2d\u4e70", invoke(table, "getLine", 0));
		assertEquals(0x1234, in.readShort());
		Class<?>[] types = { String.class, String.class };
		assertArrayEquals(new String[] { "a", "", "c" }, (String[]) game.call("TextTable", "split", types, "a||c", "|"));
		assertArrayEquals(new String[] { "abc" }, (String[]) game.call("TextTable", "split", types, "abc", "|"));
		assertArrayEquals(new String[0], (String[]) game.call("TextTable", "split", types, null, "|"));
	}

	@Test
	public void smsThatCannotBeSentEndsUnsupportedWithoutCounting() throws Exception {
		game.call("SmsSender", "sendSms", new Class<?>[] { String.class, String.class, int.class }, "10664321", "x", 2);
		game.waitFor(() -> (int) game.get("SmsSender", "status") == 4, "the send to fail");
		assertEquals(0, ((byte[]) game.get("GameCanvas", "saveData"))[17]);
	}
}
