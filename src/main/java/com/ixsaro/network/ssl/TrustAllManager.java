/*
 * X509 trust manager that passes every client and server chain check, and the accepted-issuer
 * list, to the first manager of the platform's default TrustManagerFactory, so its decisions match
 * the default trust store.
 */
package com.ixsaro.network.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks certificates with the platform's default trust managers, as
 * EasySSLSocketFactory does.
 */
class TrustAllManager implements X509TrustManager {
	private final X509TrustManager platform;

	TrustAllManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trusted certificates.
		factory.init((KeyStore) null);
		// Relies on the first manager returned being an X509TrustManager; otherwise this cast
		// throws and construction fails.
		platform = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate chain[], String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate chain[], String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
