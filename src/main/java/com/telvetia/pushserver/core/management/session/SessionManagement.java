/*
 * Keeps at most one MINA session per push key in a concurrent map, alongside a second map of the
 * time each key's session was registered. putSession and the remove methods update both maps
 * together. Each entry also carries an availability flag, a version, and a persistent-message
 * request flag with the server info that set it. getSession hands out a session only after
 * checking its CLIENT_KEY attribute against the push key.
 */
package com.telvetia.pushserver.core.management.session;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.session.IoSession;
import org.springframework.stereotype.Component;

@Component
public class SessionManagement {

	private Map<String, UserIoSession> sessions = new ConcurrentHashMap<String, UserIoSession>(10000);

	// PushKey별 Session 등록 시각
	private Map<String, Long> sessionRegister = new ConcurrentHashMap<String, Long>(10000);

	public void putSession(String pushKey, IoSession session, boolean available) {
		this.putSession(pushKey, session, available, (short) 1);
	}

	/**
	 * Synchronized so that two putSession calls on the same key cannot both read a missing or
	 * stale entry and race their replacements; the other methods are not synchronized and rely on
	 * the concurrent maps. Empty or null keys are ignored.
	 */
	public synchronized void putSession(String pushKey, IoSession session, boolean available, short version) {
		if (!StringUtils.isEmpty(pushKey)) {

			UserIoSession userIoSession = sessions.get(pushKey);
			if (userIoSession != null) {

				// Putting the same session again changes nothing, including its available flag,
				// version and registration time. A different session replaces the old one, which
				// loses CLIENT_KEY and is closed, and the new entry gets a fresh registration
				// time.
				if (userIoSession.getSession().getId() != session.getId()) {
					// 같은 PushKey로 다른 Session이 들어오면 기존 Session을 close
					userIoSession.getSession().removeAttribute("CLIENT_KEY");
					userIoSession.getSession().close(true);
					userIoSession = null;

					sessions.remove(pushKey);
					sessionRegister.remove(pushKey);
					sessions.put(pushKey, new UserIoSession(session, available, version));
					sessionRegister.put(pushKey, System.currentTimeMillis());
				}
			} else {
				sessions.put(pushKey, new UserIoSession(session, available, version));
				sessionRegister.put(pushKey, System.currentTimeMillis());
			}
		}
	}

	public boolean isAvailable(String pushKey) {
		UserIoSession uis = sessions.get(pushKey);
		return uis == null ? false : uis.isAvailable();
	}

	public UserIoSession getUserIoSession(String pushKey) {
		return sessions.get(pushKey);
	}

	// Persistent Message 요청 관련
	public void setRequestPersistent(String pushKey, boolean flag) {
		UserIoSession uis = sessions.get(pushKey);
		if (uis != null) {
			uis.setRequestForPersistent(flag);
		}
	}

	// serverInfo 포함 ( for Cluster MQUrl )
	public void setRequestPersistent(String pushKey, String serverInfo) {
		UserIoSession uis = sessions.get(pushKey);
		if (uis != null) {
			uis.setServerInfo(serverInfo).setRequestForPersistent(true);
		}
	}

	public boolean isRequestPersistent(String pushKey) {
		UserIoSession uis = sessions.get(pushKey);
		return uis == null ? false : uis.isRequestForPersistent();
	}

	// serverInfo 조회 ( for Cluster MQUrl )
	public String getServerInfoForPersistentRequest(String pushKey) {
		UserIoSession uis = sessions.get(pushKey);
		return (uis == null) ? null : uis.getServerInfo();
	}

	/**
	 * Turns off the persistent request flag on every entry whose server info equals the argument,
	 * leaving the server info in place. Entries without server info are skipped, and a null
	 * argument matches none.
	 */
	public void clearRequestPersistent(String serverInfo) {
		// Key는 PushKey
		UserIoSession uIoSession = null;

		for (String key : sessions.keySet()) {
			uIoSession = sessions.get(key);

			// A key removed between reading the key set and this lookup yields null.
			if (uIoSession == null) {
				continue;
			}

			if (uIoSession.getServerInfo() == null) {
				continue;
			}

			if (uIoSession.getServerInfo().equals(serverInfo)) {
				uIoSession.setRequestForPersistent(false);
			}
		}
	}

