/*
 * Holds shared string keys: preference keys for the sync ID and server URL, and the names of HTTP
 * headers.
 */
package com.ixsaro.util;

public class AhoKeyword {
	public static final String ANYWAY_SESSION_SyncID		= "AnySesSyncID";
	public static final String ANYWAY_SESSION_ServerUrl		= "AnySesServerUrl";
	
	/**
	 * 서버에서 지원하는 Anyway Http Header 정보
	 */
	public static final String ANYWAY_HEADER_AnyApiKey		= "AnyApiKey";
	/**
	 * Also the SharedPreferences key under which AhoUtil saves and loads the session.
	 */
	public static final String ANYWAY_HEADER_AnySession		= "anysession";
	public static final String ANYWAY_HEADER_Anyway_Encoding= "Anyway-Encoding";
	public static final String ANYWAY_HEADER_AnyAesKey		= "AnyAesKey";
	public static final String ANYWAY_HEADER_AnyPublicKey	= "AnyPublicKey";
}
