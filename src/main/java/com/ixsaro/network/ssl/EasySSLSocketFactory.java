/*
 * Supplies TLS sockets to HttpClient's connection layer, either freshly connected or layered over
 * an existing socket, and checks the peer's host name on each one before returning it. A TLS
 * context is built lazily on first use and then shared by every socket this instance makes. It
 * uses the default key managers, the default trust managers and a new SecureRandom. Both
 * connectSocket and the layered createSocket run the handshake at once. They close the socket if
 * the session's certificate does not match the requested host, so callers only receive sockets
 * that passed that check.
 */
package com.ixsaro.network.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class provides a custom SSL socket factory for use by <code>HttpClient</code>.
 * Server certificates are checked with the platform's default trust managers and host name verifier.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory, SocketFactory {
	/**
	 * Shared instance handed out by getSocketFactory; because equals and hashCode treat all
	 * instances as equal, it is interchangeable with any other instance.
	 */
	private static SocketFactory defaultFactory = new EasySSLSocketFactory();
	
	private SSLContext sslContext = null;
	
	public EasySSLSocketFactory() {
	}
	
	private static SSLContext createSslContext() throws IOException {
		try {	
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key and trust manager arrays make the context fall back to the platform's
			// default managers, so certificate chains are validated against the default trust
			// store.
			context.init(null, null, new SecureRandom());
			return context;
		} catch (Exception e) {
			// Wraps any setup failure, such as an unknown protocol, so callers only handle
			// IOException; only the message is carried over, not the cause.
			throw new IOException(e.getMessage());
		}
	}
	
	private static void verifyHostname(SSLSocket socket, String host) throws IOException {
		// The handshake must finish first, because the session and peer certificates that the
		// verifier inspects only exist afterwards.
		socket.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
			// Closing before throwing keeps a rejected connection from staying open.
			socket.close();
			throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate");
		}
	}
	
	private SSLContext getSslContext() throws IOException {
		// Created on the first socket request and reused afterwards, so a setup failure surfaces
		// from a createSocket call rather than from the constructor.
		if (sslContext == null) {
			sslContext = EasySSLSocketFactory.createSslContext();
		}
		
		return sslContext;
	}
	
	public static SocketFactory getSocketFactory() {
		return defaultFactory;
	}
	
	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		int connectionTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		
		InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
		// A socket passed in by the caller must already be an SSLSocket, otherwise this cast
		// throws ClassCastException.
		SSLSocket result = (SSLSocket) ((socket != null) ? socket : this.createSocket());
		
		// Binds only when a local address or a positive port is requested; a negative port given
		// with an address becomes 0, meaning any free port.
		if (localAddress != null || localPort > 0) {
			if (localPort < 0) {
				localPort = 0;
			}
			
			InetSocketAddress localAddr = new InetSocketAddress(localAddress, localPort);
			result.bind(localAddr);
		}
		
		// Support connection timeout
		result.connect(remoteAddr, connectionTimeout);
		// The read timeout is set before verifyHostname, so it also bounds the handshake.
		result.setSoTimeout(soTimeout);
		verifyHostname(result, host);

		return result;
	}
	
	@Override
	public Socket createSocket() throws IOException {
		SSLContext ctx = getSslContext();
		return ctx.getSocketFactory().createSocket();
	}	
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected plain socket; autoClose decides whether closing the
		// TLS socket also closes the underlying one.
		SSLSocket result = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHostname(result, host);
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is by exact class, so subclass instances are never equal; hashCode uses the
		// class hash to stay consistent with this.
		return (o != null && o.getClass().equals(EasySSLSocketFactory.class));
	}
	
	@Override
	public int hashCode() {
		return EasySSLSocketFactory.class.hashCode();
	}
	
	@Override
	public boolean isSecure(Socket socket) {
		// Always reports secure, since every socket this factory makes is a TLS socket.
		return true;
	}
}
