/*
 * Builds a history-detail body from a terminal code and credit number, joined as
 * "terminal|credit"; toString shows only those two fields.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestRpHistoryDetail extends TransRecord {

  private String terminalCode;
  private String creditNo;

  public void setTerminalAndCreditNo(String terminalCode, String creditNo) {
    this.terminalCode = terminalCode;
    this.creditNo = creditNo;
  }

  /**
   * Uses the same layout as RequestRpHistory: "T9" and "C7" give "T9|C7", and unset parts become
   * "null".
   */
  @Override
  public byte[] getBytes() {
    StringBuffer requestRawStrBuffer =
        new StringBuffer().append(terminalCode).append("|").append(creditNo);

    return requestRawStrBuffer.toString().getBytes();
  }

  @Override
  public String toString() {
    return "RequestRpHistoryBean [terminalCode=" + terminalCode + ", creditNo=" + creditNo + "]";
  }

}
