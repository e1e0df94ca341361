/*
 * Tags a row's change kind with a numeric code and a description. The setters change the single
 * shared enum constant for every user in the JVM.
 */
package com.ixsaro.data;

public enum SyncType {
	INSERT(1, "Inserted Data"), UPDATE(2, "Updated Data"), DELETE(3, "Deleted Data");

	private int type;
	private String description;

	private SyncType(int type, String description) {
		this.type = type;
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public int getType() {
		return this.type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(int type) {
		this.type = type;
	}
}
