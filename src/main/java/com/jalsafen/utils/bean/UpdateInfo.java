/*
 * Holds an update's download url and version string.
 */
package com.jalsafen.utils.bean;

public class UpdateInfo {
  public String url;
  public String version;
}
