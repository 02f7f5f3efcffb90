/*
 * Keeps one Context in a static field; it stays null until init runs, and each later call replaces
 * it.
 */
package com.landicorp.device.callback.model;

import android.content.Context;

/**
 * SDK 所用的 Context
 */
public class ContextHolder {
	public static Context context;

	public static void init(Context context) {
		ContextHolder.context = context;
	}
}
