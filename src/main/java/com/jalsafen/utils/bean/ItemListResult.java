/*
 * Wraps a list of ItemDetail entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.List;

public class ItemListResult {
	public List<ItemDetail> items;
}
