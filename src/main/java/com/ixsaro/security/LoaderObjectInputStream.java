/*
 * Deserialises objects while looking up their classes through a class loader supplied at
 * construction, instead of the loader ObjectInputStream would choose by default.
 */
package com.ixsaro.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

class LoaderObjectInputStream extends ObjectInputStream {

	// object input stream class loader
	private final ClassLoader loader;

	LoaderObjectInputStream(InputStream in, ClassLoader cl)
			throws IOException {
		super(in);
		this.loader = cl;
	}	

	
	/**
	 * Resolves classes through the class loader given to this stream.
	 */
	@Override
	public Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Passing false skips static initialisation during lookup; a class the loader cannot find
		// throws ClassNotFoundException here.
		Class cls = Class.forName(desc.getName(), false, loader);
		if (cls == null)
			cls = super.resolveClass(desc);
		return cls;
	}
	
}
