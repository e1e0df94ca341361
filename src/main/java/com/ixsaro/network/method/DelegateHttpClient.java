/*
 * Builds a DefaultHttpClient over the given connection manager and parameters. When the client
 * creates its request processor, it adds the shared AndroidHttpClient.forbidHttpInterceptor after
 * the default ones, so every request this client executes passes through it.
 */
package com.ixsaro.network.method;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;

/**
 * The client AndroidHttpClient forwards to. It is a DefaultHttpClient whose request processing
 * also runs HttpForbidInterceptor, so requests on a thread whose threadForbidsHttp flag is TRUE
 * fail.
 */
class DelegateHttpClient extends DefaultHttpClient {

	/**
	 * owner is the AndroidHttpClient that wraps this client; the delegate needs nothing from it.
	 */
	DelegateHttpClient(AndroidHttpClient owner, ClientConnectionManager ccm, HttpParams params) {
		super(ccm, params);
	}

	@Override
	protected BasicHttpProcessor createHttpProcessor() {
		// The default processor is kept and extended, so the standard interceptors still run
		// before the forbidding interceptor.
		BasicHttpProcessor processor = super.createHttpProcessor();
		processor.addRequestInterceptor(AndroidHttpClient.forbidHttpInterceptor);
		return processor;
	}
}
