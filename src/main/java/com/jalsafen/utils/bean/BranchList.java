/*
 * Wraps an ArrayList of BranchItem entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class BranchList {
	public ArrayList<BranchItem> branches;
}
