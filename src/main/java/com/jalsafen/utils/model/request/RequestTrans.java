/*
 * Carries a prebuilt transaction message as the body; setMsg8583 stores the array, and getBytes
 * returns that same array, or null if it was never set.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

import java.util.Arrays;

public class RequestTrans extends TransRecord {

  private byte[] msg8583;

  public void setMsg8583(byte[] msg8583) {
    this.msg8583 = msg8583;
  }

  @Override
  public byte[] getBytes() {
    return msg8583;
  }

  /**
   * Arrays.toString prints every byte, so a long message produces long text.
   */
  @Override
  public String toString() {
    return "RequestTransBean [msg8583=" + Arrays.toString(msg8583) + ", field5=" + field5
        + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
  }

}
