/*
 * Builds a body that holds just the terminal code; setTerminalCode must run first.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestRpTerminalCode extends TransRecord {

  private String terminalCode;

  public void setTerminalCode(String terminalCode) {
    this.terminalCode = terminalCode;
  }

  /**
   * A null code throws NullPointerException; no separator or padding is added.
   */
  @Override
  public byte[] getBytes() {
    return terminalCode.getBytes();
  }

  @Override
  public String toString() {
    return "RequestRpHistoryBean [terminalCode=" + terminalCode + "]";
  }

}
