/*
 * Monitoring handler that first checks the service credentials. It then walks every session
 * managed by the I/O service of the caller's own session and filters them by the push key stored
 * in each session's CLIENT_KEY attribute. Matches are returned with their creation and last I/O
 * times formatted, together with a count of all managed sessions.
 */
package com.telvetia.pushserver.taslet;

import com.telvetia.mwas.tas.bean.TasBean;
import com.telvetia.mwas.tas.taslet.TasRequest;
import com.telvetia.mwas.tas.taslet.TasResponse;
import com.telvetia.mwas.tas.taslet.Taslet;
import com.telvetia.mwas.tas.taslet.TasletException;
import com.telvetia.pushserver.core.auth.Authentication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * PushServerEngine 모니터링 시<br>
 * 현재 접속중인 pushKey 조회 용도 클래스
 * 
 */
@Component("PPSE.M00000003")
@Scope("prototype")
public class SessionLister implements Taslet {

    @Resource
    private Authentication auth;

    /**
     * @see com.telvetia.mwas.tas.taslet.Taslet#execute(com.telvetia.mwas.tas.taslet.TasRequest,
     *      com.telvetia.mwas.tas.taslet.TasResponse)
     */
    public void execute(TasRequest request, TasResponse response)
            throws TasletException {
        try {
            // AUTH KEY 검증
            if (!auth.enPass((String) request.getBody("serviceId", String.class), (String) request.getBody("auth", String.class))) {
                response.setHeader("status", (short) 1000);
                return;
            }
            // 조회할 pushKey
            String pushKey = request.getBody("pushKey", String.class);
            IoSession ioSession = request.getIoSession();
            IoService ioService = ioSession.getService();
            // Includes the requesting monitor session itself and any session that has not set
            // CLIENT_KEY.
            Collection<IoSession> ioSessions = ioService.getManagedSessions().values();
            // Counts every managed session, not only matches: 10 sessions with 3 matches give
            // pushKeyTotalCount 10 and three beans.
            int totalSize = ioSessions.size();
            Collection<TasBean> sessionList = new ArrayList<TasBean>();
            for (IoSession session : ioSessions) {
                Object clientKey = session.getAttribute("CLIENT_KEY");
                TasBean bean = new TasBean();
                // Sessions without CLIENT_KEY appear as "Unknown" and match any filter that is a
                // substring of that word.
                String clientKeyStr = "Unknown";
                if (clientKey != null) {
                    clientKeyStr = (String) clientKey;
                }

                // 조회할 pushKey 값에 * 값이 있는 경우 모든 정보 전송 없는 경우 like 검색
                if (pushKey.equalsIgnoreCase("*")
                        || clientKeyStr.toLowerCase().indexOf(pushKey.toLowerCase()) >= 0) {
                    // Reached when the filter is "*" or a case-insensitive substring of the key,
                    // so "ab" matches "xABy". An empty filter matches every session, and a null
                    // filter throws, which ends as a TasletException.
                    bean.setValue("pushKey", clientKeyStr);
                    bean.setValue("firstCreationDate", toFormattedDate(session.getCreationTime()));
                    bean.setValue("lastIoDate", toFormattedDate(session.getLastIoTime()));
                    sessionList.add(bean);
                }
            }

            response.setHeader("status", (short) 0);
            response.setBody("pushKeyTotalCount", totalSize);
            response.setBody("sessionList", sessionList);
        } catch (Exception e) {
            // 실패응답 전송
            throw new TasletException(e);
        }
    }

    /**
     * long형태 시간 fomatting
     * 
     * @param creationTime
     * @return
     */
    private String toFormattedDate(long creationTime) {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. It
        // formats in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(new Date(creationTime));
    }
}
