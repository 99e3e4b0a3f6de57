package com.telvetia.pushserver.core.cluster;

import com.telvetia.pushserver.listener.ServerDisableListener;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 각 VM 서버의 HEART BEAT 상태 정보를 담는다.<br/>
 * 타이머가 1초 간격으로 최종 응답 시간을 확인하여<br/>
 * 5초 이상 응답이 없는 경우 비활성 상태로 전환하고 리스너에 알린다.<br/>
 * 
 *
 */
public class ServerHeartbeat implements Serializable {

	private static final long serialVersionUID = -5576218006552926927L;

	/**
	 * 시스템 고유 ID
	 */
	private String systemId;

	/**
	 * JVM 서버 정보
	 */
	private String serverInfo;

	/**
	 * JVM 서버 외부 접속 정보
	 */
	private String publicServerInfo;

	/**
	 * 최종 응답 시간
	 */
	private volatile long heartbeat;

	/**
	 * 최종 응답 여부
	 */
	private volatile boolean active;
	/**
	 * 현재 디바이스에 접근 가능한 세션의 개수
	 */
	private long sessionCnt;
	/**
	 * 현재 종료중인지 상태 정보
	 */
	private volatile boolean isStopping = false;

	/**
	 * 타이머의 정보
	 */
	private transient Timer timer;

	/**
	 * 서버 비정상상태점검기
	 */
	private transient ServerDisableListener listener;

	/**
	 * 생성자
	 */
	public ServerHeartbeat(String systemId, String serverInfo, long timestamp) {
		// A new entry starts active with the given timestamp. The timer is not started here.
		this.sessionCnt = 0L;
		this.systemId = systemId;
		this.serverInfo = serverInfo;
		this.heartbeat = timestamp;
		this.active = true;
	}
	
	/**
	 * @return the sessionCnt
	 */
	public long getSessionCnt() {
		return sessionCnt;
	}

	/**
	 * @param sessionCnt the sessionCnt to set
	 */
	public void setSessionCnt(long sessionCnt) {
		this.sessionCnt = sessionCnt;
	}

	/**
	 * @return the systemId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * @param systemId
	 *            the systemId to set
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * @return the serverInfo
	 */
	public String getServerInfo() {
		return serverInfo;
	}

	/**
	 * @param serverInfo
	 *            the serverInfo to set
	 */
	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the publicServerInfo
	 */
	public String getPublicServerInfo() {
		return publicServerInfo;
	}

	/**
	 * @param publicServerInfo
	 *            the publicServerInfo to set
	 */
	public void setPublicServerInfo(String publicServerInfo) {
		this.publicServerInfo = publicServerInfo;
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(ServerDisableListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the heartbeat
	 */
	public long getHeartbeat() {
		return heartbeat;
	}

	/**
	 * @param heartbeat
	 *            the heartbeat to set
	 */
	public void setHeartbeat(long heartbeat) {
		this.heartbeat = heartbeat;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		// A stopping server reports inactive whatever its last beat was, and the stored active
		// flag is left unchanged.
		if(isStopping){
			return false;
		}else{
			return active;
		}
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * 현재 인스턴스의 최신 상태를 업데이트하는 명령어<br/>
	 * 
	 * @param hbTime
	 *            heartbeat 발송시점
	 */
	public void updateHeartbeat(long hbTime) {
		this.heartbeat = hbTime;
		this.active = true;
	}

	/**
	 * @return the isStopping
	 */
	public boolean isStopping() {
		return isStopping;
	}

	/**
	 * @param isStopping
	 *            the isStopping to set
	 */
	public void setStopping(boolean isStopping) {
		this.isStopping = isStopping;
	}

	/**
	 * 현재 상태를 검사할 1초 간격의 타이머<br/>
	 */
	public void startTimer() {
		// Only one timer runs per instance, so repeated calls do nothing.
		if (timer == null) {
			// create a time object
			timer = new Timer(true);
			// create an object of the class HeartbeatTimer
			HeartbeatTimer timerTask = new HeartbeatTimer();
			// scheduling the timer instance
			timer.scheduleAtFixedRate(timerTask, 0, 1000);

			// The last beat is reset to now. Without this, an old construction timestamp could
			// disable the server on the first check, which runs at delay 0.
			updateHeartbeat(System.currentTimeMillis());
		}
	}

	/**
	 * 현재 서버의 상태를 진단하는 1초 간격의 타이머<br/>
	 */
	class HeartbeatTimer extends TimerTask {

		@Override
		public void run() {
			// An exception escaping run() would end the Timer thread and stop all later checks, so
			// every failure is caught here.
			try {
				// The server turns inactive when more than 5000 ms pass since the last beat. With
				// beats every 1000 ms, that takes about five missed beats.
				if ((System.currentTimeMillis() - heartbeat) > 5000L) {
					// The listener is told only when the server goes from active to inactive. It
					// stays quiet until updateHeartbeat sets active again.
					if (active && listener != null) {
						listener.disable(getServerInfo());
					}
					active = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
