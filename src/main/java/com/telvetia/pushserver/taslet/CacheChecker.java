/*
 * Answers a monitoring request by building a text report from server, session and cache state.
 * After the started-and-not-stopping check, the JSON body's option selects the sections. With no
 * option, all three sections are included; otherwise a section is included when the option starts
 * with that section's word. The session section reports one push key's presence, a total count or
 * the session list, depending on which keys the JSON holds. The cache section passes target and
 * key to the cache's monitor output. Any failure, including bad JSON, surfaces as a
 * TasletException.
 */
package com.telvetia.pushserver.taslet;

import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.mwas.tas.taslet.TasletException;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;

import javax.annotation.Resource;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("PPSE.A00000001")
@Scope("prototype")
public class CacheChecker implements Taslet {

    private static final Logger LOGGER = LoggerFactory.getLogger("tas");

    @Resource
    private PushCache cache;

    @Resource
    private PushServerContext context;

    @Override
    public void execute(TasRequest request, TasResponse response) throws TasletException {
        try {

            // Requests that arrive before start-up or during shutdown get status 1002 and no body.
            if (!context.isServerStarted() || context.isServerStopping()) {
    			response.setHeader("status", (short) 1002);
    			LOGGER.info("service is not available");
    			return;
    		}
            String reqStr = request.getBody("jsonStr", String.class);
            JSONParser parser = new JSONParser();
            // parse throws on malformed text, and the cast fails if the top level is not an
            // object; both end in the catch below.
            JSONObject obj = (JSONObject) parser.parse(reqStr);

            context.getRestPushItemBackgroundQueue().
            		getAcceptableQueueSize();

            String resStr = "";
            Object option = obj.get("option");
            // indexOf(...) == 0 is a prefix test: "infoX" selects this section, but "sessioninfo"
            // does not.
            if (option == null || option.toString().indexOf("info") == 0) {
                resStr += ("\n1. ServerInfo : " + context.getServerInfo());
            }

            if (option == null || option.toString().indexOf("session") == 0) {
                if (obj.containsKey("pushKey")) {
                    // Reports only true or false: whether a session exists for the given push key.
                    resStr += ("\n2. SessionInfo : " + (context.getSessionMgnt().getSession(obj.get("pushKey").toString()) != null));
                } else if (obj.containsKey("count")) {
                    resStr += ("\n2. SessionInfo : " + context.getSessionMgnt().totalSessions());
                } else {
                    resStr += ("\n2. SessionInfo : " + context.getSessionMgnt().getStrSessionList());
                }
            }

            if (option == null || option.toString().indexOf("cache") == 0) {
                if (obj.containsKey("target")) {
                    String key = obj.get("key") == null ? null : obj.get("key").toString();
                    // A "count" entry overrides any given key, so the cache is queried with the
                    // key "count".
                    if (obj.containsKey("count")) {
                        key = "count";
                    }
                    resStr += ("\n3. CacheManager" + "\n" + cache.getMonitorInfo(obj.get("target").toString(), key));
                } else {
                    resStr += ("\n3. CacheManager" + "\n" + cache.getMonitorInfo(null, null));
                }
            }
            response.setHeader("status", (short) 0);
            response.setBody("jsonStr", resStr);
        } catch (Exception e) {
            throw new TasletException(e);
        }
    }
}
