/*
 * Callback told, via registerCallback, that the reader reported processing.
 */
package com.landicorp.payment.emv;

import com.landicorp.device.callback.Callback;

public interface OnFinished extends Callback {
    void onFinished();
}
