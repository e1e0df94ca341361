package com.ixsaro.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class IOUtil {

	/**
	 * Reads until end of stream. A null stream gives null. If a read fails, the error is printed
	 * and the bytes read so far are returned. The stream is left open.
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
			th.printStackTrace(System.out);
		}

		return outStream.toByteArray();
	}
	
}
