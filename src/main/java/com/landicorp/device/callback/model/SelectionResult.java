/*
 * Extends PowerLevel with a selection mode and a list of strings, both set through setters and
 * stored as given.
 */
package com.landicorp.device.callback.model;

import java.util.List;

/**
 * 应用选择的结果
 */
public class SelectionResult extends PowerLevel {
	public enum SelectMode {
		SELECT_COMPLETE, SELECT_MANUAL, IC_CARD_FALLBACK
	}

	private SelectMode mode;
	private List<String> list;

	public void setMode(SelectMode mode) {
		this.mode = mode;
	}

	public void setList(List<String> list) {
		this.list = list;
	}
}
