/*
 * Builds a login body from a user name and password, sent as "userName|password" in the platform
 * default charset.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestUserLogin extends TransRecord {

  private String userName;
  private String password;

  public void setUserCredentials(String userName, String password) {
    this.userName = userName;
    this.password = password;
  }

  /**
   * User "u1" with password "p" gives "u1|p"; unset parts appear as "null" rather than throwing.
   */
  @Override
  public byte[] getBytes() {
    StringBuffer requestRawStrBuffer =
        new StringBuffer().append(userName).append("|").append(password);

    return requestRawStrBuffer.toString().getBytes();
  }

  @Override
  public String toString() {
    return "RequestLefuTongLoginBean [userName=" + userName + ", password=" + password + ", field5="
        + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey="
        + macKey + "]";
  }

}
