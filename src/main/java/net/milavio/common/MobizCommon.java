/*
 * Static helpers for an Android app's screens: current date and time strings, number, amount and
 * card-number formatting, reading and writing widgets by view id, picker dialogs that write back
 * into an EditText, and grid and spinner setup. Several of them share one text format: a
 * three-character status code, one separator character, then records split by "◈" whose fields are
 * split by "●", and one trailing character. getCommon builds strings in that format, while
 * createSpinner, getPopupDataTable and getHTTPResultMsg take them apart. Header rows marked "H" by
 * getPopupDataTable are what setGridSetting styles as headers. The class holds no mutable state,
 * so the methods can be called in any order.
 */
package net.milavio.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixsaro.data.DataTable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.milavio.android.medipharm.R;

/**
 * Every member is static, and each call works only on its arguments, the current clock or the
 * given views.
 */
public class MobizCommon {
	/**
	 * Reference density of 1.5 that the dp and pixel conversions at the end of the class scale
	 * against.
	 */
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
    /**
     * Returns the local date as yyyy-MM-dd, with month and day zero-padded to two digits.
     */
    public static String getToday()
    {
    	String Day;
    	String Month;
    	Calendar cal = Calendar.getInstance();
		Day = String.valueOf(cal.get(Calendar.DATE));
		// Calendar.MONTH is zero-based, so one is added: January gives 0, which becomes "01".
		Month = String.valueOf(cal.get(Calendar.MONTH)+1);
		if(Month.length() == 1) Month = "0"+Month;
		if(Day.length() == 1)   Day = "0"+Day; 
		String Year = String.valueOf(cal.get(Calendar.YEAR));
		
		return Year + "-" + Month +"-" +Day;
    }
    /**
     * Returns the local time as 24-hour HH:mm.
     */
    public static String getCurrentTime()
    {
    	String Hour;
    	String Min;
    	Calendar cal = Calendar.getInstance();
		Hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		Min = String.valueOf(cal.get(Calendar.MINUTE));
		if(Hour.length() == 1) Hour = "0"+Hour;
		if(Min.length() == 1)   Min = "0"+Min; 

		
		return  Hour + ":" + Min;
    }
    /**
     * Builds a 14-character yyyyMMddHHmmss key from the local clock, so two calls within the same
     * second return the same string.
     */
    public static String getPK()
    {
    	String Day;
    	String Month;
    	String Hour;
    	String Min;
    	String Second;
    	Calendar cal = Calendar.getInstance();
		Day = String.valueOf(cal.get(Calendar.DATE));
		Month = String.valueOf(cal.get(Calendar.MONTH)+1);
		String Year = String.valueOf(cal.get(Calendar.YEAR));
		Hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		Min = String.valueOf(cal.get(Calendar.MINUTE));
		Second =String.valueOf(cal.get(Calendar.SECOND));
		if(Month.length() == 1) Month = "0"+Month;
		if(Day.length() == 1)   Day = "0"+Day; 
		if(Hour.length() == 1) Hour = "0"+Hour;
		if(Min.length() == 1)   Min = "0"+Min; 
		if(Second.length() == 1)   Second = "0"+Second; 
		
		return Year  + Month + Day  + Hour + Min +Second;
    }
    /**
     * Returns the current year and month as yyyy-MM.
     */
    public static String getMonth()
    {
    	String Day;
    	String Month;
    	Calendar cal = Calendar.getInstance();
		Day = String.valueOf(cal.get(Calendar.DATE));
		Month = String.valueOf(cal.get(Calendar.MONTH)+1);
		if(Month.length() == 1) Month = "0"+Month;
		if(Day.length() == 1)   Day = "0"+Day; 
		String Year = String.valueOf(cal.get(Calendar.YEAR));
		
		return Year + "-" + Month ;
    }
    /**
     * Splits an eight-character yyyyMMdd string into year, month and day, for example "20240315"
     * into "2024", "03", "15". Any other length returns null.
     */
    public static String[] getsplitdate(String date)
    {
    	 String[] returndate = null;
    	 if(date.length() == 8) returndate = new String[]{date.substring(0, 4),date.substring(4, 6),date.substring(6, 8)};
 		return returndate;	
    }
    /**
     * Counts occurrences of one character. The parsing code uses the count to set a split limit
     * that keeps trailing empty fields.
     */
    public static int getStringCount(String strValue, char strWord)
    {
    	int nChar = 0;
    	for(int i = 0; i < strValue.length(); i++){
    		if(strValue.charAt(i) == strWord) nChar++;
    	}
    	return nChar;
    }
    
