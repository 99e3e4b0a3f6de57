package com.telvetia.pushserver.core.auth.encode;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Has the same fields and counters as AuthValues but no deleted flag. Its valid takes no count
 * from other servers.
 */
public class AuthValueTest implements Serializable
{

    /**
     * Matches AuthValues, but the class names differ, so serialized forms of the two are not
     * interchangeable.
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
     * 생성자.
     */
    public AuthValueTest()
    {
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
     * The sent counter is an AtomicLong, so concurrent increments are all counted. The other
     * counts are plain fields.
     */
    public void increaseSentCntPerMin() {
        this.sentCntPerMin.incrementAndGet();
    }

    public void addSentCntPerMin(int cnt) {
        this.sentCntPerMin.addAndGet(cnt);
    }

    /**
     * Callers decide when a minute has passed and reset the counter then.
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
     * Unlike the sent counter, this is a plain field update. A negative cnt lowers the count.
     */
    public void addAddConnectedDeviceCnt(int cnt) {
        this.connectedDeviceCnt = this.connectedDeviceCnt + cnt;
    }

    /**
     * Both limits are strict. With sendingCntPerMin 100, the check passes at 99 sent and fails at
     * 100. A limit of 0 always fails.
     */
    public boolean valid() {
        if (this.sentCntPerMin.get() < this.sendingCntPerMin && this.connectedDeviceCnt < this.maxDeviceCnt) {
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

    public boolean validInSendingMessage() {
        if (this.sentCntPerMin.get() < this.sendingCntPerMin) {
            return true;
        }
        return false;
    }


}
