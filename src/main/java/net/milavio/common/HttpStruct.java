/*
 * Holds a page string with its parameter array and, from the three-argument constructor, a table
 * name that otherwise stays empty.
 */
package net.milavio.common;

public class HttpStruct{
	public String page = "";
	public String[] param = null;
	public String table_name = "";
	public HttpStruct(String T_page, String[] T_param){
		page = T_page;
		param = T_param;
	}
	public HttpStruct(String T_page, String[] T_param, String tName){
		page = T_page;
		param = T_param;	
		table_name = tName;
	}	
}
