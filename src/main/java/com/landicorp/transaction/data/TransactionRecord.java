/*
 * Holds one labelled value with a timestamp. The label and value start as null and the timestamp
 * as 0 until their setters run.
 */
package com.landicorp.transaction.data;

public class TransactionRecord {
	private String label;
	private String value;
	private long timestamp;
	public String getLabel() {
		return label;
	}
	public void setTimestamp(long timestamp){
		this.timestamp=timestamp;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public long getTimestamp() {
		return timestamp;
	}
}
