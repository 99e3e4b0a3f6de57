package com.telvetia.pushserver.core.auth.encode;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * License values for one service plus live counters. Authentication keeps instances in its maps
 * and changes them in place on update, which keeps the counters.
 */
public class AuthValues implements Cloneable, Serializable
{

	/**
	 * Changing this value stops instances written with the current value from deserializing.
	 */
	private static final long serialVersionUID = 7706202896230704762L;

	/**
	 * 인증 코드.
	 */
	private String licenseKey;
	
	/**
	 * 서비스 명.
	 */
	private String serviceName;
	
	/**
	 * 비밀번호.
	 */
	private String password;
	
	/**
	 * 암호화된 비밀 번호
	 */
	private String enPassword;
	
	/**
	 * 대략적인 총 단말 수
	 */
	private long maxDeviceCnt;

	/**
	 * 접속중인 단말 수
	 */
	private long connectedDeviceCnt;

	/**
	 * 만료기간.
	 */
	private String expiredDate;
	
	/***
	 * 허용된 분당 최대 전송 수.
	 */
	private long sendingCntPerMin;
	
	/**
	 * 전송 수
	 */
	private AtomicLong sentCntPerMin = new AtomicLong(0);
	
	/**
	 * 인증 키.
	 */
	private String encryptedAuth;

	/**
	 * 정보가 삭제되었는지 여부.
	 */
	private boolean isDeleted = false;

	/**
	 * 생성자.
	 */
	public AuthValues()
	{
	}
	
	/**
	 * Counts are parsed as int and widened to long. Strings above Integer.MAX_VALUE, decimals or
	 * null throw NumberFormatException. encryptedAuth stays null.
	 */
	public AuthValues(String licenseKey, String serviceName
			, String password, String enPassword, String deviceCnt, String sendingCntPerMin
			, String expiredDate)
	{

		this.licenseKey = licenseKey;
		this.serviceName = serviceName;
		this.password = password;
		this.enPassword = enPassword;
		this.maxDeviceCnt = Integer.parseInt(deviceCnt);
		this.sendingCntPerMin = Integer.parseInt(sendingCntPerMin);
		this.expiredDate = expiredDate;
		
	}
	
	/**
	 * Same parsing as above, and also sets encryptedAuth.
	 */
	public AuthValues(String licenseKey, String serviceName
			, String password, String enPassword, String deviceCnt, String sendingCntPerMin
			, String expiredDate, String encryptedAuth)
	{

		this.licenseKey = licenseKey;
		this.serviceName = serviceName;
		this.password = password;
		this.enPassword = enPassword;
		this.maxDeviceCnt = Integer.parseInt(deviceCnt);
		this.sendingCntPerMin = Integer.parseInt(sendingCntPerMin);
		this.expiredDate = expiredDate;
		this.encryptedAuth = encryptedAuth;
		
	}
	
	/**
	 * 라이센스 키.
	 * @return 암호화된 키 정보.
	 */
	public String getLicenseKey()
	{
		return licenseKey;
	}
	
	/**
	 * 라이센스 키.
	 * @param licenseKey 암호화된 데이터.
	 */
	public void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
	}
	
	/**
	 * 단말 디바이스 최대 허용 개수 요청.
	 * @return 서비스의 단말디바이스 최대 허용 개수.
	 */
	public long getMaxDeviceCnt()
	{
		return maxDeviceCnt;
	}

	/**
	 * 단말 디바이스 최대 허용 개수 응답.
	 * @param  deviceCnt  단말 디바이스 최대 허용 개수.
	 */
	public void setMaxDeviceCnt(long deviceCnt)
	{
		this.maxDeviceCnt= deviceCnt;
	}


	

	/**
	 * 만료일 설정.
	 * @return 만료일.
	 */
	public String getExpiredDate()
	{
		return expiredDate;
	}
	
	/**
	 * 만료일 설정값.
	 * @param expiredDate 만료일 설정.
	 */
	public void setExpiredDate(String expiredDate)
	{
		this.expiredDate = expiredDate;
	}
	
	/**
	 * 서비스명.
	 * @return 서비스명.
	 */
	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * 서비스명.
	 * @param serviceName 서비스명.
	 */
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * 비밀번호.
	 * @return 비밀번호.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * 비밀번호.
	 * @param password 비밀번호.
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	/**
	 * 암호화된 비밀번호.
	 * @return 암호화비밀번호.
	 */
	public String getEnPassword() {
		return enPassword;
	}

	/**
	 * 암호화된 비밀번호.
	 * @param enPassword 암호화비밀번호.
	 */
	public void setEnPassword(String enPassword) {
		this.enPassword = enPassword;
	}
	
	/**
	 * 허용 분당 전송 량.
	 * @return 허용 분당 전송 량
	 */
	public long getSendingCntPerMin()
	{
		return sendingCntPerMin;
	}

	/**
	 * 허용 분당 전송 량.
	 * @param sendingCntPerMin 허용 분당 전송 량
	 */
	public void setSendingCntPerMin(long sendingCntPerMin)
	{
		this.sendingCntPerMin = sendingCntPerMin;
	}

	/**
	 * 인증키.
	 * @return 인증키.
	 */
	public String getEncryptedAuth()
	{
		return encryptedAuth;
	}

	/**
	 * 인증키.
	 * @param encryptedAuth 인증키.
	 */
	public void setEncryptedAuth(String encryptedAuth)
	{
		this.encryptedAuth = encryptedAuth;
	}

	/**
	 * Atomic, so sends counted from several threads at once are all kept.
	 */
	public void increaseSentCntPerMin() {
		this.sentCntPerMin.incrementAndGet();
	}

	public void addSentCntPerMin(int cnt) {
		this.sentCntPerMin.addAndGet(cnt);
	}

	/**
	 * The 60-second renewal job calls this. Without it the counter only grows.
	 */
	public void initSentCntPerMin() {
		this.sentCntPerMin.set(0);
	}

	public long getSentCntPerMin() {
		return this.sentCntPerMin.get();
	}

	public long getConnectedDeviceCnt() {
		return connectedDeviceCnt;
	}

	public void setConnectedDeviceCnt(long connectedDeviceCnt) {
		this.connectedDeviceCnt = connectedDeviceCnt;
	}

	/**
	 * Plain field update, not atomic like the sent counter. A negative cnt lowers the count.
	 */
	public void addAddConnectedDeviceCnt(int cnt) {
		this.connectedDeviceCnt = this.connectedDeviceCnt + cnt;
	}

	/**
	 * Adds other servers' sent count before comparing, and both limits are strict. For example,
	 * with a limit of 100 and 60 sent here, 39 sent elsewhere gives 99 and passes, while 40 gives
	 * 100 and fails.
	 */
	public boolean valid(long sentCntPerMinFromOtherServer) {
		if (this.sentCntPerMin.get() + sentCntPerMinFromOtherServer < this.sendingCntPerMin && this.connectedDeviceCnt < this.maxDeviceCnt) {
			return true;
		} else {
			return false;
		}
	}

	public boolean validInDeviceCnt() {
		if (this.connectedDeviceCnt < this.maxDeviceCnt) {
			return true;
		}
		return false;
	}

	/**
	 * Checks only this server's own counter.
	 */
	public boolean validInSendingMessage() {
		if (this.sentCntPerMin.get() < this.sendingCntPerMin) {
			return true;
		}
		return false;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	/**
	 * When set on an incoming update, Authentication removes the service instead of updating it.
	 */
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
}
