/*
 * Builds an HTTP client with fixed settings and forwards every call to an inner
 * DelegateHttpClient, so callers see only the HttpClient interface. newInstance is the only way to
 * create one: it fills one HttpParams set, registers the http and https schemes, and hands both to
 * a thread-safe connection manager that the delegate is built with. The static thread-local flag
 * and the ThreadHttpGuard interceptor let a thread mark itself as barred from making requests.
 * close shuts the connection manager down through the delegate.
 */
package com.ixsaro.network;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * {@link HttpClient} that delegates to an inner client configured with
 * default settings and registered http/https schemes.
 * Don't create this directly, use the {@link #newInstance} factory method.
 */
public final class AndroidHttpClient implements HttpClient {

	private final HttpClient delegate;

	private AndroidHttpClient(ClientConnectionManager ccm, HttpParams params) {
		// The delegate is given this wrapper along with the manager and params, and every method
		// below forwards to it.
		this.delegate = new DelegateHttpClient(this, ccm, params);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Default connection and socket timeout of 20 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		// The socket timeout limits how long a read waits for data; with the connect timeout
		// above, a silent server fails a request after 20,000 ms instead of blocking.
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Don't handle redirects -- return them to the caller.
		HttpClientParams.setRedirecting(params, false);

		// The caller's string is sent as the User-Agent header on each request.
		HttpProtocolParams.setUserAgent(params, userAgent);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Default ports: 80 for http over plain sockets, 443 for https over the library's default
		// SSL socket factory.
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", 
				SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe manager pools connections, so one client can serve requests from several
		// threads at once.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params,schemeRegistry ); 
		return new AndroidHttpClient(manager, params);
	}

	/**
	 * Per-thread flag read by ThreadHttpGuard: Boolean.TRUE on a thread makes the guard throw for
	 * that thread's requests, while unset or false lets them through.
	 */
	final static ThreadLocal<Boolean> httpForbidden = new ThreadLocal<Boolean>();
	final static HttpRequestInterceptor threadGuard = new ThreadHttpGuard();

	public void close() {
		// Shuts down the pooled connections held by the delegate's manager.
		getConnectionManager().shutdown();
	}


	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException
	{

		// Each execute overload passes its arguments unchanged to the delegate, so timeouts, user
		// agent and the no-redirect rule come from the params set in newInstance.
		return this.delegate.execute(target, request);
	}

	public Object execute(HttpHost target, HttpRequest request,
			ResponseHandler responseHandler) throws IOException
	{

		return this.delegate.execute(target, request, responseHandler);
	}

	public Object execute(HttpHost target, HttpRequest request,
			ResponseHandler responseHandler, HttpContext context) throws IOException
	{

		return this.delegate.execute(target, request, responseHandler, context);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException
	{

		return this.delegate.execute(target, request, context);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{

		return this.delegate.execute(request);
	}

	public Object execute(HttpUriRequest request,
			ResponseHandler responseHandler) throws IOException
	{

		return this.delegate.execute(request, responseHandler);
	}

	public Object execute(HttpUriRequest request,
			ResponseHandler responseHandler, HttpContext context) throws IOException
	{

		return this.delegate.execute(request, responseHandler, context);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException
	{

		return this.delegate.execute(request, context);
	}

	public ClientConnectionManager getConnectionManager()
	{

		return this.delegate.getConnectionManager();
	}

	public HttpParams getParams()
	{

		return this.delegate.getParams();
	}
}
