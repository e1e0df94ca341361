/*
 * Status codes that an API operation sends to its receiver. Each pairs the int result code
 * returned by status with the label returned by description.
 */
package com.ixsaro.network.api;

public enum AhoAPIStatus {
	
	Request     (1, "Request"),

	Canceled    (3, "Canceled"),
	
	Parsing     (2, "Parsing"),
	
	Finished  (0, "Finished"),
	
	Error     (-1, "Error");
	
	private final int code;
	private final String label;

	private AhoAPIStatus(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public String description() {
		return this.label;
	}

	public int status() {
		return this.code;
	}

}
