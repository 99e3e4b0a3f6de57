/*
 * Records a device's GCM and APNS keys against an existing push key. The request must arrive while
 * the server is running, carry credentials that pass authentication, and name a push key that the
 * push key cache validates. Only then is the update process called with the service id and both
 * platform keys, and status 0 returned. Failed authentication sets status 1000, and an unknown
 * push key sets 1001.
 */
package com.telvetia.pushserver.taslet;

import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.mwas.tas.taslet.TasletException;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.pushkey.PushKeyGcmApnsUpdateProcess;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("PPSE.M00000004")
@Scope("prototype")
public class PushKeyRegistration implements Taslet {

    private static final Logger LOGGER = LoggerFactory.getLogger("tas");
    private static final Logger errLogger = LoggerFactory.getLogger("ERROR");

    @Resource
    private PushCache cache;

    @Resource
    private Authentication auth;

    @Resource
    private PushKeyGcmApnsUpdateProcess gcmApnsUpdateProcess;

    @Resource
    private PushServerContext context;

    @Override
    public void execute(TasRequest request, TasResponse response)
            throws TasletException {
        try {
            if (!context.isServerStarted() || context.isServerStopping()) {
                response.setHeader("status", (short) 1002);
                LOGGER.info("service is not available");
                return;
            }

            String serviceId = request.getBody("serviceId", String.class);
            String authKey = request.getBody("auth", String.class);
            String pushKey = request.getBody("pushKey", String.class);
            String gcmPushKey = request.getBody("gcmPushKey", String.class);
            String apnsPushKey = request.getBody("apnsPushKey", String.class);

            // The key is trimmed so surrounding spaces don't make a registered key fail
            // validation. A missing pushKey throws here and ends as a TasletException.
            pushKey = pushKey.trim();

            if (!checkAuthentication(serviceId, authKey)) {
                LOGGER.debug(pushKey
                        + ":authentication is failed : serviceId :" + serviceId);
                response.setHeader("status", (short) 1000);
                // The header is set first. The exception is then caught by the catch below and
                // rethrown wrapped, so the caller sees a failure rather than a normal return.
                throw new TasletException("Authentication Error");
            }

            // Unlike failed authentication, an unregistered key returns normally with status 1001
            // and is also written to the ERROR log.
            if (!cache.validatePushKeyInfo(
                    CacheType.PUSH_KEY_CACHE, pushKey)) {
                LOGGER.debug(pushKey
                        + " : Not Registered Device");
                response.setHeader("status", (short) 1001);
                errLogger.error(":"+pushKey+": Not Registered Device");
                return;
            }
 
            // Both platform keys are passed as received and may be null. Note the argument order:
            // apns comes before gcm.
            gcmApnsUpdateProcess.handleGcmApnsKey (
            		serviceId, pushKey, apnsPushKey, gcmPushKey);

            response.setHeader("status", (short) 0);
        } catch (Exception e) {
            throw new TasletException(e);
        }
    }

    private boolean checkAuthentication(String serviceName, String authKey) {
        return auth.enPass(serviceName, authKey);
    }
 
    /**
     * Splits on hyphens and returns the middle part only when there are exactly three parts:
     * "a-b-c" gives "b", while "a-b" gives null.
     */
    private String getWifiValue(String pushKey) {
    	String wifiSid = null;
    	String [] temp = pushKey.split("\\-");
    	if(temp.length ==3)
    		wifiSid = temp[1];
    	return wifiSid;
    }
    
}
