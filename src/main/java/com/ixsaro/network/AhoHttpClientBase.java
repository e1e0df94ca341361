/*
 * Sends HTTP POST requests whose body can be gzip-compressed, AES-encrypted or both, and returns
 * the decoded response body as bytes. getAuthToken must run first when encryption is wanted: it
 * posts a plain placeholder request and reads an RSA modulus from a response header into static
 * state, from which loadPublicKey builds the public key. Later encrypted requests RSA-encrypt the
 * AES key into a header with that key, and the server's reply is decrypted and then gunzipped, the
 * reverse of how the body was built. The key state is static, so all instances share one session
 * until clearSession runs. Response headers are kept per instance and read back through
 * getHeaderFields.
 */
package com.ixsaro.network;

import android.util.Log;

import com.ixsaro.security.AhoCryptographyAES;
import com.ixsaro.security.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AhoHttpClientBase
{
    private final static String requestTag = "REQ";
    private final static String publicKeyHeader = "AnyPublicKey";
    private final static String aesKeyHeader = "AnyAesKey";
    private final static String apiKeyHeader = "AnyApiKey";
    private final static String encodingHeader = "Anyway-Encoding";
    /**
     * Timeouts are in milliseconds: 15 seconds to connect and 30 seconds between reads of the
     * socket.
     */
    private static int connectTimeout = 15000;
    private static int socketTimeout = 30000;
    /**
     * Chunk size, 4096 bytes, for copying the decoded response into memory.
     */
    private static int bufferSize = 1024*4;
    /**
     * Session state shared by every instance, set by getAuthToken and loadPublicKey and wiped by
     * clearSession.
     */
    static String rsaKeyBase64 = null;
    static PublicKey publicKey = null;
    static Cipher rsaCipher = null;
	    
	private String encryptWithRsa(String data, String charsetName)
	{
	    String result = null;
				
	    try
	    {
		// The cipher is created once and reused, but init runs on every call so it always uses the
		// current publicKey. With PKCS#1 padding the input may be at most the key size in bytes
		// minus 11.
		if(rsaCipher == null)
		{
		    rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		}
		rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
							    
		// Returns null when any of the caught exceptions occurs, and the caller then sends that
		// null as the AES key header.
		byte[] encryptedBytes = rsaCipher.doFinal(data.getBytes(charsetName));
		result = Base64.encodeBytes(encryptedBytes);
	    }
	    catch (NoSuchAlgorithmException e)
	    { e.printStackTrace(); }
	    catch (NoSuchPaddingException e)
	    { e.printStackTrace(); }
	    catch (IllegalBlockSizeException e)
	    { e.printStackTrace(); }
	    catch (BadPaddingException e)
	    { e.printStackTrace(); }
	    catch(UnsupportedEncodingException e)
	    { e.printStackTrace(); }
	    catch(InvalidKeyException e)
	    { e.printStackTrace(); }
	    return result;
	}
	
	private PublicKey loadPublicKey()
	{
	    try
	    {
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		
		byte[] modulusBytes = Base64.decode(rsaKeyBase64);
		byte[] exponentBytes = Base64.decode("AQAB");
		// Signum 1 makes both values unsigned, so a modulus whose first byte has its high bit set
		// is not read as negative.
		RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));
		publicKey = keyFactory.generatePublic(rsaPublicKeySpec);		
	    }
	    catch (NoSuchAlgorithmException e)
	    { e.printStackTrace(); }
	    catch (IOException e)
	    { e.printStackTrace(); }
	    catch (InvalidKeySpecException e)
	    { e.printStackTrace(); }
	    // If building the key fails, the static publicKey keeps its earlier value, which is null
	    // after clearSession.
	    return publicKey;
	}
	
	public static void clearSession()
	{
	    rsaKeyBase64 = null;
	    publicKey = null;
	    rsaCipher = null;
	}
							      
	protected InputStream GetDecodedStream(InputStream inputStream, boolean useGzip, boolean useEncrytion, String aesKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
	    InputStream result = null;
	    
	    // Decryption comes first and decompression second, undoing the request side where data is
	    // gzipped and then encrypted.
	    if(useEncrytion)
	    {
		result = AhoCryptographyAES.decryptAES(inputStream, aesKey);
	    }
	    else
		result = inputStream;
					    
	    if(useGzip)
		result = new GZIPInputStream(result);
	    
	    return result;
	}
					    
	protected void InitSettings()
	{
	    // Cleared at the start of each request so that after a failed request getHeaderFields
	    // returns null instead of the previous response's headers.
	    headers = null;
	}

    /**
     * Headers of the last response with status 200, set inside request.
     */
    private Header []headers = null;
    
    public void getAuthToken(String url, String apiKey)
	{
	    // This local map shadows the headers field, so the loop below uses this.headers to reach
	    // the response headers.
	    HashMap headers = new HashMap();
	    headers.put(publicKeyHeader, requestTag);
	    
	    if (Log.isLoggable("AhoHttp", Log.DEBUG))
	    { Log.d("AhoHttp", publicKeyHeader + ":" + requestTag); }
	    
	    try
	    {
		// Sends a one-space body with gzip and encryption off, so the AES key argument is never
		// used on this call.
		request(url, " ".getBytes("utf-8"), false, false, "AES_KEY_16_CHARS", headers, apiKey);
		
		for(int i=0;i<this.headers.length;i++)
		{
		    if (Log.isLoggable("AhoHttp", Log.DEBUG))
		    { Log.d("AhoHttp", this.headers[i].getName() + "=" + this.headers[i].getValue() + ";"); }
		    
		    // The header name is matched ignoring case. If several headers match, the last one
		    // wins.
		    if (publicKeyHeader.equalsIgnoreCase(this.headers[i].getName()))
		    {
			rsaKeyBase64 = this.headers[i].getValue().toString();
		    }
		}
		// When no header matched, any earlier rsaKeyBase64 and publicKey stay as they were.
		if(rsaKeyBase64 != null)
		{
		    if (Log.isLoggable("AhoHttp", Log.DEBUG))
		    { Log.d("AhoHttp", publicKeyHeader + "_RES:" + rsaKeyBase64); }
		    loadPublicKey();
		}					    
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
		throw AhoHttpClientBase.<RuntimeException>sneakyThrow(new Exception(e.getMessage(), e));
	    }
	}
	
	public Header[] getHeaderFields()
	{
	    return headers;
	}
	
	public String get_RSAKey()
	{
	    return rsaKeyBase64;
	}
														
	protected byte []request(String url, byte []postData, boolean useGzip, boolean useEncrytion, String aesKey, Map headers, String apiKey)
	{
	    InitSettings();
	    
	    byte[] resultData = null;
	    CipherInputStream cis = null;
	    GZIPInputStream gis = null;
	    BufferedInputStream is = null;
	    ByteArrayOutputStream writer = null;
	    ByteArrayEntity byteArray = null;
	    ByteArrayOutputStream bos = null;
	    BufferedOutputStream bufOS = null;
	    GZIPOutputStream gzipOS = null;
	    CipherOutputStream cos = null;
	    InputStream inputStream = null;
	    
	    String encoding = "";
				    
	    try
	    {
		// With both flags set the header value is gzip followed directly by rsa,aes; with neither
		// it is an empty string.
		if(useGzip)
		    encoding += "gzip";
							
		if(useEncrytion)
		    encoding += "rsa,aes";
							
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
							
		if(url.contains("https://"))
		{
		    //{{ For SSL
		    if (Log.isLoggable("AhoHttp", Log.DEBUG))
		    { Log.d("https", url); }
		    
		    // Fall back to the scheme's default port when the URL has none
		    URL requestUrl = new URL(url);
		    int port = requestUrl.getPort() != -1 ? requestUrl.getPort() : requestUrl.getDefaultPort();
		    httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
		    //}} For SSL
		}
							
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpProtocolParams.setUserAgent(params, "anyway");
							
		httpPost.addHeader(encodingHeader, encoding);
		// Before getAuthToken has stored a key, or after clearSession, this sends a null value.
		httpPost.addHeader(publicKeyHeader, rsaKeyBase64);
		httpPost.addHeader(apiKeyHeader, apiKey);
		
		if (Log.isLoggable("AhoHttp", Log.DEBUG))
		{
		    Log.d("AhoHttp", encodingHeader + ":" + encoding);
		    Log.d("AhoHttp", publicKeyHeader + ":" + rsaKeyBase64);
		    Log.d("AhoHttp", apiKeyHeader + ":***");
		}				
		
		// Caller headers are added after the fixed ones. Keys and values are cast to String, so
		// any other type throws ClassCastException, which is rethrown below.
		if(headers != null)
		{
		    Set set = headers.keySet();
		    Iterator it = set.iterator();
		    String key = null;
							
		    while(it.hasNext())
		    {
			key = (String)it.next();
			httpPost.addHeader(key, (String)headers.get(key));
		    }
		}			
								    
		if(postData != null)
		{
		    if(useEncrytion == true)
		    {
			String base64_encrypted = encryptWithRsa(aesKey, "utf-8");
			
			if (Log.isLoggable("AhoHttp", Log.DEBUG))
			{
			    Log.d("AhoHttp", aesKeyHeader + ":***");
			    Log.d("AhoHttp", aesKeyHeader + ":" + base64_encrypted);
			}
							    
			httpPost.addHeader(aesKeyHeader, base64_encrypted);
							    
			bos = new ByteArrayOutputStream();
			bufOS = new BufferedOutputStream(bos);
							    
			if(useGzip)
			{
			    // The chain is gzip, then cipher, then buffer, then byte array, so the body is
			    // compressed before it is encrypted.
			    cos = AhoCryptographyAES.encryptAES(bufOS, aesKey);
			    gzipOS = new GZIPOutputStream(cos);
			    gzipOS.write(postData);
			    gzipOS.flush();
			    // Closing the outermost stream closes the whole chain, which writes the gzip
			    // trailer and the final cipher block into bos before toByteArray reads it.
			    gzipOS.close();
			    byteArray = new ByteArrayEntity(bos.toByteArray());
			}
			else
			{
			    cos = AhoCryptographyAES.encryptAES(bufOS, aesKey);
			    cos.write(postData);
			    cos.flush();
			    cos.close();
			    byteArray = new ByteArrayEntity(bos.toByteArray());
			    // Cleared because it is already closed, so the finally block skips it.
			    cos = null;
			}
		    }
		    else
		    {
			bos = new ByteArrayOutputStream();
			bufOS = new BufferedOutputStream(bos);
			if(useGzip)
			{
			    gzipOS = new GZIPOutputStream(bufOS);
			    gzipOS.write(postData);
			    gzipOS.flush();
			    gzipOS.close();
			    byteArray = new ByteArrayEntity(bos.toByteArray());
			    gzipOS = null;
			}
			else
			{
			    bufOS.write(postData);
			    bufOS.flush();
			    bufOS.close();
			    byteArray = new ByteArrayEntity(bos.toByteArray());
			    bufOS = null;
			}
		    }
		}							
				    
		// When postData is null the entity is null and the POST goes out with no body.
		httpPost.setEntity(byteArray);
				    
		HttpResponse response = httpClient.execute(httpPost);
							
		// Every status other than 200, including other 2xx codes, fails the request.
		if(response.getStatusLine().getStatusCode() != 200)
		{
		    StatusLine statusLine = response.getStatusLine();
		    throw new Exception("Connection fail."
					+ " ResponseMessage : " + statusLine.getReasonPhrase()
					+ " ResponseCode : " + statusLine.getStatusCode());
		}					
				    
		this.headers = response.getAllHeaders();
		
		HttpEntity responseEntity = response.getEntity();
										 
		inputStream = responseEntity.getContent();
		
		long contentlength = responseEntity.getContentLength();
										
		if (Log.isLoggable("AhoHttp", Log.DEBUG))
		{ Log.d("AhoHttp", "getContentLength:" + contentlength); }
		
		// A response of known zero length or with no content stream leaves resultData null. An
		// unknown length (-1) is still read.
		if(inputStream != null && contentlength != 0)
		{
		    if (Log.isLoggable("AhoHttp_file", Log.DEBUG))
		    {
			// With AhoHttp_file debug logging on, the raw body is written to a file and reopened
			// twice: once to log its text and once more so decoding starts from the beginning.
			saveFile("/mnt/sdcard/response.log", inputStream);
			
			inputStream.close();
			inputStream = new FileInputStream("/mnt/sdcard/response.log");
			
			int byteRead;
			byte[] byteBuffer = new byte[4096];
			StringBuffer strBuf = new StringBuffer();

			while ((byteRead = inputStream.read(byteBuffer)) != -1)
			{ strBuf.append(new String(byteBuffer, 0, byteRead)); }

			strBuf.toString();
			if (Log.isLoggable("AhoHttp_file", Log.DEBUG))
			{ Log.d("AhoHttp_file", "contents:" + strBuf.toString()); }
			
			inputStream.close();
			inputStream = new FileInputStream("/mnt/sdcard/response.log");			    
		    }
		    
		    try
		    {
			inputStream = GetDecodedStream(inputStream, useGzip, useEncrytion, aesKey);
		    }
		    catch(Exception e)
		    {
			e.printStackTrace();
			
			int byteRead;
			byte[] byteBuffer = new byte[4096];
			StringBuffer strBuf = new StringBuffer();

			while ((byteRead = inputStream.read(byteBuffer)) != -1)
			{ strBuf.append(new String(byteBuffer, 0, byteRead)); }

			strBuf.toString();
			if (Log.isLoggable("AhoHttp", Log.DEBUG))
			{ Log.d("AhoHttp", "contents:" + strBuf.toString()); }
			throw new Exception(e.getMessage(), e);
		    }
		    
		    writer = new ByteArrayOutputStream();
		    byte byteBuffer[] = new byte[bufferSize];
		    int byteRead = 0;
							    
		    // Reads until end of stream. The buffer is never empty, so read returns at least 1
		    // byte until it returns -1.
		    while((byteRead = inputStream.read(byteBuffer)) > 0)
		    { writer.write(byteBuffer, 0, byteRead); }
							    
		    resultData = writer.toByteArray();
							    
		    writer.close();
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
		// Every failure, checked or not, reaches the caller unchecked and wrapped in a new
		// Exception that keeps the original as its cause.
		throw AhoHttpClientBase.<RuntimeException>sneakyThrow(new Exception(e.getMessage(), e));
	    }
	    finally
	    {
		// Close errors are ignored so that they cannot hide the result or the exception already in
		// flight.
		if(cis != null)
		    try{ cis.close(); }catch(Exception e){}
		if(gis != null)
		    try{ gis.close(); }catch(Exception e){}
		if(is != null)
		    try{ is.close(); }catch(Exception e){}
		if(inputStream != null)
		    try{ inputStream.close(); }catch(Exception e){}
		if(cos != null)
		    try{ cos.close(); }catch(Exception e){}
		if(gzipOS != null)
		    try{ gzipOS.close(); }catch(Exception e){}
		if(bufOS != null)
		    try{ bufOS.close(); }catch(Exception e){}
		if(bos != null)
		    try{ bos.close(); }catch(Exception e){}
	    }			
	    return resultData;
	}
	
    public boolean saveFile(String file, InputStream is)
    {
	// Copies the stream to the file in 4096-byte chunks. It leaves the input stream open for the
	// caller to close.
	FileOutputStream fos = null;
	byte []buf = new byte[4096];
	int length = 0;
	try
	{
	    fos = new FileOutputStream(file);
	    while((length = is.read(buf)) != -1)
	    { fos.write(buf, 0, length); }
	}
	catch (FileNotFoundException e)
	{ e.printStackTrace(); }
	catch (IOException e)
	{ e.printStackTrace(); }
	finally
	{
	    if(fos != null)
	    {
		try
		{ fos.close(); } 
		catch (IOException e)
		{ e.printStackTrace(); }
	    }
	}
	// Returns true even when opening or writing the file failed, because those exceptions are only
	// printed.
	return true;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
	// The cast to T is erased and never checked at runtime. Callers fix T as RuntimeException, so
	// the compiler asks for no throws clause. The method never returns; callers write throw in
	// front of the call only so the compiler knows control stops there.
	throw (T) thrown;
    }
}
