/*
 * A ParameterSet subtype that adds no members, giving transactions their own type.
 */
package com.landicorp.transaction.data;

import com.landicorp.device.callback.model.ParameterSet;

public class Transaction extends ParameterSet {

}
