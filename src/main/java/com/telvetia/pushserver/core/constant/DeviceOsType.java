package com.telvetia.pushserver.core.constant;

/**
 * Operating system of a device. The code is the last character of its private push key.
 */
public enum DeviceOsType {
	IOS("I"),
	Android("A");

	private String code;

	DeviceOsType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
