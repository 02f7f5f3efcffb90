/*
 * Holds resource id constants: Attr is empty and Styleable.resourceIds lists six ids in a fixed
 * order.
 */
package com.jalsafen.res;

public final class AppRes {
	public static final class Attr {
	}

	public static final class Styleable {
		public static final int[] resourceIds = { 0x7f010000, 0x7f010001,
				0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005 };
	}
}
