/*
 * Sends requests through the inherited AhoHttpBase request call and turns responses into DataSet
 * objects, either by parsing XML with AhoXMLParser or, for binary downloads, by wrapping the bytes
 * in tables. The parameter-based path first authenticates, loads a stored session, sends the
 * payload, saves the session and checks the "anystatus" response header. The session string is
 * kept in the "AnyWay" SharedPreferences under "anysession", shared by loadSession, saveSession
 * and clearAuthInfo. The statusCode and statusDetail fields hold the parts of the last status
 * header seen and persist across calls.
 */
package com.ixsaro.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixsaro.data.DataRow;
import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;
import com.ixsaro.security.Base64;
import com.ixsaro.xml.AhoXMLParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AhoHttp server request processing class
 * The AhoHttpBase class is managed using session (The AhoHttp class for process session)
 *
 */
public class AhoHttp extends AhoHttpBase{

	private static final String LOG_TAG = "AhoHttp";
	
	private String statusCode = null;
	private String statusDetail = null;

	public AhoHttp() {
		
	}
		
	/**
	 * Runs authentication on a separate AhoHttpBase instance; it returns true whenever
	 * getAuthToken returns, and any failure propagates as an exception.
	 */
	private boolean requestRsaKey(String apikey, String url ) throws Exception {
		AhoHttpBase httpbase = new AhoHttpBase();
		
		httpbase.getAuthToken(url, apikey);
		
		return true;
	}

	/////////////////////////////////////////////

	/**
	 * The authentication information is removed.
	 */
	public static void clearAuthInfo(Context context) {		
		// Clears the base class's auth state, then removes the stored session; commit writes
		// synchronously. The context must not be null.
		AhoHttpBase.clearAuthInfo();
		
		String PREFS = "AnyWay";		
		SharedPreferences mysessionsharedpreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = mysessionsharedpreferences.edit();
		editor.remove("anysession");
		editor.commit();
	}
	/**
	 * parseResponseBytes
	 */
	public static DataSet parseResponseBytes(byte[] bytes, String charset) throws Exception
	{
		try 
		{
			String xml = "";
			DataSet ds = null;
			
			// A null or empty charset falls back to UTF-8 for both decoding and parsing.
			if ( charset == null || charset.length() <= 0 ) 
			{ 
				charset = "UTF-8"; 
			}
			
			if ( bytes != null && bytes.length > 0 ) 
			{ 
				xml = new String(bytes, charset);
				ds = AhoXMLParser.parse(xml, charset);
				
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "response info(xml) : " + xml);
				}
			} 
			else 
			{
				// Empty input is rejected rather than parsed; the catch below prints the trace and
				// rethrows with only the message.
				throw new Exception("responseBytes is null or empty");
			}

