/*
 * Process-wide static strings shared by all classes: the signed-in employee's details, fixed code
 * values, and business header text. None of them are persisted, so they reset to these defaults
 * whenever the process starts.
 */
package net.milavio.common;

public class MobizGlobal {

	/**
	 * Empty until assigned elsewhere, so readers should treat an empty string as not yet set.
	 */
	public static String g_EmpSeq = "";
	public static String g_EmpName = "";
	public static String g_DeptSeq = "";
	public static String g_DeptName = "";
	public static String g_CellPhone = "";
	public static String g_PDAPhone = "";
	public static String g_PositonSeq = "";
	public static String g_PositionName = "";
	public static String g_TID = "";
	public static String g_LoginPwd = "";
	
	//	코드값
	public static String PurposeMS = "1000452";
	public static String OrderMS = "8022";
	public static String MoneyMS = "8017";
	/**
	 * Each of these three values begins with the digits of PurposeMS.
	 */
	public static String SellCode = "1000452001";
	public static String BillCode = "1000452002";
	public static String EtcCode = "1000452011";	
	public static final Boolean Debug = true;
	
	//	사업자 정보
	public static String g_strRepNM = "홍길동";
	public static String g_strSangho= "샘플상사(주)";
	public static String g_strJuso= "예시시 예시구 예시동 1-1 예시빌딩 100호";
	public static String g_strTel1 = "000-0000-0000";
	
	public static String g_strAccMsg = "";
}
