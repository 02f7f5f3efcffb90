/*
 * Carries a payment result's code and message strings.
 */
package com.jalsafen.utils.bean;

public class PayResult {
  public String message;
  public String code;
}
