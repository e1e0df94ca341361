/*
 * Interceptor that rejects a request with a RuntimeException when the calling thread has set
 * AndroidHttpClient.httpForbidden to true.
 */
package com.ixsaro.network;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

class ThreadHttpGuard implements HttpRequestInterceptor {
	public void process(final HttpRequest request,
			final HttpContext context) {
		if (Boolean.TRUE.equals(AndroidHttpClient.httpForbidden.get())) {
			throw new RuntimeException("This thread forbids HTTP requests");
		}
	}
}
