/*
 * Tells a client the latest PC version and a download URL for it. It reads the version record
 * through the mapper and builds the URL from the injected mds settings. Status 1 means no version
 * record was found; status 0 comes with latestVersion and downloadUrl in the body.
 */
package com.telvetia.pushserver.taslet;

import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.mwas.tas.taslet.TasletException;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dao.PushDao;
import com.telvetia.pushserver.core.dto.PcVersion;

import java.text.MessageFormat;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class PcVersionChecker implements Taslet {

	private static final Logger LOGGER = LoggerFactory.getLogger("tas");

	@Value("${mds.mode}")
	private String mdsMode;
	@Value("${mds.ip}")
	private String mdsIp;
	@Value("${mds.port}")
	private String mdsPort;
	@Value("${mds.base.url.format}")
	private String mdsBaseUrlFormat;
	@Value("${mds.as.url.format}")
	private String mdsAsUrlFormat;
	@Value("${mds.rf.url.format}")
	private String mdsRfUrlFormat;

	@Resource(name = "sqlSession")
	private SqlSession sqlSession;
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
			
			PushDao psDao = sqlSession.getMapper(PushDao.class);
			PcVersion pcVersion = psDao.getLatestPcVersionInfo();

			if (pcVersion == null) {
				response.setHeader("status", (short) 1);
			} else {
				response.setHeader("status", (short) 0);
				response.setBody("latestVersion", pcVersion.getVersion());

				String appDownUrl = null;
				MessageFormat urlFormat = null;
				// Mode "0" (case ignored) appends the as URL format to the base format. Any other
				// value uses the rf format instead.
				if (mdsMode.equalsIgnoreCase("0")) {
					urlFormat = new MessageFormat(mdsBaseUrlFormat
							+ mdsAsUrlFormat);
					// In the combined pattern, {0} becomes the ip, {1} the port and {2} the
					// version's path. MessageFormat treats single quotes in the pattern as
					// escapes, so the formats must quote literal apostrophes.
					appDownUrl = urlFormat.format(new Object[] {mdsIp, mdsPort, pcVersion.getPath()});
				} else {
					urlFormat = new MessageFormat(mdsBaseUrlFormat
							+ mdsRfUrlFormat);
					appDownUrl = urlFormat.format(new Object[] {mdsIp, mdsPort, pcVersion.getPath()});
				}
				response.setBody("downloadUrl", appDownUrl);
			}
		} catch (Exception e) {
			throw new TasletException(e);
		}
	}

}
