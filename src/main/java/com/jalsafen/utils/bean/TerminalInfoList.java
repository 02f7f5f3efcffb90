/*
 * Wraps an ArrayList of TerminalInfo entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class TerminalInfoList {
	public ArrayList<TerminalInfo> terminals;
}
