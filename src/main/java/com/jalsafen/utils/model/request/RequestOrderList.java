/*
 * Builds a body that holds only the terminal code; call setTerminalCode before getBytes.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestOrderList extends TransRecord {

  private String terminalCode;

  public void setTerminalCode(String terminalCode) {
    this.terminalCode = terminalCode;
  }

  /**
   * Calling toString on a String returns it unchanged, and a null code throws NullPointerException
   * here.
   */
  public byte[] getBytes() {
    return terminalCode.toString().getBytes();
  }

  @Override
  public String toString() {
    return "RequestOrderListBean [terminalCode=" + terminalCode + ", field5=" + field5
        + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
  }
}
