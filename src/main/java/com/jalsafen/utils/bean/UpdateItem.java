/*
 * Serializable update entry with name, version, url, md5 and size strings.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;

public class UpdateItem implements Serializable {
	public String name;
	public String version;
	public String url;
	public String md5;
	public String size;
}