			return ds;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}

	@Override
	String buildPublicKey() {
		return this.statusCode;
	}

	@Override
	void saveSession(Context context)
	{
		String PREFS = "AnyWay";		
		SharedPreferences mysessionsharedpreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = mysessionsharedpreferences.edit();
		// Stores the session the base class holds after a request so the next loadSession can
		// restore it.
		editor.putString("anysession", super.getSession());
		editor.commit();
	}

	/**
	 * 요청 상태 세부 항목
	 *
	 */
	String getStatusDetail() {	
		// Second part of the "code/detail" status header, or null if no such part was seen.
		return this.statusDetail;
	}
	
	@Override
	void loadSession(Context context) {
		String PREFS = "AnyWay";	
		SharedPreferences mysessionsharedpreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		// Before any session has been saved, "init" is handed to the base class.
		String session = mysessionsharedpreferences.getString("anysession", "init");
		super.setSession(session);
	}
	///////////////////////////////////////////////////////////////
	
	public boolean isAuth() {
		// Reports authenticated only by whether the base class holds an RSA key.
		if (get_RSAKey() == null)		
			return false;
		else 
			return true;
	}

	/**
	 * 분석 XML 요청 처리
	 * String (XML format)
	 */
	public DataSet download(String requestUrl, String outputXML, String charset, boolean isCompress, boolean isEncode, String privateKey,String publicKey) throws Exception
	{
		DataSet ds = null;
		
		Map<String, String> hs = new HashMap<String, String>();
		hs.put("AnyWay-Request", "00");
		byte[] requestBytes = outputXML.getBytes(charset);
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "RequestURL: " + requestUrl + ", isCompress: " + isCompress + ", isEncrypt: " + isEncode);
			Log.d(LOG_TAG, "request info(xml) : "+ outputXML);
		}
			
		byte[] bytes = request(requestUrl, requestBytes, isCompress, isEncode, privateKey, hs, publicKey);
		
		// Header map read from the base class after the request; without it the response cannot be
		// classified.
		Map<String,List<String>> hm = getHeaderFields();
		
		if ( hm == null ) {
			throw new Exception("HTTP response header is not exit.");
		}
		
		List<String> contentEncoding;
		
		contentEncoding = hm.get("Content-Encoding");				
		
		if ( contentEncoding == null ) 
		{
			// Header keys keep the case the server sent, so the lowercase form is tried as well.
			contentEncoding = hm.get("content-encoding");
		}
		
		// 다운로드
		if ( contentEncoding != null && contentEncoding.contains("binary") ) {		

			List<String> fileNameList;			
			String fileName = "";
			int fileSize = 0;

			// 파일명
			fileNameList = hm.get("filename");				
			
			// The file name comes from "filename" or else "binary-option"; only the first value is
			// used, Base64-decoded and read in the given charset. With neither header the name
			// stays empty.
			if ( fileNameList == null )
			{
				fileNameList = hm.get("binary-option");				
			}
			
			if ( fileNameList != null )
			{
				fileName = new String(Base64.decode(fileNameList.get(0).getBytes(charset)), charset);
			}
			
			// 파일사이즈
			fileSize = bytes.length;
								
			// Binary results are shaped like parsed ones: a "default" table with one row statecode
			// "0" and statemsg "success", plus a "binary" table holding name, byte count and raw
			// bytes.
			ds = new DataSet();
			
			DataTable dtDefault;
			DataTable dtBinary;
			
			dtDefault = new DataTable("default");			
			dtDefault.Columns.Add("statecode");
			dtDefault.Columns.Add("statemsg");
			dtDefault.Rows.Add(new String[]{"0", "success"});
			ds.Add(dtDefault);			
			
			dtBinary = new DataTable("binary");			
			dtBinary.Columns.Add("fileName");		// 파일명
			dtBinary.Columns.Add("fileSize");		// 파일사이즈
			dtBinary.Columns.Add("fileData");		// 파일
				
			DataRow dr = dtBinary.NewRow();
			
			dr.setColumn("fileName", fileName);
			dr.setColumn("fileSize", fileSize);
			dr.setColumn("fileData", bytes);
			
			dtBinary.Rows.Add(dr);			
			ds.Add(dtBinary);			
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "response info(binary) : fileName=" + fileName + " fileSize=" + fileSize);		
			}
		}		
		else 
		{
			String xml = new String(bytes, charset);
			ds = AhoXMLParser.parse(xml, charset);
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "response info(xml) : " + xml);
			}
		}
		
		return ds;
	}


	/**
	 * 일반 XML 요청 처리
	 * Convert to DataSet After processing request
	 * String (XML format)
	 */
	public DataSet request(AhoHttpParameter ahoHttpParameter) throws Exception
	{			
		String apiKey = ahoHttpParameter.getApiKey();
		String authUrl = ahoHttpParameter.getRequestAuthURL();
		
		if(apiKey == null  || authUrl == null){
			throw new Exception("ApiKey or AuthUrl is NULL");
		}
		else{
			requestRsaKey(apiKey, authUrl);
		}
		
		String encoding = ahoHttpParameter.getEncoding();
		
		byte[] bytesResponse = requestToBytes(ahoHttpParameter);		
		// The response is decoded in the parameter's encoding; a null or empty one becomes UTF-8.
		return parseResponseBytes(bytesResponse, encoding);
	}	
	
	/**
	 * XML 요청 처리 후 DataSet 변환
	 * String (XML format)
	 */
	public DataSet request(String requestUrl, String outputXML, String charset, boolean isCompress, boolean isEncode, String privateKey,String publicKey) 
			throws Exception
	{
		
		// The response is decoded and parsed with the same charset used to encode the request.
		return AhoXMLParser.parse(requestToXML(requestUrl, outputXML, charset, isCompress, isEncode, privateKey,publicKey), charset);
		
	}

	/**
	 * 요청 처리
	 * byte[] (response)
	 */
	public byte[] requestToBytes(AhoHttpParameter ahoHttpParameter) throws Exception
	{
		byte[] outputBytes = null;

		Map<String, String> hs = new HashMap<String, String>();
		
		// ============================================================
		// 인증
		// ============================================================
		if (ahoHttpParameter == null) {
			throw new Exception("ahoHttpParameter is null");
		}
	
		// Authentication runs here only while no key is held. request(AhoHttpParameter) calls
		// requestRsaKey on every call.
		if (get_RSAKey() == null)
		{	
			// 여기서 로그인 인증체크
			String apiKey = ahoHttpParameter.getApiKey();
			String authUrl = ahoHttpParameter.getRequestAuthURL();
			
			if(apiKey == null  || authUrl == null){
				throw new Exception("ApiKey or AuthUrl is NULL");
			}
			else{
				requestRsaKey(apiKey, authUrl);
			}		
		}

		String requestUrl = ahoHttpParameter.getRequestURL();		
		ahoHttpParameter.getEncoding();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "RequestURL: " + requestUrl + ", isCompress: " + ahoHttpParameter.isCompress() + ", isEncrypt: " + ahoHttpParameter.isEncrypt());
		}

		// ============================================================
		// 연결 문자열 처리
		// ============================================================	
		File[] files = null;
		
		// request
		byte[] requestBytes = null;
		
		hs.put("AnyToken", ahoHttpParameter.getAnyToken());		
		hs.put("AnyRequest", ahoHttpParameter.getAnyRequest());
		
		// 데이터셋
		requestBytes = ahoHttpParameter.toDataByte();
		
		// 파일
		if (requestBytes == null) 
		{
			files = ahoHttpParameter.getFileData();

			for (int i = 0; i < files.length; i++) {				
				requestBytes = AhoHttpParameter.getBytesFromFile(files[i]);
				hs.put("FileName", files[i].getName());
			}
		}
		
		if (requestBytes == null) {
			throw new Exception("requestDataSet is null");
		}
		
		// ============================================================
		// bytes[]
		// ============================================================
		this.loadSession(ahoHttpParameter.getContext()); // 세션 로드
		
		outputBytes = request(requestUrl, requestBytes, ahoHttpParameter.isCompress(), ahoHttpParameter.isEncrypt(), ahoHttpParameter.getEncryptionKey(), hs, ahoHttpParameter.getApiKey());	// request http

		this.saveSession(ahoHttpParameter.getContext()); // 세션 저장
	
		// 응답 상태 확인
		boolean isStatus = false;
		
		if (this.getHeaderFields() != null) {
			isStatus = this.getHeaderFields().containsKey("anystatus");
			
			if (isStatus) {
				List<String> listAnyStatus = this.getHeaderFields().get("anystatus"); 
				String anyStatus = listAnyStatus.get(0);
				
				String[] strArray = null;
				// The header is read as "code/detail": "0/OK" sets statusCode "0" and statusDetail
				// "OK" and returns the bytes, while "12/denied" throws an Exception carrying
				// "12/denied".
				strArray = anyStatus.split("/");
				
				if (strArray.length > 0)
				{
					statusCode = strArray[0];
				}
				
				if (strArray.length > 1)
				{
					statusDetail = strArray[1];
				}
	
				if (!statusCode.equals("0")) {
					throw new Exception(anyStatus);
				}
			}
		}

		return outputBytes;	
	}	
	
	/**
	 * 일반 XML 요청 처리
	 * String (XML format)
	 */
	public String requestToXML(String requestUrl, String outputXML, String charset, boolean isCompress, boolean isEncode, String privateKey,String publicKey) throws Exception
	{
		Map<String, String> hs = new HashMap<String, String>();
		String result = "";
		hs.put("AnyWay-Request", "00");
		
		// The XML is encoded with the charset, and the response is decoded with it below.
		byte[] requestBytes = outputXML.getBytes(charset);
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "RequestURL: " + requestUrl + ", isCompress: " + isCompress + ", isEncrypt: " + isEncode);
			Log.d(LOG_TAG, "request info(xml) : "+ outputXML);
		}		
		
		byte[] bytes = request(requestUrl, requestBytes, isCompress, isEncode, privateKey, hs, publicKey);
		result = new String(bytes, charset);
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "response info(xml) : "+ result);
		}
		
		return result;
	}
	
	/**
	 * Sends raw bytes as a binary upload and parses the XML reply. fileName must not be null,
	 * since its bytes are Base64-encoded into the "filename" header.
	 */
	public DataSet upload(String fileName, Map<String, String> header, Map<String, String> infoData, String requestUrl, byte[] inputDataBytes,		
			String charset, boolean isCompress, boolean isEncode, String privateKey, String publicKey) throws Exception
	{
		Map<String, String> hs = new HashMap<String, String>();
		
		hs.put("AnyWay-Request", "03");
		hs.put("Content-Type", "application/octet-stream");
		hs.put("Content-Encoding", "binary");
		hs.put("filename", Base64.encodeBytes(fileName.getBytes(charset)));		
		
		if(header != null){
			String headerString = "";
			
			for(String key : header.keySet()) {
				// Pairs are joined as "key=value;" in the map's iteration order, e.g. a=1 and b=2
				// give "a=1;b=2;", then Base64-encoded as one header value.
				headerString += key + "=" + header.get(key) + ";";
		    }
			
			hs.put("default", Base64.encodeBytes(headerString.getBytes(charset)));
		}
			
		if(infoData != null){
			String infoString = "";
			
			for(String key : infoData.keySet()) {
				infoString += key + "=" + infoData.get(key) + ";";
		    }
			
			hs.put("params", Base64.encodeBytes(infoString.getBytes(charset)));
		}
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "RequestURL: " + requestUrl + ", isCompress: " + isCompress + ", isEncrypt: " + isEncode);
			Log.d(LOG_TAG, "request info(binary) : "+ hs.toString());
		}

		byte[] bytes = request(requestUrl, inputDataBytes, isCompress, isEncode, privateKey, hs, publicKey);
		
		String result = new String(bytes, charset);
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "response info(xml) : "+ result);
		}
		
		// The reply is decoded with the upload charset before being parsed.
		return AhoXMLParser.parse(result, charset);
	}
}
