/*
 * Reads a packed resource file named by one character at the jar root: a count byte, one int
 * offset per entry, then the entry data. Entries can be read in sequence from the open stream
 * (nextEntryStream, readImage). They can also be reached by reopening the file and skipping
 * (openEntry), or decoded from a preloaded byte block (getCachedImage) with an optional
 * least-recently-used image cache. close releases the stream, the cache and the buffers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;



public final class ResourceBin {

	private char fileName;

	private int entryCount = 0;

	private int preloadEntries = 0;

	private byte[] rawData;

	private int[] offsets;

	private Image currentImage;

	private DataInputStream stream;

	private int entryIndex;

	private short cacheSize = 0;

	private Image[] cachedImages;

	private short[] cachedIds;

	private short[] cacheOrder;

	public ResourceBin(char name, int preload, int cacheCount) throws IOException {
		fileName = name;
		preloadEntries = preload;
		this.cacheSize = 0;

		stream = new DataInputStream("".getClass().getResourceAsStream(
				new StringBuffer().append("/").append(name).toString()));

		// The header is read at once, leaving the stream at the first entry or, when preloading,
		// just past the preloaded block.
		this.readHeader();
	}

	public final void close() {
		this.closeStream();
		this.resetCache();
		rawData = null;
		offsets = null;
	}

	private void readHeader() throws IOException {
		entryIndex = 0;

		entryCount = stream.readUnsignedByte();
		offsets = new int[entryCount];
		int i = 0;
		while (i < entryCount) {
			offsets[i] = stream.readInt();
			i++;
		}
		if (preloadEntries <= 0)
			return;
		// The first preload entries are kept in memory, so offsets[preload] is their total length
		// and createImageAt can index rawData directly by offset.
		rawData = new byte[offsets[preloadEntries]];
		stream.readFully(rawData);
		if (cacheSize > 0) {
			cachedImages = new Image[cacheSize];
			cachedIds = new short[cacheSize];
			cacheOrder = new short[cacheSize];
			this.resetCache();
		}
		entryIndex = preloadEntries;
	}

	public final DataInputStream openEntry(int index) throws IOException {
		this.closeStream();
		// A fresh stream is opened because the resource stream only reads forward. For example, 5
		// entries give a 21-byte header before offsets[index].
		stream = new DataInputStream("".getClass().getResourceAsStream(
				new StringBuffer().append("/").append(fileName).toString()));
		// skip the header (count byte plus one int offset per entry)
		skipFully(stream, (entryCount << 2) + 1 + offsets[index]);
		entryIndex = index;
		return stream;
	}

	/** skip may stop short, so it is repeated, and a byte is read where it skips none. */
	public static void skipFully(DataInputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			if (skipped <= 0) {
				in.readByte();
				skipped = 1;
			}
			count -= skipped;
		}
	}

	public final void closeStream() {
		try {
			stream.close();
		} catch (Exception ex) {

		}
		stream = null;
	}

	public final DataInputStream nextEntryStream() {
		entryIndex++;
		return stream;
	}

	public final Image readImage() {
		try {
			Image image = null;
			byte[] bytes;
			// The length is the gap between this entry's offset and the next one's, and entryIndex
			// is advanced to stay in step with the stream.
			int size = offsets[entryIndex + 1] - offsets[entryIndex];
			bytes = new byte[size];
			stream.readFully(bytes);
			image = Image.createImage(bytes, 0, bytes.length);
			entryIndex++;
			return image;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private void resetCache() {
		currentImage = null;
		for (short i = 0; i < cacheSize; i++) {
			cachedIds[i] = -1;
			cacheOrder[i] = i;
			cachedImages[i] = null;
		}
	}

	public final Image getCachedImage(int id) {
		currentImage = null;

		if (cacheSize > 0) {
			// Searches linearly for id; a miss replaces the slot whose cacheOrder is 0, the least
			// recently used.
			short slot = 0;
			while (true) {
				if (slot >= cacheSize) {
					// not cached yet: reuse the least recently used slot
					slot = 0;
					int i = 0;
					while (i < cacheSize) {
						if (cacheOrder[i] == 0) {
							slot = (short) i;
							break;
						}
						i++;
					}
					cachedImages[slot] = this.createImageAt(id);
					cachedIds[slot] = (short) id;
					break;
				}
				if (cachedIds[slot] == id)
					break;
				slot++;
			}
			short found = slot;
			// Marks the slot as most recent. With size 3 and orders [0,1,2], a hit on slot 0 sets
			// it to 3 and lowers the larger ones, giving [2,0,1], so slot 1 is evicted next.
			short age = cacheOrder[found];
			cacheOrder[found] = cacheSize;
			for (short s = 0; s < cacheSize; s++)
				if (cacheOrder[s] > age)
					cacheOrder[s]--;
			currentImage = cachedImages[found];
		} else
			currentImage = this.createImageAt(id);
		return currentImage;
	}

	private Image createImageAt(int index) {
		Image image = null;
		try {
			int offset = offsets[index];
			int length = offsets[index + 1] - offsets[index];
			// Empty entries and decode errors both give null.
			if (length == 0)
				return null;
			image = Image.createImage(rawData, offset, length);
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Erasure lets the cast pass unchecked, so checked exceptions leave the caller without being
	 * declared.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
