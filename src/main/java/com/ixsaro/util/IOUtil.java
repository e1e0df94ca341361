package com.ixsaro.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class IOUtil {

	/**
	 * Reads until end of stream. A null stream gives null. If a read fails, it throws, so no
	 * truncated bytes pass for the whole stream. The stream is left open.
	 */
	public static byte[] readFromStream(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		
		final byte buffer[] = new byte[1024];
		int read = 0;
		int count = 0;
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(2048);
		try {
			do {
				read = inputStream.read(buffer);
				if (read == -1) {
					break;
				}
				
				count += read;
				
				outStream.write(buffer, 0, read);
			} while (true);
		} catch (Throwable th) {
			throw new IllegalStateException("stream read failed", th);
		}

		return outStream.toByteArray();
	}
	
}
