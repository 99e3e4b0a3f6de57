/*
 * Two scheduled jobs keep licence state current. One refreshes each service's connected-device
 * count from the database and resets its per-minute sent counter. The other publishes this
 * server's own licence map, tagged with its system id, to a licence topic.
 */
package com.telvetia.pushserver.core.auth;

import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.message.ActiveMqMessageHandler;
import com.telvetia.pushserver.db.DatabaseMediator;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RealTimeAuthRenewal {

    @Resource
    private Authentication auth;

    @Resource
    private DatabaseMediator databaseMediator;

    @Resource
    private ActiveMqMessageHandler activemqHandler;

    @Resource
    private PushServerContext context;
    /*
     * Producer Template
     */
    ProducerTemplate camelTemplate;

    /*
     * CamelContext
     */
    CamelContext camelContext;

    /**
     * Endpoint URI assembled from the domain and topic.license properties.
     */
    @Value("topicActivemq:topic:${domain}.${topic.license}")
    private String licenseTopic;

    /**
     * Runs 60 seconds after the previous run ends. Resetting the sent counters here is what makes
     * them per-minute counts. A service with devices but no licence here is skipped.
     */
    @Scheduled(fixedDelay = 60000)
    public void renewal() {
        List<Map<String, Object>> temp = databaseMediator.getDeviceUsedByServiceName();
        for (Map<String, Object> data : temp) {
            String serviceName = String.valueOf(data.get("PUSH_RECEIVER"));
            // String.valueOf accepts whatever numeric type the row holds. A null count becomes
            // "null", and Long.valueOf then throws, ending the run.
            Long connectedDeviceCnt = Long.valueOf(String.valueOf(data.get("DEVICE_CNT")));
            if (auth.getAuthValues(serviceName) == null) continue;
            auth.getAuthValues(serviceName).setConnectedDeviceCnt(connectedDeviceCnt);
            auth.getAuthValues(serviceName).initSentCntPerMin();
        }
    }

    /**
     * Both beans are looked up from the application context on every run. Nothing is sent while
     * the context reports itself unstable.
     */
    @Scheduled(fixedDelay = 10000)
    public void broadcastLicense() {

        camelTemplate = (ProducerTemplate) context.getApplicationContext().getBean("camelTemplate", ProducerTemplate.class);
        camelContext = (CamelContext) context.getApplicationContext().getBean("pushContext", CamelContext.class);

        if(context.isStable()){
            activemqHandler.sendAuthValuesToTopic(camelContext, camelTemplate, licenseTopic, context.getSystemId(), auth.getAuthValuesInServer(), 0);
        }
    }

}
