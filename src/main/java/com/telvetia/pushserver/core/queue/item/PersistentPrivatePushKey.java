/*
 * Pairs a push key with a MINA IoSession and a version number, and uses the database-layer
 * PushKeyItem as its base.
 */
package com.telvetia.pushserver.core.queue.item;

import com.telvetia.pushserver.db.queue.PushKeyItem;

import org.apache.mina.core.session.IoSession;

public class PersistentPrivatePushKey extends PushKeyItem {
	private static final long serialVersionUID = -4727640755329288064L;
	private IoSession session;
	/**
	 * Stays 1 when the three-argument constructor is used; only the four-argument constructor sets
	 * it.
	 */
	private short version = 1;

	public PersistentPrivatePushKey(String applicationServerId, String pushKey, IoSession session,
									short version) {

		// The base is built from a core key PushKeyItem whose last two arguments are empty
		// strings.
		super(new com.telvetia.pushserver.core.key.PushKeyItem(applicationServerId, pushKey, "", ""));
		this.session = session;
		this.version = version;
	}

	public PersistentPrivatePushKey(String applicationServerId, String pushKey, IoSession session) {
		super(new com.telvetia.pushserver.core.key.PushKeyItem(applicationServerId, pushKey, "", ""));
		this.session = session;
	}

	public IoSession getSession() {
		return session;
	}

	public void setSession(IoSession session) {
		this.session = session;
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}


}
