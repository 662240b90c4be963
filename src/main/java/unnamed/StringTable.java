package unnamed;

import java.io.DataInputStream;

/**
 * Lines of text read from a resource: a count byte, then each line in modified UTF-8. A read
 * error keeps the lines read so far.
 */
public class StringTable {
	public int count;
	private String[] strings;

	public StringTable(DataInputStream in) {
		try {
			strings = new String[in.readUnsignedByte()];
			while (count < strings.length) {
				strings[count] = in.readUTF();
				count++;
			}
		} catch (Exception e) {
			if (strings == null) {
				strings = new String[0];
			}
		}
	}

	public String getString(int i) {
		return strings[i];
	}
}
