/*
 * Builds a recharge request body: setMobileAndAmount stores the mobile number and amount text, and
 * getBytes sends them as "mobile|amount".
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

/**
 * 充值信息
 *
 */

public class RequestGetRecAmount extends TransRecord {

  private String mobileNum;
  private String rechargeAmount;

  public void setMobileAndAmount(String mobileNum, String rechargeAmount) {
    this.mobileNum = mobileNum;
    this.rechargeAmount = rechargeAmount;
  }

  /**
   * Mobile "123" with amount "50" gives "123|50"; the amount goes out exactly as given, with no
   * formatting, and unset parts appear as "null".
   */
  public byte[] getBytes() {
    StringBuffer requestRawStrBuffer =
        new StringBuffer().append(mobileNum).append("|").append(rechargeAmount);

    return requestRawStrBuffer.toString().getBytes();
  }

  @Override
  public String toString() {
    return "RequestGetRecAmountBean [mobileNum=" + mobileNum + ", rechargeAmount=" + rechargeAmount
        + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
        + ", macKey=" + macKey + "]";
  }
}
