// Stand-in for the maker's platform library (com.telvetia.platform): device session closed hook.
package com.telvetia.platform.listener;

public interface TasSessionClosedListener {

	/**
	 * @param session the MINA IoSession that was closed
	 */
	void execute(Object session);
}
