package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Opens resource files of the application.
 */
public final class ResourceLoader {

	/**
	 * File name variants; only suffixes[2][0] is read (the font-file variant), and empty means none.
	 */
	public static String[][] suffixes = { { "" }, { "" }, { "" } };

	/**
	 * A missing file gives an empty stream instead of null, so readers fail into their own catch
	 * and a caller can test available() == 0 to fall back to another file.
	 */
	public static InputStream openStream(String path) {
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if (in == null)
			in = new ByteArrayInputStream(new byte[0]);
		return in;
	}

}
