/*
 * Carries everything one HTTP request needs: target URLs, API key, text encoding, compress and
 * encrypt flags, session, site, business and user identifiers, and a payload given as a DataSet, a
 * list of cursors, raw bytes or files. Device id, device info and the encryption key are static
 * and so shared by every instance, while the other fields belong to one request. getAnyRequest and
 * getAnyToken turn identifiers into Base64 key=value strings, and toDataByte turns the payload
 * into XML bytes. getAnyToken throws until setContext has run at least once in the process,
 * because only setContext fills deviceInfo.
 */
package com.ixsaro.network;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixsaro.data.DataObject;
import com.ixsaro.data.DataSet;
import com.ixsaro.security.Base64;
import com.ixsaro.xml.AhoXMLComposer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * HTTP request information class.
 */
public class AhoHttpParameter {
	/**
	 * Static, so shared by every instance. setContext fills both only while deviceInfo is null
	 * (deviceId only while it is null too), and setDeviceID replaces deviceId for all instances.
	 */
	private static String deviceId = null;
	private static String deviceInfo = null;

	/**
	 * Static like the device fields: once generated or set, the same key is used by every instance
	 * until setEncryptionKey replaces it.
	 */
	private static String encryptionKey = null;
	private Context context = null;
	private String session = null;

	private String hostName = null;
	private String requestUrl = null;
	private String requestAuthUrl = null;
	private String apiKey = null;
	/**
	 * Charset name used by toDataByte and by RequestThread to parse the reply; a name the platform
	 * does not know makes toDataByte throw UnsupportedEncodingException.
	 */
	private String encoding = "UTF-8";
	private boolean compress = false;
	private boolean encrypt = false;
	private boolean logEnabled = false;

	private String requestTag = null;
	private DataSet requestDataSet = null;
	/**
	 * DataObject cursors in the order added; toDataByte serializes them only when no DataSet is
	 * set.
	 */
	private ArrayList requestCursors = null;
	private byte[] requestBytes = null;
	private ArrayList files = null;
	private String timestamp = null;
	
	private String site = null;
	private String bizId = null;
	private String userId = null;

	public AhoHttpParameter() {
		long mms = System.currentTimeMillis();
		System.out.println(mms);
		// Fixed once at construction as 14 digits of local time to the second, so every token from
		// this instance carries the creation time, not the time getAnyToken is called.
		timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(Long.valueOf(mms));
	}

	/**
	 * Reads a whole file into an array sized from file.length().
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		byte[] bytes = new byte[(int) file.length()];

		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so the loop keeps going from offset until the
		// array is full or read returns -1; e.g. a 10-byte file read as 6 then 4 ends with offset
		// 10.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		// Reaching end of stream short of file.length() bytes throws instead of returning a partly
		// filled array; an empty file skips the loop and returns an empty array.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		is.close();
		return bytes;
	}

	public void addFile(File file) {
		if (files == null) {
			files = new ArrayList();
		}
		files.add(file);
	}

	public void addRequestCursor(DataObject cursor) {
		if (this.requestCursors == null) {
			this.requestCursors = new ArrayList();
		}
		this.requestCursors.add(cursor);
	}

	
	/**
	 * any server 정보를 서버에 전달하기 위해 사용된다.
	 */
	public String getAnyRequest() throws Exception {
		// All three of site, bizId and userId must be set first; the exception message still lists
		// them, showing null for the missing ones.
		if( site == null || bizId == null || userId == null)
			throw new Exception("AnyRequest is null : "+ String.format("SITE=%s;BIZID=%s;UID=%s;", this.site, this.bizId, this.userId));

		// E.g. site A, bizId B and userId C give SITE=A;BIZID=B;UID=C;, taken as UTF-8 bytes and
		// then Base64-encoded.
		return Base64.encodeBytes( String.format("SITE=%s;BIZID=%s;UID=%s;", this.site, this.bizId, this.userId).getBytes("utf-8") );
	}
	/**
	 * DeviceInfo 을 전달하기 위해 사용된다.
	 */
	public String getAnyToken() throws Exception {
		// deviceId is filled by setContext or setDeviceID and deviceInfo only by setContext, so
		// this throws if setContext never ran; timestamp is always set by the constructor.
		if( deviceId == null || deviceInfo == null || timestamp == null)
			throw new Exception("token is null : "+ String.format("CID=%s;INFO=%s;TIME=%s;", deviceId, deviceInfo, timestamp));

		return Base64.encodeBytes( String.format("CID=%s;INFO=%s;TIME=%s;", deviceId, deviceInfo, timestamp).getBytes("utf-8") );
	}
	
