/*
 * Request interceptor that throws a RuntimeException before any request made on a thread whose
 * AndroidHttpClient.threadForbidsHttp value is Boolean.TRUE.
 */
package com.ixsaro.network.method;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

class HttpForbidInterceptor implements HttpRequestInterceptor {
	public void process(HttpRequest request, HttpContext context) {
		if (Boolean.TRUE.equals(AndroidHttpClient.threadForbidsHttp.get())) {
			throw new RuntimeException("This thread forbids HTTP requests");
		}
	}
}
