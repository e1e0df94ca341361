/*
 * Wraps a DelegateHttpClient set up for mobile use. newInstance builds the parameters and a
 * thread-safe connection manager that serves http on port 80 and https on port 443. Every execute
 * overload and both accessors forward to the delegate, so all behaviour comes from those settings.
 * The caller owns the instance and must call close to release the connection manager. Downloader
 * creates one client per download and closes it in a finally block.
 */
package com.ixsaro.network.method;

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

public final class AndroidHttpClient implements HttpClient{
	private final HttpClient delegate;
    /**
     * Per-thread flag read by HttpForbidInterceptor. A thread that stores Boolean.TRUE here makes
     * that interceptor throw for any request it processes on that thread.
     */
    static final ThreadLocal threadForbidsHttp = new ThreadLocal();
    /**
     * HttpForbidInterceptor has no fields, so one shared instance can serve every thread.
     */
    static final HttpRequestInterceptor forbidHttpInterceptor = new HttpForbidInterceptor();
	
    /**
	  * Creates a new HTTP client.  
	  *     
	  * @param userAgent to report in your HTTP requests.
	  * @return AndroidHttpClient for you to use for all your requests.
	  */
	 public static AndroidHttpClient newInstance(String userAgent)
	 {
		 HttpParams params = new BasicHttpParams();

		 // Turn off stale checking.
		 HttpConnectionParams.setStaleCheckingEnabled(params, false);

		 // Default connection and socket timeout of 20 seconds.
		 HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		 HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		 HttpConnectionParams.setSocketBufferSize(params, 8192);
		 
		 // Don't handle redirects -- return them to the caller.
		 HttpClientParams.setRedirecting(params, false); 	   

		 //set the specified user agent and register standard protocols.
		 HttpProtocolParams.setUserAgent(params, userAgent);
		 
		 // Only these two schemes are registered, so requests for any other scheme fail.
		 SchemeRegistry schemeRegistry = new SchemeRegistry();
		 schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		 schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	
		 // ThreadSafeClientConnManager pools connections, which lets one client serve requests
		 // from several threads at once.
		 final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		 
		 return new AndroidHttpClient(manager, params);
	}

	
	private AndroidHttpClient(ClientConnectionManager ccm, HttpParams params) {
		// The delegate receives this wrapper as well as the manager and parameters. Every public
		// method below forwards to the delegate.
		this.delegate = new DelegateHttpClient(this, ccm, params);
	}
	
	/**
	  * Release resources associated with this client.
	  */
	 public void close()
	 {
		 // Shutting down the manager closes its pooled connections, so the client must not be used
		 // after close.
		 getConnectionManager().shutdown();
	 }
		
	/**
	 * The ResponseHandler overloads return whatever the handler builds from the response. They
	 * return Object because the raw handler type is used.
	 */
	public Object execute(HttpHost target, HttpRequest request,
			ResponseHandler responseHandler) throws IOException {
		return delegate.execute(target, request, responseHandler);
	}

	public Object execute(HttpHost target, HttpRequest request,
			ResponseHandler responseHandler, HttpContext context) throws IOException {
		return delegate.execute(target, request, responseHandler, context);
	}

	public Object execute(HttpUriRequest request,
			ResponseHandler responseHandler) throws IOException {
		return delegate.execute(request, responseHandler);
	}

	public Object execute(HttpUriRequest request,
			ResponseHandler responseHandler, HttpContext context) throws IOException {
		return delegate.execute(request, responseHandler, context);
	}

	public HttpResponse execute(HttpHost target,
			HttpRequest request) throws IOException {
		return delegate.execute(target, request);
	}

	public HttpResponse execute(HttpHost target,
			HttpRequest request, HttpContext context) throws IOException {
		return delegate.execute(target, request, context);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request,
			HttpContext context) throws IOException {
		return delegate.execute(request, context);
	}

	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}
	
	public HttpParams getParams() {
		return delegate.getParams();
	} 

}
