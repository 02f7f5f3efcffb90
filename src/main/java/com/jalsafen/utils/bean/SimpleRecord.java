/*
 * Serializable pair of a key and its content string.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;

public class SimpleRecord implements Serializable {
	public String key;
	public String content;
}
