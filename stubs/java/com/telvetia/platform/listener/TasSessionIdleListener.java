// Stand-in for the maker's platform library (com.telvetia.platform): device session idle hook.
package com.telvetia.platform.listener;

public interface TasSessionIdleListener {

	/**
	 * @param session the MINA IoSession that became idle
	 */
	void execute(Object session);
}