    /**
     * Formats a number with thousands separators, for example "1234567" becomes "1,234,567". Input
     * that does not parse comes back unchanged after a stack trace, and an empty string stays
     * empty.
     */
    public static String makeStringWithComma(String string, boolean ignoreZero) 
    {  
    	if(string.length() == 0) string = "";
    	else {
    		try {
    			// A dot routes to double parsing, but the "###,###" pattern prints no fraction
    			// digits, so "1234.5" comes out as "1,234" under DecimalFormat's half-even
    			// rounding.
    			if(string.indexOf(".") >= 0) {
    				double value = Double.parseDouble(string); 
        			// With ignoreZero set, a zero value such as "0" or "0.0" becomes an empty
        			// string instead of "0".
        			if(ignoreZero && value == 0) string = "";
        			else {
	    				DecimalFormat	format = new DecimalFormat("###,###"); 
	        			string = format.format(value);
        			}
    			}
    			else {
    				long value = Long.parseLong(string); 
    				if(ignoreZero && value == 0) string = "";
    				else {
	    				DecimalFormat	format = new DecimalFormat("###,###"); 
	    				string = format.format(value);
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	} 

    	return string; 
    }  
    /**
     * Groups exactly 16 characters as four blocks of four joined by dashes. Any other length is
     * returned as given.
     */
    public static String getCardNoString(String strValue)
    {
    	String strChangeCardNo;
    	if(strValue.length() == 16)
    		strChangeCardNo = strValue.substring(0, 4) + "-" + strValue.substring(4, 8) + "-" + strValue.substring(8, 12) + "-" + strValue.substring(12, 16);
    	else
    		strChangeCardNo = strValue;
    	return strChangeCardNo;
    }
    public static String getTodayLongFormat()
    {
    	// Full local timestamp as yyyy-MM-dd HH:mm:ss, formatted with the Korean locale.
    	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
    	Date current = new Date();
    	return formater.format(current);
    }
    
    /**
     * Left-pads the decimal form of n with copies of str up to the given length, for example (7,
     * 3, "0") gives "007". A minus sign counts toward the length, and longer values are returned
     * without padding.
     */
    public static String padleft(int n, int digits, String str)
    {
    	String padStr = "";
        String ori = Integer.toString(n);
        if (ori.length() < digits){
        	for(int i=0; i < digits - ori.length(); i++)
            {
            	padStr = padStr + str;
            }
        }
        return padStr + ori;
    }
    
    /**
     * Reads the EditText with the given id under v. A missing view or a wrong widget type is
     * logged and gives "".
     */
    public static String getEditText(View v, int id)
    { 
    	String strReturnText = "";
    	try
    	{
    		strReturnText = ((EditText)v.findViewById(id)).getText().toString(); 
    	}
    	catch(Exception ex)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : getEditText ERROR!!!!" + ex.getMessage());
    	}
    	return strReturnText; 
    }
    
    /**
     * Writes text into the EditText with the given id. Failures are only logged, so the caller
     * gets no signal.
     */
    public static void setEditText(View v, int id, String strSetText)
    {
    	try
    	{	
    		((EditText)v.findViewById(id)).setText(strSetText);
    	}
    	catch(Exception ex)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : setEditText ERROR!!!!" + strSetText + "/" +  ex.getMessage());
    	}    	
    }
    
    
    /**
     * Removes thousands separators and parses as int, for example "1,234" gives 1234. Null,
     * non-numeric or out-of-int-range input gives 0.
     */
    public static int  getAmtStringToInt(String strAmt)
    {
    	int iAmt = 0;
    	try {
    		iAmt = Integer.parseInt(strAmt.replaceAll(",", "")); 
    	}
    	catch(Exception ex)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : getAmtStringToInt ERROR!!!!" + ex.getMessage());
    	}
		return iAmt;
    }
    
