/*
 * Wraps an ArrayList of UpdateItem entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class UpdateList {
	public ArrayList<UpdateItem> updates;
}
