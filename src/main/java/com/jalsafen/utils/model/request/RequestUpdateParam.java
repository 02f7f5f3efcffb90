/*
 * Builds a parameter-update body from a serial number and an update flag, sent as "sn|flag".
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestUpdateParam extends TransRecord {

  private String sn;
  private String updateFlag;

  public void setSnAndFlag(String sn, String updateFlag) {
    this.sn = sn;
    this.updateFlag = updateFlag;
  }

  /**
   * Serial "S1" with flag "1" gives "S1|1" in the platform default charset; unset parts appear as
   * "null".
   */
  @Override
  public byte[] getBytes() {
    StringBuffer requestRawStrBuffer =
        new StringBuffer().append(sn).append("|").append(updateFlag);

    return requestRawStrBuffer.toString().getBytes();
  }

  @Override
  public String toString() {
    return "RequestUpdateParamBean [sn=" + sn + ", updateFlag=" + updateFlag + ", field5=" + field5
        + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
  }

}
