/*
 * Builds a body that holds only the order number, which setOrderNo must set before getBytes.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestGetSign extends TransRecord {

  private String orderNo;

  public void setOrderNo(String orderNo) {
    this.orderNo = orderNo;
  }

  /**
   * Throws NullPointerException if setOrderNo was never called or was given null.
   */
  public byte[] getBytes() {
    return orderNo.getBytes();
  }

  @Override
  public String toString() {
    return "RequestGetSignBean [orderNo=" + orderNo + ", field5=" + field5 + ", operatorCode="
        + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
  }

}
