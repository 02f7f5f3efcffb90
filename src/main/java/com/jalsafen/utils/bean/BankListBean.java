/*
 * Wraps a list of BankItem entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.List;

public class BankListBean {
	public List<BankItem> banks;
}
