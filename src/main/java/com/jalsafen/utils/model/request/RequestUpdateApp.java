/*
 * Builds an app-update check body from app and device details. setAppInfo stores each value and
 * replaces empty input with the text "NULL". getBytes then sends a short four-part form when the
 * operator code or login key is missing, and a nine-part form when both are present.
 */
package com.jalsafen.utils.model.request;

import android.text.TextUtils;

import com.jalsafen.utils.model.TransRecord;

/**
 * 更新app请求
 */
public class RequestUpdateApp extends TransRecord {

  private String appVersion;
  private String externalId;
  private String deviceModel;
  private String resolution;
  private String osVersion;
  private String carrier;
  private String networkType;

  /**
   * TextUtils.isEmpty treats null and "" alike, so both become "NULL" and every pipe-separated
   * slot keeps a value.
   */
  public void setAppInfo(String appVersion, String externalId, String deviceModel,
      String resolution, String osVersion, String carrier, String networkType) {
    this.appVersion = TextUtils.isEmpty(appVersion) ? "NULL" : appVersion;
    this.externalId = TextUtils.isEmpty(externalId) ? "NULL" : externalId;
    this.deviceModel = TextUtils.isEmpty(deviceModel) ? "NULL" : deviceModel;
    this.resolution = TextUtils.isEmpty(resolution) ? "NULL" : resolution;
    this.osVersion = TextUtils.isEmpty(osVersion) ? "NULL" : osVersion;
    this.carrier = TextUtils.isEmpty(carrier) ? "NULL" : carrier;
    this.networkType = TextUtils.isEmpty(networkType) ? "NULL" : networkType;
  }

  /**
   * If setAppInfo never ran, appVersion is null and is appended as lowercase "null", not "NULL".
   */
  public byte[] getBytes() {
    StringBuffer requestRawStrBuffer = new StringBuffer();

    // Without an operator code and login key only the short form is sent
    if (TextUtils.isEmpty(operatorCode) || TextUtils.isEmpty(loginKey)) {
      // Version "2.1" gives "2.1|ANDROID|-100|YDZF_APP"; no other device fields are sent.
      requestRawStrBuffer.append(appVersion).append("|").append("ANDROID").append("|")
          .append("-100").append("|").append("YDZF_APP");
    } else {
      // Version "2.1" with every other field empty gives
      // "2.1|ANDROID|NULL|NULL|NULL|NULL|NULL|NULL|YDZF_APP", which has nine parts.
      requestRawStrBuffer.append(appVersion).append("|").append("ANDROID").append("|")
          .append(externalId).append("|").append(deviceModel).append("|").append(resolution)
          .append("|").append(osVersion).append("|").append(carrier).append("|").append(networkType)
          .append("|").append("YDZF_APP");
    }

    return requestRawStrBuffer.toString().getBytes();
  }

  @Override
  public String toString() {
    return "RequestUpdateAppBean [appVersion=" + appVersion + ", externalId=" + externalId
        + ", deviceModel=" + deviceModel + ", resolution=" + resolution + ", osVersion="
        + osVersion + ", carrier=" + carrier + ", networkType=" + networkType + ", field5=" + field5
        + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
  }

}
