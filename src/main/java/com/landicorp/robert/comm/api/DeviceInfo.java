/*
 * Holds one found device for SearchCallback: its channel, a name that can only be set, and the
 * address read back through getIdentifier.
 */
package com.landicorp.robert.comm.api;

/**
 * 搜索到的设备：通道、名称与地址
 */
public class DeviceInfo {
	private CommunicationManager.CommunicationMode channel;
	private String name;
	private String identifier;

	public CommunicationManager.CommunicationMode getChannel() {
		return channel;
	}

	/**
	 * The setter's name differs from the getter's, which is getChannel.
	 */
	public void setDevChannel(CommunicationManager.CommunicationMode channel) {
		this.channel = channel;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
