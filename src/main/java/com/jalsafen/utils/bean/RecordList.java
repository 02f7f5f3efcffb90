/*
 * Wraps an ArrayList of RecordItem entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class RecordList {
	public ArrayList<RecordItem> records;
}