	public void closeAllUserIoSession() {

		// The concurrent map's key-set iterator tolerates removeSessionAndClose deleting entries
		// during the walk, so each key seen is removed from both maps and its session closed.
		Iterator<String> itr = sessions.keySet().iterator();
		String key = null;

		while (itr.hasNext()) {

			key = itr.next();
			removeSessionAndClose(key);
		}
	}

	/**
	 * Returns the session only when its CLIENT_KEY attribute equals the push key. Otherwise,
	 * including when the attribute is absent, the entry is removed from both maps, the session is
	 * closed and null is returned. For example, a session stored under key A whose CLIENT_KEY
	 * reads B is closed on a lookup of A.
	 */
	public IoSession getSession(String pushKey) {

		UserIoSession userSession = this.getUserIoSession(pushKey);

		if (userSession == null) {
			return null;
		}

		Object localPushKey = userSession.getSession().getAttribute("CLIENT_KEY");

		String clientKeyStr = "";

		if (localPushKey == null) {

			removeSession(pushKey);
			userSession.getSession().close(true);
			return null;

		} else {

			clientKeyStr = (String) localPushKey;

			if (!pushKey.equals(clientKeyStr)) {

				removeSession(pushKey);
				userSession.getSession().close(true);
				return null;
			}
		}

		return userSession.getSession();
	}

	public void changeAvailable(String pushKey, boolean available) {
		UserIoSession uis = sessions.get(pushKey);
		if (uis != null) {
			uis.setAvailable(available);
		}
	}

	public boolean exist(String pushKey) {

		UserIoSession userSession = this.getUserIoSession(pushKey);

		if (userSession == null) {
			return false;
		}
		return true;
	}

	/**
	 * Unknown keys report version 1, the same default the three-argument putSession passes on.
	 */
	public short getVersion(String pushKey) {
		UserIoSession uis = sessions.get(pushKey);
		return uis == null ? (short) 1 : uis.getVersion();
	}

	/**
	 * The stored value is unboxed, so the key must be registered; a missing key throws
	 * NullPointerException.
	 */
	public long getCreationTime(String pushKey) {
		return sessionRegister.get(pushKey);
	}

	/**
	 * Drops the key from both maps but leaves the session open.
	 */
	public void removeSession(String pushKey) {
		sessions.remove(pushKey);

		sessionRegister.remove(pushKey);
	}

	/**
	 * Expects a registered key: for an absent key, the registration time is removed first and then
	 * the close call fails with NullPointerException.
	 */
	public void removeSessionAndClose(String pushKey) {

		UserIoSession userSession = sessions.remove(pushKey);

		sessionRegister.remove(pushKey);

		userSession.getSession().close(true);
	}

	public long totalSessions() {

		return sessions.size();
	}

	/**
	 * Lists the keys, each followed by a comma, such as k1,k2, in the map's unspecified order; an
	 * empty map yields an empty string.
	 */
	public String getStrSessionList() {
		StringBuffer ret = new StringBuffer();
		Set<String> keySet = sessions.keySet();
		for (String key : keySet) {
			ret.append(key + ",");
		}
		return ret.toString();
	}

	class UserIoSession {

		IoSession session = null;
		boolean available = false;
		boolean isRequestForPersistent = false;
		// Persistent 를 요청한 서버 정보.
		String serverInfo;
		short version = 1;

		public UserIoSession(IoSession session, boolean available, short version) {
			this.session = session;
			this.available = available;
			this.version = version;
		}

		public UserIoSession(IoSession session, boolean available, boolean isRequestForPersistent, short version) {
			this.session = session;
			this.available = available;
			this.isRequestForPersistent = isRequestForPersistent;
			this.version = version;
		}

		public IoSession getSession() {
			return session;
		}

		public void setSession(IoSession session) {
			this.session = session;
		}

		public boolean isAvailable() {
			return available;
		}

		public void setAvailable(boolean available) {
			this.available = available;
		}

		public boolean isRequestForPersistent() {
			return isRequestForPersistent;
		}

		public UserIoSession setRequestForPersistent(boolean isRequestForPersistent) {
			this.isRequestForPersistent = isRequestForPersistent;
			return this;
		}

		public short getVersion() {
			return version;
		}

		public void setVersion(short version) {
			this.version = version;
		}

		public String getServerInfo() {
			return serverInfo;
		}

		public UserIoSession setServerInfo(String serverInfo) {
			this.serverInfo = serverInfo;
			return this;
		}

	}
}
