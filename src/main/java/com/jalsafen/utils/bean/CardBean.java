/*
 * Serializable holder for a card's type, number and bank name.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;

public class CardBean implements Serializable {

	public String cardType;
	public String cardNo;
	public String bankName;

}
