/*
 * Holds one setting key and its value, both as strings.
 */
package com.jalsafen.utils.bean;

public class SettingItem {
  public String settingKey;
  public String settingValue;
}
