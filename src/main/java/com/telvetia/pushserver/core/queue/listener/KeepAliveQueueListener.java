/*
 * Writes batches of keep-alive items to the database through the injected DatabaseMediator. The
 * constructor's context only selects the keep-alive queue for the superclass. handle uses the
 * separately injected context to tag each batch with the server info.
 */
package com.telvetia.pushserver.core.queue.listener;

import com.telvetia.mwas.tas.queue.item.KeepAliveItem;
import com.telvetia.mwas.tas.queue.listener.AbstractKeepAliveQueueItemListener;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.db.DatabaseMediator;

import java.util.List;

import javax.annotation.Resource;

public class KeepAliveQueueListener extends AbstractKeepAliveQueueItemListener {
	@Resource
	private DatabaseMediator agent;

	@Resource
	private PushServerContext context;

	public KeepAliveQueueListener(PushServerContext context) {
		super(context.getKeepAliveQueue());
	}

	public void handle(List<KeepAliveItem> list) throws PlatformException {
		agent.insertKeepAlive(list, context.getServerInfo());
	}
}
