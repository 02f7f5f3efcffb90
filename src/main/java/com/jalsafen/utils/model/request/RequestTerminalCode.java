/*
 * Builds a body of just the terminal code; a null code makes getBytes throw NullPointerException.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestTerminalCode extends TransRecord {

  private String terminalCode;

  public void setTerminalCode(String terminalCode) {
    this.terminalCode = terminalCode;
  }

  public byte[] getBytes() {
    return terminalCode.getBytes();
  }

}
