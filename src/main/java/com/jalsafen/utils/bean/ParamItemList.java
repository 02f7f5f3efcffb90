/*
 * Wraps an ArrayList of ParamItem entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class ParamItemList {
	public ArrayList<ParamItem> params;
}
