package com.telvetia.pushserver.core.dto;

/**
 * Holds a service ID, a receiver device ID and one push key per channel. No values are checked
 * here.
 */
public class PushKeyInfo {

	private int svcIdnfr;
	private int userDevceIdnfr;

	private String pcPushKey;
	private String apnsPushKey;
	private String gcmPushKey;

	/**
	 * Has no default and stays null until set.
	 */
	private String wifi;

	public String getWifi() {
		return wifi;
	}

	public void setWifi(String wifi) {
		this.wifi = wifi;
	}

	/**서비스 확인에 사용되는 ID
	 * @return
	 */
	public int getSvcIdnfr() {
		return svcIdnfr;
	}

	/**서비스 확인에 사용되는 ID
	 * @param svcIdnfr
	 */
	public void setSvcIdnfr(int svcIdnfr) {
		this.svcIdnfr = svcIdnfr;
	}

	/**수신자 Device ID
	 * @return
	 */
	public int getUserDevceIdnfr() {
		return userDevceIdnfr;
	}

	/**수신자 Device ID
	 * @param userDevceIdnfr
	 */
	public void setUserDevceIdnfr(int userDevceIdnfr) {
		this.userDevceIdnfr = userDevceIdnfr;
	}

	/**Pcpush ID
	 * @return
	 */
	public String getPcPushKey() {
		return pcPushKey;
	}

	/**Pcpush ID
	 * @param pcPushKey
	 */
	public void setPcPushKey(String pcPushKey) {
		this.pcPushKey = pcPushKey;
	}

	/**APNS ID
	 * @return
	 */
	public String getApnsPushKey() {
		return apnsPushKey;
	}

	/**APNS ID
	 * @param apnsPushKey
	 */
	public void setApnsPushKey(String apnsPushKey) {
		this.apnsPushKey = apnsPushKey;
	}

	/**GCM ID
	 * @return
	 */
	public String getGcmPushKey() {
		return gcmPushKey;
	}

	/**GCM ID
	 * @param gcmPushKey
	 */
	public void setGcmPushKey(String gcmPushKey) {
		this.gcmPushKey = gcmPushKey;
	}
}
