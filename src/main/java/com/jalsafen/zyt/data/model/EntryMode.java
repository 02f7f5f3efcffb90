/*
 * Tab identifiers with no data beyond their order and names.
 */
package com.jalsafen.zyt.data.model;

/** 主界面的三个标签页。 */
public enum EntryMode {
	TOOL, SEARCH, MERCHANT
}
