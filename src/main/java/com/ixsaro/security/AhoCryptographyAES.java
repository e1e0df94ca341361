/*
 * Encrypts and decrypts streams with AES in CBC mode with ISO 10126 padding, using the password's
 * bytes directly as the key and a fixed 16-byte IV in both directions. Because both cipher
 * builders derive the key and IV the same way, a stream written through encryptAES can be read
 * back by decryptAES, decryptToFile or decryptToString. The stream helpers wrap the caller's
 * streams without reading them, while the file and string helpers drain the decrypted stream to
 * its end.
 */
package com.ixsaro.security;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AhoCryptographyAES {

	public static final String SecurityName = "RijndaelManaged";

	private static SecretKey createKey(String password) {
		// The key length equals the password's byte count in the platform default charset; AES
		// accepts only 16, 24 or 32 bytes, so any other length makes cipher init throw
		// InvalidKeyException.
		byte[] key = password.getBytes();

		return new SecretKeySpec(key, "AES");
	}

	private static Cipher createEncryptCipher(String password)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// This IV must be identical to the one in createDecryptCipher, or the first decrypted
		// block comes out garbled.
		byte[] vectorbytes = new byte[16];
		IvParameterSpec params = new IvParameterSpec(vectorbytes);
		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, createKey(password), params);
		return cipher;
	}

	private static Cipher createDecryptCipher(String password)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		byte[] vectorbytes = new byte[16];
		IvParameterSpec params = new IvParameterSpec(vectorbytes);
		Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126PADDING");
		cipher.init(Cipher.DECRYPT_MODE, createKey(password), params);
		return cipher;
	}

	public static CipherInputStream decryptAES(InputStream in, String password)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = createDecryptCipher(password);
		// Decryption happens as the returned stream is read, not here.
		return new CipherInputStream(in, cipher);
	}

	public static void decryptToFile(InputStream input, String password,
			String outputFile) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = createDecryptCipher(password);
		CipherInputStream csi = new CipherInputStream(input, cipher);

		OutputStream os = new BufferedOutputStream(new FileOutputStream(
				outputFile));

		// copy cipher file to out file
		byte[] buf = new byte[4096];
		// Loops until read returns -1, so the final padded block, which the cipher only releases
		// at end of input, is also written.
		for (;;) {
			int bytesRead = csi.read(buf);
			if (bytesRead < 0)
				break;
			os.write(buf, 0, bytesRead);
		}
		// Only the output file is closed; the caller's input stream is left open.
		os.close();
	}

	public static String decryptToString(InputStream input, String charset,
			String password) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = createDecryptCipher(password);
		CipherInputStream csi = new CipherInputStream(input, cipher);

		BufferedReader br = new BufferedReader(new InputStreamReader(csi,
				charset));
		StringBuilder sb = new StringBuilder();
		String line;
		// Line endings are normalised: every line, including the last, ends with a single \n, so
		// "a\r\nb" becomes "a\nb\n".
		while ((line = br.readLine()) != null)
			sb.append(line + "\n");
		// Closing the reader also closes the caller's input stream.
		br.close();
		return sb.toString();
	}

	public static CipherOutputStream encryptAES(OutputStream out,
			String password) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		Cipher cipher = createEncryptCipher(password);
		// Data is encrypted as it is written, but the final padded block is only emitted when the
		// returned stream is closed, so callers must close it.
		return new CipherOutputStream(out, cipher);
	}
}
