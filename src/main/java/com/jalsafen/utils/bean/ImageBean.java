/*
 * Pairs a name with a Bitmap that stays null until it is set.
 */
package com.jalsafen.utils.bean;

import android.graphics.Bitmap;

public class ImageBean {

	public String name;
	public Bitmap bitmap=null;

}
