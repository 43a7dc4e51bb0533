/*
 * Builds a read-only service registry from a JSON array of service instances, taken either from an
 * app config key or passed in directly. Null or empty text becomes an empty array, and
 * convertJsonRegistry parses it into a multimap keyed by each instance's service.
 * setJsonServiceRegistry swaps in a fresh parse only when the text changes. doFetch returns the
 * current map, which the base class fetch passes to its callbacks; fetch and
 * setJsonServiceRegistry share this object's lock, so they never run at once.
 */
package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;

public class JsonServiceRegistry extends ServiceRegistry {

  private static final Logger S_LOGGER = LoggerFactory.getLogger(JsonServiceRegistry.class);

  /**
   * The last applied JSON text, which setJsonServiceRegistry compares against to skip a re-parse
   * when nothing changed.
   */
  private String m_jsonServiceRegistry;

  protected ListMultimap<ServiceInfo, ServiceInstanceInfo> m_serviceRegistry;

  protected ObjectMapper m_mapper = new ObjectMapper();

  public static final String S_EMPTY_JSONSERVICEREGISTRY = "[]";

  public JsonServiceRegistry(IAppConfig appConfig, String jsonServiceRegistryName) {
    Preconditions.checkNotNull(appConfig, "appConfig must not be null");
    Preconditions.checkNotNull(jsonServiceRegistryName, "jsonServiceRegistryName must not be null");
    // A missing or empty key falls back to "[]" below, so construction yields an empty registry
    // rather than failing.
    m_jsonServiceRegistry = appConfig.getString(jsonServiceRegistryName);
    if (Strings.isNullOrEmpty(m_jsonServiceRegistry)) {
      S_LOGGER.warn("Registry key {} is empty", jsonServiceRegistryName);
      m_jsonServiceRegistry = S_EMPTY_JSONSERVICEREGISTRY;
    }
    m_serviceRegistry = convertJsonRegistry(m_jsonServiceRegistry);
  }

  /**
   * Creates the registry directly from a JSON array of service instances.
   */
  public JsonServiceRegistry(String jsonRegistry) {
    m_jsonServiceRegistry = Strings.isNullOrEmpty(jsonRegistry) ? S_EMPTY_JSONSERVICEREGISTRY : jsonRegistry;
    m_serviceRegistry = convertJsonRegistry(m_jsonServiceRegistry);
  }

  @Override
  protected synchronized Set<String> getServiceNames() {
    return ServiceRegistry.getServiceNames(m_serviceRegistry);
  }

  public synchronized void setJsonServiceRegistry(String jsonServiceRegistry) {
    if (Strings.isNullOrEmpty(jsonServiceRegistry)) {
      jsonServiceRegistry = S_EMPTY_JSONSERVICEREGISTRY;
    }
    // For strings, compareTo returns 0 exactly when the texts are equal, so identical JSON keeps
    // the existing map.
    if (0 != m_jsonServiceRegistry.compareTo(jsonServiceRegistry)) {
      S_LOGGER.info("JSON Configuration Service Registry update detected: {}", jsonServiceRegistry);
      m_jsonServiceRegistry = jsonServiceRegistry;
      m_serviceRegistry = convertJsonRegistry(m_jsonServiceRegistry);
      S_LOGGER.info("JSON config ServiceRegistry loaded = {} .", m_jsonServiceRegistry);
    } else {
      S_LOGGER.info("JSON Configuration Service Registry not updated, values are equal.");
    }
  }

  @Override
  protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {
    // Returns the map built at construction or by the last changed setJsonServiceRegistry call; no
    // config is read here.
    return m_serviceRegistry;
  }

  private static ListMultimap<ServiceInfo, ServiceInstanceInfo> convertJsonRegistry(String serviceRegistryJson) {
    ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistry = ArrayListMultimap.create();
    try {
      ObjectMapper mapper = new ObjectMapper();
      ServiceInstanceInfo[] serviceInstancesInfo = mapper
          .readValue(serviceRegistryJson, ServiceInstanceInfo[].class);
      for (ServiceInstanceInfo svcInstanceInfo : serviceInstancesInfo) {
        // Each instance is rebuilt with the status check turned off, and several instances of one
        // service collect in order under one key.
        ServiceInstanceInfo finalInstanceInfo = new ServiceInstanceInfo.Builder(svcInstanceInfo).setNeedsStatusCheck(false).build();
        serviceRegistry.put(new ServiceInfo(svcInstanceInfo.getService()), finalInstanceInfo);
      }
      return serviceRegistry;
    }
    catch (Exception e){
      S_LOGGER.error("Error while Loading JSON ServiceRegistry from Configuration. {}", e.getMessage());
      // Any parse error is rethrown unchecked, so bad JSON in a constructor makes construction
      // fail.
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean shouldCheckServiceMappingsUpdate() {
    return true;
  }

  @Override
  protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo serviceRegistrationInfo) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  protected void doUnregister(ServiceRegistrationId serviceRegistrationID){
    throw new UnsupportedOperationException("Not implemented");
  }
}
