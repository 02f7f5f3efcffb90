/*
 * Holds a terminal's number, name and status as strings.
 */
package com.jalsafen.utils.bean;

public class TerminalInfo {
  public String terminalNo;
  public String terminalName;
  public String status;
}
