/*
 * Carries a signature-image request: setSignData stores a prebuilt message array and a purchase
 * time; getBytes sends only the array, and getPurchaseTime exposes the time.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

import java.util.Arrays;

/**
 * 提交签名图片请求
 *
 */
public class RequestSignPic extends TransRecord {

  private byte[] msg8583;
  private String purchaseTime;

  public void setSignData(byte[] msg8583, String purchaseTime) {
    this.msg8583 = msg8583;
    this.purchaseTime = purchaseTime;
  }

  /**
   * Returns the stored array itself, so later changes the caller makes to it show up in the body.
   */
  @Override
  public byte[] getBytes() {
    return msg8583;
  }

  public String getPurchaseTime() {
    return purchaseTime;
  }

  @Override
  public String toString() {
    return "RequestSignPicBean [msg8583=" + Arrays.toString(msg8583) + ", purchaseTime="
        + purchaseTime + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey="
        + loginKey + ", macKey=" + macKey + "]";
  }
}
