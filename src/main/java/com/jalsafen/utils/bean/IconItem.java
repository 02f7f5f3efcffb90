/*
 * Serializable icon entry; the transient Drawable is dropped when serialized and reads back as
 * null.
 */
package com.jalsafen.utils.bean;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class IconItem implements Serializable {
	public int id;
	public String title;
	public int count;
	public transient Drawable icon;
}
