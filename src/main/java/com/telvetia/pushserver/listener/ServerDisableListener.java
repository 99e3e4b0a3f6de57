/*
 * Reacts to another push server being reported as disabled by clearing the persistent requests
 * that session management holds for it.
 */
package com.telvetia.pushserver.listener;

import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.management.session.SessionManagement;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ServerDisableListener {
    private static final Logger sysLogger = LoggerFactory.getLogger("system");

    @Resource
    private PushServerContext context;

    @Resource
    private SessionManagement sessionMgnt;

    public void disable(String serverInfo) {
        // A node never clears its own requests, because its own server info returns early. A null
        // serverInfo does not match and is passed on.
        if (context.getServerInfo().equals(serverInfo))
            return;

        sysLogger.info("server : " + serverInfo + " is disabled");

        sessionMgnt.clearRequestPersistent(serverInfo);
    }
}
