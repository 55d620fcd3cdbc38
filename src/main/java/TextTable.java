import java.io.DataInputStream;
import java.io.IOException;

/**
 * Lines of text read from one resource entry: an unsigned short count, then each line in
 * modified UTF-8 (DataInputStream.readUTF). It reads exactly its entry.
 */
public final class TextTable {

	public int count;

	private String[] lines;

	public TextTable(DataInputStream in) throws IOException {
		count = in.readUnsignedShort();
		lines = new String[count];
		for (int i = 0; i < count; i++)
			lines[i] = in.readUTF();
	}

	public String getLine(int i) {
		return lines[i];
	}

	/** The parts of text between the separators; none for null text. */
	public static String[] split(String text, String sep) {
		if (text == null)
			return new String[0];
		java.util.Vector parts = new java.util.Vector();
		int start = 0, end;
		while ((end = text.indexOf(sep, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + sep.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
