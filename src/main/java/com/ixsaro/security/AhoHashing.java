/*
 * Computes message digests of strings and files with the algorithm held in a static field, which
 * the static initialiser sets to MD5, and renders them as lowercase hex. Strings are converted
 * with the platform default charset before digesting, so the same text can hash differently where
 * defaults differ. equalsUsingHashing compares two strings by their digest bytes rather than by
 * characters.
 */
package com.ixsaro.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AhoHashing {

	private static String algorithm = null;

	static {
		// The field starts as null, so this always sets MD5; every method reads the algorithm name
		// from here.
		if (algorithm == null) {
			algorithm = "MD5";
		}
	}

	/**
	 * This will compare two strings to each other by comparing their digests.
	 * 
	 * @param one
	 *            - A string containing any character values.
	 * @param two
	 *            - A second string containing any character values.
	 * @return True if both strings contain the same content. False otherwise.
	 * @throws NoSuchAlgorithmException
	 *             An illegal algorithm was specified.
	 */
	public static final boolean equalsUsingHashing(String one, String two)
			throws NoSuchAlgorithmException {
		// Retrieve the digesting engine.
		MessageDigest md = MessageDigest.getInstance(algorithm);

		// Digest both strings.
		byte inOne[] = md.digest(one.getBytes());
		// Reusing md is fine because digest() resets the engine after each call.
		byte inTwo[] = md.digest(two.getBytes());

		// See if either array is bigger. (It should be the same every time).
		int size = inOne.length >= inTwo.length ? inOne.length : inTwo.length;

		// Iterates over every byte, checking for differences
		for (int x = 0; x < size; x++) {
			// Both digests come from the same engine, so they have equal length and the index
			// stays in bounds.
			if (inOne[x] != inTwo[x]) {
				// If there is any difference, return false at first sight.
				return false;
			}
		}

		// Nothing found to be different, return true.
		return true;
	}

	/**
	 * This generate a hash code for every byte in a file--the file specified by
	 * the parameter.
	 * 
	 * @param inFilePath
	 *            - The file that will be hashed.
	 * @return If the file exists, a string containing the hash code.
	 * @throws NoSuchAlgorithmException
	 *             If the user has specified an illegal algorithm.
	 * @throws FileNotFoundException
	 *             If the file could not be opened.
	 * @throws IOException
	 *             If reading the file fails.
	 */
	public static final String getHashCodeFromFile(String inFilePath)
			throws IOException, NoSuchAlgorithmException {
		// Open file stream.
		File inFile = new File(inFilePath);
		// Stays null when the path is missing or is a directory, so callers must check for null
		// rather than expect an exception.
		String hash = null;

		// Verify file exists.
		if (inFile.exists() && inFile.isFile()) {

			// Open file stream.
			BufferedInputStream buffStream = new BufferedInputStream(
					new FileInputStream(inFile));

			// Create a digesting stream with the specified algorithm.
			DigestInputStream dstream = new DigestInputStream(buffStream,
					MessageDigest.getInstance(algorithm));

			// Bytes are digested as a side effect of reading; the buffer contents themselves are
			// discarded.
			byte tmp[] = new byte[1024]; // Read buffer.

			// Digest every byte in the stream.
			while (dstream.read(tmp) > 0) {
			}
			// Closing the stream before taking the digest is allowed because the MessageDigest
			// object stays usable afterwards.
			dstream.close();

			// Generate the hash code from the stream.
			MessageDigest md = dstream.getMessageDigest();

			// digest() finalises and resets the engine, so it must be called once, after the whole
			// file has been read.
			byte raw[] = md.digest();
			dstream.close();
			buffStream.close();

			// Convert the digest bytes into a hex string.
			hash = String.format("%032x", new BigInteger(1, raw));
		}
		return hash;
	}

	/**
	 * Returns the hash code of the string {@code inString}.
	 * 
	 * @param inString
	 *            - The string that will be digested.
	 * @return String containing digest of {@code inString}.
	 * @throws NoSuchAlgorithmException
	 *             If the user has specified an illegal algorithm name string.
	 */
	public static final String getHashCodeFromString(String inString)
			throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance(algorithm);

		// BigInteger with signum 1 reads the digest as an unsigned number and drops leading zeros;
		// %032x restores them, so a digest starting with byte 0x0a prints as "0a…" rather than
		// "a…", and 32 digits match MD5's 16 bytes.
		return String.format("%032x", new BigInteger(1, md.digest(inString.getBytes())));

	}

}
