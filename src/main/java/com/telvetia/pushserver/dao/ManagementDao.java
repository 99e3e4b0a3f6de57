/*
 * Declares reads of notification config and of a service's config ID, and an update of service
 * config.
 */
package com.telvetia.pushserver.dao;

import com.telvetia.pushserver.dto.ServiceConfDto;

import java.util.Map;

public interface ManagementDao {

    Map<String, Object> getNotiConfig();

    long getServiceConfigInfoId(String serviceName);

    void serviceConfUpdate(ServiceConfDto serviceConfDto);


}
