/*
 * Plain holder of an icon resource, an item type and a title string resource.
 */
package com.jalsafen.zyt.core.model;

/** 功能菜单项：图标、类型（点击时据此分派）与标题字符串资源。 */
public class MenuItem {
	public int iconRes;
	public int itemType;
	public int title;

	public MenuItem(int iconRes, int itemType, int title) {
		this.iconRes = iconRes;
		this.itemType = itemType;
		this.title = title;
	}
}
