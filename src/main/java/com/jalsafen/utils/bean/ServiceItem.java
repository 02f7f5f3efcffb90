/*
 * One service's code, name, status, price and remark, all as strings.
 */
package com.jalsafen.utils.bean;

public class ServiceItem {
	public String serviceCode;
	public String serviceName;
	public String status;
	public String price;
	public String remark;

}
