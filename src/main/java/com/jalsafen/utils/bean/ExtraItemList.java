/*
 * Wraps an ArrayList of ExtraItem entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class ExtraItemList {
	public ArrayList<ExtraItem> extraItems;
}
