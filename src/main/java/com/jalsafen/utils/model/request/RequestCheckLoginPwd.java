/*
 * Builds a login-password check body: setCredentials stores the password and verification code,
 * and getBytes joins them as "pwd|code".
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

/**
 * 验证登录密码
 *
 */
public class RequestCheckLoginPwd extends TransRecord {

  private String pwd;
  private String verifyCode;

  public void setCredentials(String pwd, String verifyCode) {
    this.pwd = pwd;
    this.verifyCode = verifyCode;
  }

  /**
   * String.valueOf and append both turn null into the text "null", so unset fields never make this
   * throw.
   */
  public byte[] getBytes() {
    StringBuilder requestRawStrBuffer = new StringBuilder(String.valueOf(pwd)).append("|").append(verifyCode);
    return requestRawStrBuffer.toString().getBytes();
  }

  @Override
  public String toString() {
    return "RequestCheckLoginPwdBean [pwd=" + pwd + ", field5=" + field5 + ", operatorCode="
        + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
  }

}
