/*
 * Receives the combined APDU and status data that ends processOnlineTransaction.
 */
package com.landicorp.payment.emv;

import com.landicorp.device.callback.Callback;
import com.landicorp.transaction.data.ExchangeResponse;

public interface OnOnlineData extends Callback {
    void onData(ExchangeResponse response);
}
