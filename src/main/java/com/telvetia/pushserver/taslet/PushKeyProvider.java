/*
 * Issues a private push key to a device after checking the service's credentials. It reads
 * serviceId, auth, deviceUuid and locale from the body and the OS type from the platform header. A
 * blank device UUID or failed authentication is rejected with status 1000. Otherwise it asks the
 * push key manager for a key tied to this server's info and returns it with status 0.
 */
package com.telvetia.pushserver.taslet;

import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.mwas.tas.taslet.TasletException;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.management.pushkey.PrivatePushKeyManagement;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("PPSE.M00000005")
@Scope("prototype")
public class PushKeyProvider implements Taslet {

	private static final Logger LOGGER = LoggerFactory.getLogger("tas");

	@Resource
	private Authentication auth;

	@Resource
	private PrivatePushKeyManagement pushKey;
	@Resource 
	private PushServerContext context;
	@Override
	public void execute(TasRequest request, TasResponse response)
			throws TasletException {
		try {
			if (!context.isServerStarted() || context.isServerStopping()) {
				response.setHeader("status", (short)1002);
				LOGGER.info("service is not available");
				return;
			}
			
			String serviceId = request.getBody("serviceId", String.class);
			String authKey = request.getBody("auth", String.class);
			String osType = request.getPlatformHeader("OS_TYPE", String.class);
			String deviceUuid = request.getBody("deviceUuid", String.class);
			// A missing UUID becomes empty, so the blank check below rejects it instead of failing
			// on null.
			deviceUuid = deviceUuid == null ? "" : deviceUuid.trim();
			// The value is unboxed to int, so a request without a locale throws and ends as a
			// TasletException.
			int locale = request.getBody("locale", Integer.class);

			// The length test runs first, so authentication is never called for a blank UUID.
			if (deviceUuid.trim().length() < 1
					|| !checkAuthentication(serviceId, authKey)) {
				LOGGER.debug("deviceUuid : " + deviceUuid
						+ " authentication is failed : serviceId :" + serviceId);
				response.setHeader("status", (short) 1000);
				
				LOGGER.info(
						"PushKeyProvider Authentication Error (device UUID:"
								+ deviceUuid + ")");
				return;
			}

			String privatePushKey = pushKey.provide(serviceId, osType,
					deviceUuid, context.getServerInfo(),  locale);
			LOGGER.info("Private Push Key : " + privatePushKey);
			response.setHeader("status", (short) 0);
			response.setBody("pushKey", privatePushKey);

		} catch (Exception e) {
			throw new TasletException(e);
		}
	}

	/**
	 * Delegates to Authentication.enPass; a true result lets the request proceed.
	 */
	private boolean checkAuthentication(String serviceName, String authKey) {
		return auth.enPass(serviceName, authKey);
	}

}
