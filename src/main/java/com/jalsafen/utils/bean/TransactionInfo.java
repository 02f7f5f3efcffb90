/*
 * Holds a transaction's amount, trace number and batch number as strings.
 */
package com.jalsafen.utils.bean;

public class TransactionInfo {
  public String amount;
  public String traceNo;
  public String batchNo;
}
