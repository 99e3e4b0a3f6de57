/*
 * Mutable pair with no checks. The path is stored as given, and the version check answer prefixes
 * it with the server's download base.
 */
package com.telvetia.pushserver.core.dto;

/**
 * Latest PC client version and the path of its download.
 */
public class PcVersion {
	private String version;
	private String path;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
