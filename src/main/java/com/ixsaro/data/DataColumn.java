/*
 * Holds the name, position and descriptive attributes of one column, plus a reference to the table
 * it belongs to. DataColumnCollection fills in the table and index when the column is added. The
 * other attributes are set only through their setters, so each Boolean and Integer attribute stays
 * null until it is assigned.
 */
package com.ixsaro.data;

import java.io.Serializable;

public final class DataColumn implements Serializable {
    private static final long serialVersionUID = 20200904201009L;

    private DataTable table = null;
    private String name = null;
    /**
     * -1 marks a column that no collection has indexed yet.
     */
    private int columnIndex = -1;
    private String dataType;
    private Boolean isPK;                       // is Primary Key
    private Boolean isEncrypt;                  // 암호화 여부
    private Boolean isChangeable;               // 변경가능여부
    private Integer columnSize;                // 필드사이즈
    private Boolean isReferenceValue;           // 사전값 여부
    private String referenceServiceName;     // 선행서비스 명
    
    /**
     * Package-private; DataColumnCollection uses it and then assigns the name itself.
     */
    DataColumn() {
    }

    public DataColumn(String columnName) {
        this.name = columnName;
    }

    /**
     * Drops only the table and name references; the other attributes are left as they are.
     */
    public void finalize() {
        table = null;
        name = null;
    }

    public final int getColumnIndex() {
        return columnIndex;
    }

    public Integer getColumnSize() {
        return columnSize;
    }

    public String getDataType() {
        return dataType;
    }

    public Boolean getIsChangeable() {
        return isChangeable;
    }

    public Boolean getIsEncrypt() {
        return isEncrypt;
    }

    public Boolean getIsPK() {
        return isPK;
    }

    public Boolean getIsReferenceValue() {
        return isReferenceValue;
    }

    public final String getName() {
        return name;
    }

    public String getReferenceServiceName() {
        return referenceServiceName;
    }

    public final DataTable getTable() {
        return table;
    }

    /**
     * getColumn(int) finds columns by list position, not by this value, so changing it after
     * adding makes the two disagree.
     */
    public final void setColumnIndex(int index) {
        this.columnIndex = index;
    }

    public void setColumnSize(Integer columnSize) {
        this.columnSize = columnSize;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setIsChangeable(Boolean isChangeable) {
        this.isChangeable = isChangeable;
    }

    public void setIsEncrypt(Boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public void setIsPK(Boolean isPK) {
        this.isPK = isPK;
    }

    public void setIsReferenceValue(Boolean isReferenceValue) {
        this.isReferenceValue = isReferenceValue;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public void setReferenceServiceName(String referenceServiceName) {
        this.referenceServiceName = referenceServiceName;
    }

    /**
     * Sets only the back-reference; it does not add the column to that table's collection.
     */
    public final void setTable(DataTable table) {
        this.table = table;
    }

}