	public String getApiKey()
	{
		return apiKey;
	}

	public String getBizID()
	{
		return bizId;
	}

	public Context getContext()
	{
		return context;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public String getEncryptionKey()
	{
		// Created on first use as a 16-character string from AhoHttpBase.generateRandomString and
		// kept in the static field, so later instances get the same key; setting it to null makes
		// the next call generate a new one.
		if (encryptionKey == null) {
			encryptionKey = AhoHttpBase.generateRandomString(16);
		}
		return encryptionKey;
	}

	public File[] getFileData()
	{

		// Returns null, not an empty array, when addFile was never called; otherwise the files in
		// the order they were added.
		if (this.files != null) {
			File[] fileDatas = new File[this.files.size()];
			return (File[]) this.files.toArray(fileDatas);
		} else {
			return null;
		}
	}

	public String getMdn()
	{
		return deviceId;
	}

	public String getRequestAuthURL()
	{
		return requestAuthUrl;
	}

	public byte[] getRequestBytes()
	{
		return requestBytes;
	}

	public ArrayList getRequestCursors()
	{
		return requestCursors;
	}

	public DataSet getRequestDataSet()
	{
		return requestDataSet;
	}

	public String getRequestURL()
	{
		return requestUrl;
	}

	public String getSession()
	{
		return session;
	}

	public String getSite()
	{
		return site;
	}

	public String getUserID()
	{
		return userId;
	}

	public boolean isCompress()
	{
		return compress;
	}

	public boolean isEncrypt()
	{
		return encrypt;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public void setBizID(String bizId)
	{
		this.bizId = bizId;
	}

	public void setCompress(boolean compress)
	{
		this.compress = compress;
	}

	public void setContext(Context context) {
		this.context = context;
		// Only the first call with deviceInfo still null queries telephony; later calls keep the
		// stored values, and a deviceId set before by setDeviceID stays. A null line number is
		// stored as "" so the token can still be built.
		if (deviceInfo == null) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (deviceId == null) deviceId = telephonyManager.getLine1Number();
			deviceInfo = "android"
					+ telephonyManager.getDeviceSoftwareVersion();

			if (deviceInfo == null)
				deviceInfo = "";
			if (deviceId == null)
				deviceId = "";
		}
	}

	public void setDeviceID(String deviceId)
	{
		// Writes the static field, so it changes the id in every instance's token, and a later
		// setContext will not overwrite it.
		AhoHttpParameter.deviceId = deviceId;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setEncrypt(boolean encrypt)
	{
		this.encrypt = encrypt;
	}

	public void setEncryptionKey(String encryptionKey)
	{
		// Static, so this replaces the key used by all instances.
		AhoHttpParameter.encryptionKey = encryptionKey;
	}

	public void setRequestAuthURL(String requestAuthUrl) {
		this.requestAuthUrl = requestAuthUrl;
	}

	public void setRequestBytes(byte[] requestBytes) {
		this.requestBytes = requestBytes;
	}

	public void setRequestDataSet(DataSet requestData) {
		this.requestDataSet = requestData;
	}

	public void setRequestURL(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	public byte[] toDataByte() throws UnsupportedEncodingException {
		byte srcData[] = null;
		// A DataSet takes priority over cursors; with neither set the result is null, and
		// requestBytes and files are never included here.
		if (this.requestDataSet != null) {
			// The XML is built a second time only for this log line.
			if (Log.isLoggable("AhoHttp", Log.DEBUG)) {
				Log.d("AhoHttp",
						"request info(xml) : "
								+ AhoXMLComposer.toXML(this.requestDataSet));
			}

			// Encoded with the configured charset, UTF-8 unless setEncoding changed it.
			srcData = AhoXMLComposer.toXML(this.requestDataSet).getBytes(
					encoding);
		} else if (this.requestCursors != null) {
			if (Log.isLoggable("AhoHttp", Log.DEBUG)) {
				Log.d("AhoHttp",
						"request info(xml) : "
								+ AhoXMLComposer.toXML(this.requestCursors));
			}

			srcData = AhoXMLComposer.toXML(this.requestCursors).getBytes(
					encoding);
		}
		return srcData;
	}
}
