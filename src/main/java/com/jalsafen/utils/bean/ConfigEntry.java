/*
 * Holds one configuration key and its value, both as strings.
 */
package com.jalsafen.utils.bean;

public class ConfigEntry {
	public String configKey;
	public String configValue;
}
