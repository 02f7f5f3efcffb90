/*
 * Wraps an ArrayList of SettleBill entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class SubItemList {
	public ArrayList<SettleBill> subItems;
}
