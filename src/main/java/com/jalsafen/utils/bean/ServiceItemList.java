/*
 * Wraps an ArrayList of ServiceItem entries; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class ServiceItemList {
	public ArrayList<ServiceItem> services;
}
