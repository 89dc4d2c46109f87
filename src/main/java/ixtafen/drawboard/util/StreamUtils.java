package ixtafen.drawboard.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

	/**
	 * Closes the stream and ignores any failure; a null stream is skipped.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
