// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): the platform header of a TAS message.
package com.telvetia.mwas.tas.bean.platform;

import com.telvetia.mwas.tas.bean.TasBean;

/**
 * Platform fields of a message (APPLICATION_ID, MESSAGE_ID, ...), written into the message's header.
 */
public class PlatformHeader extends TasBean {
	private static final long serialVersionUID = 1L;
}