    /**
     * Returns the text of one cell of the DataTable, or "" if the row, the column or the value
     * cannot be read.
     */
    public static String getTblText(DataTable dt, int pos, String columnName)
    {
    	String strReturnString = "";
    	
    	try
    	{
    		strReturnString = dt.getRows().getRow(pos).getColumn(columnName).toString();
    	}
    	catch(Exception ex)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : getTblText ERROR!!!!" + ex.getMessage());
    	}    	   	    	
    	
    	return strReturnString;
    }
    
    /**
     * Version name from the app's own package info, or null if the package lookup fails.
     */
    public static String getVersionName(Context context)
    {
    	String s = null;
    	try
    	{
    		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		s = pi.versionName;
    	}
    	catch(PackageManager.NameNotFoundException e) {}
    	return s;    	    
    }
    
    /**
     * Reads the package name back through PackageInfo, giving null instead of throwing if the
     * lookup fails.
     */
    public static String getPackageName(Context context)
    {
    	String s = null;
    	try
    	{
    		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		s = pi.packageName;
    	}
    	catch(PackageManager.NameNotFoundException e) {}
    	return s;    	    
    }
    
    /**
     * Shows a one-button alert titled with the app_name string resource. The empty click handler
     * still lets the button close the dialog.
     */
    public static void showMessage(Context context, String strMsg)
    {	
    	String alertTitle = context.getResources().getString(R.string.app_name);	
    	String buttonMessage = strMsg;
    	String buttonYes = "확인";

		new AlertDialog.Builder(context).setTitle(alertTitle).setMessage(buttonMessage).setPositiveButton(buttonYes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{ 
			}
		}).show();
    }
    
    public static void setFocus(View v, int id)
    {
    	v.findViewById(id).requestFocus();
    }
    
    /**
     * Fills a spinner from a status-prefixed response and returns a two-element array that the
     * selection listener fills later. Both entries stay null until an item is selected. Text
     * shorter than three characters throws inside the try, is logged, and leaves the spinner
     * untouched.
     */
    public static String[] createSpinner(View v, int id, String reqPageResult)
    {
    	Spinner s = (Spinner)v.findViewById(id);
    	final String[] strResult = new String[2];     	
 
    	try
    	{    	
    		// Data is parsed only when the status is not "200". getCommon's lists start with
    		// "100", so they always pass this check.
    		if(reqPageResult.substring(0, 3).equals("200") != true) {    			
    			// Drops the status code and its separator (first four characters) and the single
    			// trailing terminator, then splits the records on "◈".
    			String[] RecvArray = reqPageResult.substring(4, reqPageResult.length()-1).split("◈");
    			final SpinnerData[] items = new SpinnerData[RecvArray.length];  						
    	    	
    			for(int i=0; i < RecvArray.length; i++)
    			{
    				// The split limit of separator count plus one keeps trailing empty fields, so
    				// "A01●" yields two fields. Field 1 is passed to SpinnerData first and field 0
    				// second.
    				String[] strData = RecvArray[i].split("●", getStringCount(RecvArray[i], '●') + 1);
    				items[i] = new SpinnerData(strData[1], strData[0]);
    			}
   	         
    			ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<SpinnerData>(v.getContext(), android.R.layout.simple_spinner_item, items);
    			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			s.setAdapter(adapter);
    			s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    			{ 
    				@Override
    				public void onItemSelected(AdapterView< ? > parent, View view, int position, long id)
    				{      
    					if(items != null)
    					{
    						// Writes into the array already returned to the caller, so the caller
    						// sees the latest selection only through that same array object.
    						strResult[0] = items[position].getValue().toString();
    						strResult[1] = items[position].getSpinnerText().toString(); 
    					}
    				}

    				@Override
    				public void onNothingSelected(AdapterView< ? > parent)
    				{ 

    				}
    			} );  				
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : createSpinner ERROR!!!!" + ex.getMessage());
    	}
    	
    	return strResult;
    } 
    
    /**
     * Builds a date dialog whose chosen date is written back into the EditText as yyyy-MM-dd. The
     * dialog then starts at the date already in that field.
     */
    public static Dialog createDatePicker(final View v, final int id)
    {    
    	DatePickerDialog dpDlg = null;
    	try
    	{
    		dpDlg= new DatePickerDialog(new ContextThemeWrapper(v.getContext(), android.R.style.Theme_Black), new DatePickerDialog.OnDateSetListener()
    		{
    			@Override
    			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    			{				
    				Time chosenDate = new Time();
    				// Time.set takes day, month and year in that order. The month arrives
    				// zero-based from the picker and stays that way here.
    				chosenDate.set(dayOfMonth, monthOfYear, year);
    				long dtDob = chosenDate.toMillis(true);
    				CharSequence strDate = DateFormat.format("yyyy-MM-dd", dtDob);
    				
    				((EditText)v.findViewById(id)).setText(strDate);
    			}
    		}, 2012, 00, 1);
    		
    		// The field is expected to hold yyyy-MM-dd, or yyyyMMdd without dashes. Text that is
    		// empty or does not parse throws after the dialog exists, so the dialog is still
    		// returned, opening on January 1, 2012.
    		String s_Date = ((EditText)v.findViewById(id)).getText().toString().replace("-", "");
    		int iYear = Integer.valueOf(s_Date.substring(0, 4));
    		int iMonth = Integer.valueOf(s_Date.substring(4, 6));
    		int iDay = Integer.valueOf(s_Date.substring(6, 8));
    		
    		// DatePicker months are zero-based, so "2024-03-15" becomes updateDate(2024, 2, 15).
    		dpDlg.updateDate(iYear, iMonth-1, iDay);
    	}
    	catch(Exception e)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : createDatePicker ERROR!!!!" + e.getMessage());
    	}
    	return dpDlg;
    }
    
    /**
     * Month-only variant: writes yyyy-MM back into the field and always opens on day 1 of the
     * month read from it.
     */
    public static Dialog createDateMonthPicker(final View v, final int id)
    {    	    	
    	DatePickerDialog dpDlg = null;
    	try
    	{
    		dpDlg= new DatePickerDialog(new ContextThemeWrapper(v.getContext(), android.R.style.Theme_Black), new DatePickerDialog.OnDateSetListener()
    		{
    			@Override
    			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    			{				
    				Time chosenDate = new Time();
    				chosenDate.set(dayOfMonth, monthOfYear, year);
    				long dtDob = chosenDate.toMillis(true);
    				CharSequence strDate = DateFormat.format("yyyy-MM", dtDob);
    				
    				((EditText)v.findViewById(id)).setText(strDate);
    			}
    		}, 2012, 00, 1);
    		
    		// Needs at least yyyyMM after the dashes are removed, so "2024-03" opens March 2024.
    		// Anything shorter leaves the dialog on January 2012.
    		String s_Date = ((EditText)v.findViewById(id)).getText().toString().replace("-", "");
    		int iYear = Integer.valueOf(s_Date.substring(0, 4));
    		int iMonth = Integer.valueOf(s_Date.substring(4, 6));
    		
    		dpDlg.updateDate(iYear, iMonth-1, 1);
    	}
    	catch(Exception e)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : createDatePicker ERROR!!!!" + e.getMessage());
    	}
    	return dpDlg;
    }
       
    /**
     * 24-hour time dialog that writes HH:mm back into the field. The hour and minute arguments are
     * only the starting time used when the field text cannot be parsed.
     */
    public static Dialog createTimePicker(final View v, final int id, int hour, int minute)
    {    
    	TimePickerDialog tpDlg = null;    	
    	try
    	{
    		tpDlg= new TimePickerDialog(new ContextThemeWrapper(v.getContext(), android.R.style.Theme_Black), new TimePickerDialog.OnTimeSetListener()
    		{    			
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{ 
					Calendar cal = Calendar.getInstance();						
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute); 					
				
					String Hour = String.valueOf(hourOfDay);
					String Min = String.valueOf(minute);
					
					// Pads single digits so 9:05 is written as "09:05", which keeps the four-digit
					// form the parsing below expects.
					if(Hour.length() == 1) Hour = "0"+Hour;
					if(Min.length() == 1)   Min = "0"+Min; 					
					
					String strTime = Hour + ":" + Min;		
					((EditText)v.findViewById(id)).setText(strTime);				
				}
			}, hour, minute, true);
    		
    		// After the colon is removed the field must begin with four digits HHmm, so "08:30"
    		// gives 8 and 30.
    		String s_Time = ((EditText)v.findViewById(id)).getText().toString().replace(":", "");
    		int iHour = Integer.valueOf(s_Time.substring(0, 2));
    		int iMin = Integer.valueOf(s_Time.substring(2, 4));    		
    		
    		tpDlg.updateTime(iHour, iMin);
    		
    	}
    	catch(Exception e)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : createDatePicker ERROR!!!!" + e.getMessage());
    	}    	
    	return tpDlg;
    }
    
    /**
     * Same as the overload above, but the fallback starting time is fixed at 12:00.
     */
    public static Dialog createTimePicker(final View v, final int id)
    {    
    	TimePickerDialog tpDlg = null;    	
    	try
    	{
    		tpDlg= new TimePickerDialog(new ContextThemeWrapper(v.getContext(), android.R.style.Theme_Black), new TimePickerDialog.OnTimeSetListener()
    		{    			
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{ 
					Calendar cal = Calendar.getInstance();						
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute); 					
				
					String Hour = String.valueOf(hourOfDay);
					String Min = String.valueOf(minute);
					
					if(Hour.length() == 1) Hour = "0"+Hour;
					if(Min.length() == 1)   Min = "0"+Min; 					
					
					String strTime = Hour + ":" + Min;		
					((EditText)v.findViewById(id)).setText(strTime);				
				}
			}, 12, 00, true);
    		
    		String s_Time = ((EditText)v.findViewById(id)).getText().toString().replace(":", "");
    		int iHour = Integer.valueOf(s_Time.substring(0, 2));
    		int iMin = Integer.valueOf(s_Time.substring(2, 4));    		
    		
    		tpDlg.updateTime(iHour, iMin);    		
    	}
    	catch(Exception e)
    	{
    		Log.d("DEVTAG", "MobizCommon.java : createDatePicker ERROR!!!!" + e.getMessage());
    	}    	
    	return tpDlg;
    }
    
    /**
     * Appends copies of fStr until the string's byte length in the platform default charset
     * reaches size. A character that encodes to several bytes counts several times, so fewer
     * copies are added.
     */
    public static String rPad(String str, int size, String fStr)
    {
    	// With a fill string longer than one character, the result can run past size, because the
    	// loop counts copies rather than the resulting length.
    	byte[] b = str.getBytes();
    	int tmp_size = b.length;
    	int tmp = size - tmp_size;
    	
    	for(int i=0; i<tmp; i++)
    	{
    		str = str+fStr;
    	}
    	
    	return str;
    }
    
    /**
     * Mirror of rPad that prepends the fill instead. The same byte-length counting applies.
     */
    public static String lPad(String str, int size, String fStr)
    {
    	byte[] b = str.getBytes();
    	int tmp_size = b.length;
    	int tmp = size - tmp_size;
    	
    	for(int i=0; i<tmp; i++)
    	{
    		str = fStr+str;
    	}
    	
    	return str;
    }
	
	/**
	 * Maps a three-letter code to a numeric code string, or "999" when none matches. The codes are
	 * distinct, so at most one assignment happens.
	 */
	public static String getApprCompToErpComp(String strApprComp)
	{
		String strResultString = "999";
		
		if(strApprComp.equals("KBC"))
			strResultString = "10";
		
		if(strApprComp.equals("CTB") || strApprComp.equals("CTC"))
			strResultString = "110";
		
		if(strApprComp.equals("LTC"))
			strResultString = "120";
		
		if(strApprComp.equals("HNC"))
			strResultString = "150";		
		
		if(strApprComp.equals("KJC"))
			strResultString = "190";
		
		if(strApprComp.equals("SSC"))
			strResultString = "20";
		
		if(strApprComp.equals("NAC"))
			strResultString = "200";		
		
		if(strApprComp.equals("SHC"))
			strResultString = "40";
		
		if(strApprComp.equals("BCC"))
			strResultString = "70";				
		
		if(strApprComp.equals("HDC"))
			strResultString = "80";
		
		if(strApprComp.equals("KEC"))
			strResultString = "90";
		
		return strResultString;
	}
	
	public static String getCardPaymentString()
	{
		String strResult = "";
		
		
		
		return strResult;
	}
		
	/**
	 * Returns a DataTable whose columns depend on the type key. For most keys it adds a header row
	 * of display labels and then one row per record in the response string.
	 */
	public static DataTable getPopupDataTable(String strGubun, String strSearchText)
	{
		DataTable dt = new DataTable();
		
		try
		{
			String strResponse = "";			
							
			if(strGubun.equals("CUST")) 
			{
				dt.Columns.Add("CUST_CD");
				dt.Columns.Add("CUST_NM");
				dt.Columns.Add("OWNER");
				dt.Columns.Add("ADDRESS");
				dt.Columns.Add("HEADER");
				dt.Columns.Add("EVEN");
				dt.Columns.Add("UTDIV");
				dt.Columns.Add("BIZNO");
				dt.Columns.Add("AREA_CD");
				dt.Columns.Add("AREA_NM");
			}
			else if(strGubun.equals("ITEM"))
			{
				dt.Columns.Add("ITEM_CD");
				dt.Columns.Add("ITEM_NM");
				dt.Columns.Add("UNIT");
				dt.Columns.Add("PRICE");
				dt.Columns.Add("HEADER");
				dt.Columns.Add("EVEN");
				dt.Columns.Add("PRODUCT_DIV");
				dt.Columns.Add("DYN");
				dt.Columns.Add("YYN");
				dt.Columns.Add("WTN");
				dt.Columns.Add("ITEM_TYPE");
				dt.Columns.Add("STOCK");
			}
			else if(strGubun.equals("ACCOUNT"))
			{
				dt.Columns.Add("ACCOUNT_NO");
				dt.Columns.Add("ACCOUNT_NM");
				dt.Columns.Add("BANK_NM");
				dt.Columns.Add("INOUT");
				dt.Columns.Add("HEADER");
				dt.Columns.Add("EVEN");
			}
			else if(strGubun.equals("AREA"))
			{
				dt.Columns.Add("AREA_CD");
				dt.Columns.Add("AREA_NM");
				dt.Columns.Add("HEADER");
				dt.Columns.Add("EVEN");
			}
			else if(strGubun.equals("USER"))
			{
				dt.Columns.Add("USER_CD");
				dt.Columns.Add("USER_NM");
				dt.Columns.Add("DEPT_NM");
				dt.Columns.Add("HEADER");
				dt.Columns.Add("EVEN");
			}else if(strGubun.equals("CUSTALL")) 
			{
				dt.Columns.Add("CUST_CD");
				dt.Columns.Add("CUST_NM");
				dt.Columns.Add("OWNER");
				dt.Columns.Add("ADDRESS");
				dt.Columns.Add("HEADER");
				dt.Columns.Add("EVEN");
				dt.Columns.Add("UTDIV");
				dt.Columns.Add("BIZNO");
				dt.Columns.Add("AREA_CD");
				dt.Columns.Add("AREA_NM");
			}
			
			// A "200" status returns null instead of a table. Any exception is logged and leaves
			// the table built so far.
			if(strResponse.substring(0, 3).equals("200") != true) {
						
				// Header rows put "H" in the HEADER column and "false" in EVEN, matching the
				// header check in setGridSetting.
				if(strGubun.equals("CUST")) dt.Rows.Add(new String[] {"거래처코드", "거래처명", "대표자명", "주소", "H", "false", "유통구분", "사업자번호", "지역코드", "지역명"});					
				if(strGubun.equals("ITEM")) dt.Rows.Add(new String[] {"제품코드", "제품명", "단위", "가격", "H", "false", "제품구분", "도매판매여부", "약국판매여부", "병의원판매여부","제품유형", "가용재고"}); 
				if(strGubun.equals("ACCOUNT")) dt.Rows.Add(new String[] {"계좌코드", "계좌명", "은행명", "입출구분", "H", "false"}); 
				if(strGubun.equals("AREA")) dt.Rows.Add(new String[] {"지역코드", "지역명", "H", "false"}); 
				if(strGubun.equals("USER")) dt.Rows.Add(new String[] {"사원코드", "사원명", "부서명", "H", "false"}); 
				
				String[] strArray = strResponse.substring(4, strResponse.length()-1).split("◈");
	
				for(int i=0; i < strArray.length; i++)
				{
					// Each record becomes one row. Fields are split with the same limit rule as
					// createSpinner, so trailing empty fields are kept.
					String[] strData = strArray[i].split("●", getStringCount(strArray[i], '●') + 1);
					dt.Rows.Add(strData);
				}
			}
			else {
				dt = null;
			}
		}
		catch(Exception ex)
		{
			Log.d("DEVTAG", "MobizCommon.java : getPopupDataTable ERROR!!!!" + ex.getMessage());
		}
		
		return dt;
	}
	
    public static void setFocusable(View v, int id, boolean isMode)
	{		
		v.findViewById(id).setFocusableInTouchMode(isMode);		
	}
    
    /**
     * Selects the first item whose trimmed toString equals the trimmed text. If nothing matches,
     * the current selection is kept.
     */
    public static void setSelectSpinner(View v, int id, String strText)
    {
    	for(int i = 0; i < ((Spinner)v.findViewById(id)).getCount(); i++) {	    	
	    	if(((Spinner)v.findViewById(id)).getItemAtPosition(i).toString().trim().equals(strText.trim()))
	    	{
	    		((Spinner)v.findViewById(id)).setSelection(i);
	    		break;
	    	}
    	} 
    }
    
    /**
     * The touch listener returns true, which consumes every touch, so taps never reach the view's
     * own click or focus handling.
     */
    public static void setRemoveClickEvent(View v, int id)
    {
    	v.findViewById(id).setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View view, MotionEvent event) { return true; }
    	});

    }
    
    /**
     * Masks the third group of a 16-digit card number, with or without dashes, for example
     * "1234-5678-9012-3456" gives "1234-5678-xxxx-3456". Any other digit count returns "".
     */
    public static String getSecretCardNo(String strCardNo)
    {
    	String strResult = "";
    	    	
    	if(strCardNo.replaceAll("-", "").length() == 16)
    		strResult = strCardNo.replaceAll("-", "").substring(0, 4) + "-" + strCardNo.replaceAll("-", "").substring(4, 8) + "-" + "xxxx" + "-" + strCardNo.replaceAll("-", "").substring(12, 16);
    	
    	return strResult;
    }
    
    /**
     * Returns a fixed code list in the status-prefixed format ("100●", records joined by "◈", code
     * and label joined by "●", ending "▣"), ready for createSpinner. Unknown type keys return "".
     */
    public static String getCommon(String strType)
    {
    	String strResult = "";
    	String strString = "100●";
    	String endString = "▣";
    	
    	if(strType.equals("영업구분")) {   		
    		strResult = strString + "A01●판매◈A71●샘플" + endString;
    	}
    	else if(strType.equals("출하구분")) {
    		strResult = strString + "1●택배◈9●직배" + endString;
    	}
    	else if(strType.equals("배송구분")) {
    		strResult = strString + "1●거래선착◈4●간납처착" + endString;
    	}
    	else if(strType.equals("과정보")) {
    		strResult = strString + "GP●(GP)의원◈IM●(IM)내과◈RA●(RA)류마티스내과◈OS●(OS)정형외과◈FM●(FM)가정의학과◈RM●(RM)재활의학과◈";
    		strResult = strResult + "PED●(PED)소아청소년과◈ENT●(ENT)이비인후과◈DM●(DM)피부과◈NR●(NR)신경과◈AN●(AN)통증의학과◈GS●(GS)외과◈";
    		strResult = strResult + "OB/GY●(OB/GY)산부인과◈Ph●(Ph)약국◈ETC●(ETC)기타◈" + endString;
    	}
    	else if(strType.equals("시간")) {
    		strResult = strString + "05●05◈06●06◈07●07◈08●08◈09●09◈10●10◈11●11◈12●12◈13●13◈14●14◈";
    		strResult = strResult + "15●15◈16●16◈17●17◈18●18◈19●19◈20●20◈21●21◈22●22◈23●23" + endString;
    	}
    	else if(strType.equals("분")) { 
    		strResult = strString + "00●00◈10●10◈20●20◈30●30◈40●40◈50●50" + endString;    	    		
    	}
    	
    	return strResult;
    }
    
    /**
     * Strips the four-character prefix and the trailing character, then removes all separators, so
     * "100●OK▣" becomes "OK".
     */
    public static String getHTTPResultMsg(String strBeforString)
    {
    	return strBeforString.substring(4, strBeforString.length()-1).replaceAll("●", "").replaceAll("◈", "");
    }    
    
    /**
     * Sets the enabled state on the view and, through recursion, on every descendant.
     */
    public static void enableDisableView(View view, boolean enabled)
    {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }
    
    /**
     * Sets an explicit pixel width and wrap-content height. It relies on the view already having
     * layout params.
     */
    public static void setDynamicViewSize(View v, int iSize)
    {
    	ViewGroup.LayoutParams param=v.getLayoutParams();
        param.width = iSize;
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(param);        
    }
    
    /**
     * Styles one grid row: v must be a ViewGroup whose first child is a ViewGroup of cells. "H"
     * gives header background and centered white text. Other rows alternate background by IsEven,
     * with black text.
     */
    public static void setGridSetting(View v, Resources res, String strHeader, boolean IsEven)
    {
    	if ( v instanceof ViewGroup ) {
    		ViewGroup group = (ViewGroup)v;
    		ViewGroup gridList = (ViewGroup)group.getChildAt(0);
    		
    		if(strHeader.equals("H")) // 해더처리
    			group.setBackgroundColor(res.getColor(R.color.grid_header));
    		else if(IsEven)
    			group.setBackgroundColor(res.getColor(R.color.grid_even));
        	else
        		group.setBackgroundColor(res.getColor(R.color.grid_odd));
    		    		
    		int iColumnNum = 0;    		
    		// Only TextView children are restyled. Other child types keep their colors.
    		for(int idx = 0; idx < gridList.getChildCount(); idx++) {
    			if ( gridList.getChildAt(idx) instanceof TextView ) {
    				TextView tv = (TextView)gridList.getChildAt(idx);
    				
    				if(strHeader.equals("H")) {
    					tv.setTextColor(res.getColor(R.color.grid_fontwhite)); 
    					tv.setGravity(Gravity.CENTER);  
    				}
    				else
    					tv.setTextColor(res.getColor(R.color.grid_fontblack)); 
    				
    				iColumnNum++;
    			}
    		}    		
    	}
    }
    
    /**
     * Scales by density / 1.5. With density 3.0, 30 gives 30 / 1.5 * 3.0 = 60, and at density 1.5
     * the value is unchanged. The cast truncates.
     */
    public static int DPFromPixel(Context context, int pixel)
    {
    	float scale = context.getResources().getDisplayMetrics().density;
    	return (int)(pixel / DEFAULT_HDIP_DENSITY_SCALE * scale);
    }

    /**
     * Inverse scaling by 1.5 / density. With density 3.0, 60 gives 60 / 3.0 * 1.5 = 30, truncated
     * toward zero.
     */
    public static int PixelFromDP(Context context, int DP)
    {
    	float scale = context.getResources().getDisplayMetrics().density;
		return (int) (DP / scale * DEFAULT_HDIP_DENSITY_SCALE);
    }
}
