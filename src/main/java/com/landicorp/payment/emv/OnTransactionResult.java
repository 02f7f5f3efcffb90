/*
 * Receives the reader's data after fetchTransactionData sends the card response.
 */
package com.landicorp.payment.emv;

import com.landicorp.device.callback.Callback;
import com.landicorp.transaction.data.TransactionResponse;

public interface OnTransactionResult extends Callback {
    void onResult(TransactionResponse response);
}
