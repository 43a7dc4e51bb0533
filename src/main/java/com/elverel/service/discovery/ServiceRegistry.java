package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 *
 * Keeps a set of registered callbacks/listeners and invoke them in the same thread as {@link
 * ServiceRegistry#fetch()}. The {@link ICallback#onFetch(ListMultimap)} will receive the fetched service
 * registry.
 *
 */
public abstract class ServiceRegistry {

  /**
   * Generic callback interface for use with ServiceRegistry.
   */
  public interface ICallback {
    void onFetch(ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistry);
  }

  private static final String REGISTRY_UPDATE_METRIC_NAME = "serviceRegisters";
  /**
   * The HashSet ignores a second registration of the same callback and gives no defined invocation
   * order.
   */
  private final Set<ICallback> m_callbacks = new HashSet<>();
  private final Logger m_logger = LoggerFactory.getLogger(this.getClass());
  private final Logger m_metrics = LoggerFactory.getLogger("odp.metrics.servicediscovery.registry");
  private final ObjectMapper m_mapper = new ObjectMapper();

  /**
   * Default constructor.
   */
  protected ServiceRegistry() {
  }

  /**
   * Implementations should do the work needed to register the instance described in the serviceRegistrationInfo with the
   * state store. Return a ServiceRegistrationResult with the registration results.
   *
   * @param serviceRegistrationInfo - The instance to register.
   * @return a {@link ServiceRegistrationResult} describing the results of the invocation.
   */
  protected abstract ServiceRegistrationResult doRegister(ServiceRegistrationInfo serviceRegistrationInfo);

  /**
   * Implementations should do the work needed to remove the instance specified via the registrationID with the state
   * store.
   *
   * @param registrationID - The unique identifier for the instance to unregister.
   */
  protected abstract void doUnregister(ServiceRegistrationId registrationID);

  /**
   *
   * Implementations should do the work needed to fetch the service registry from the state store.
   */
  protected abstract ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch();

  /**
   * Optional method if implementations have a more efficient way of producing the set of service names.  Default is an
   * empty set of strings.
   */
  protected Set<String> getServiceNames() {
    // A new set is returned on every call.
    return new HashSet<String>();
  }

  /**
   * Registers a callback to be invoked when {@link ServiceRegistry#fetch()} is called. If the same callback is
   * registered more than once, it will only be invoked once, assuming it has not been unregistered in the interim.
   *
   * @param callback - The callback to register.
   */
  public synchronized void register(ICallback callback) {
    // Null is rejected with IllegalArgumentException here, while the registration overloads throw
    // NullPointerException.
    Preconditions.checkArgument(null != callback, "callback is null");
    if (m_callbacks.add(callback)) {
      getLogger().info("registered {}", callback);
    }
  }

  /**
   * Unregisters a previously registered callback. If the callback was not previously registered, no operation is
   * performed.
   *
   * @param callback - The callback to unregister.
   */
  public synchronized void unregister(ICallback callback) {
    Preconditions.checkArgument(null != callback, "callback is null");
    if (m_callbacks.remove(callback)) {
      getLogger().info("unregistered {}", callback);
    }
  }

  /**
   * Registers the service described in the serviceRegistrationInfo with the state store.
   *
   * @param serviceRegistrationInfo - The instance to register.
   * @return Returns a ServiceRegistrationResult describing the results of the invocation.
   */
  public synchronized ServiceRegistrationResult register(ServiceRegistrationInfo serviceRegistrationInfo) {
    Preconditions.checkNotNull(serviceRegistrationInfo, "Registration info cannot be null.");
    return doRegister(serviceRegistrationInfo);
  }

  /**
   * Removes the service described by the registrationId with the state store.
   *
   * @param registrationId - The instanceId of the instance which should be removed.
   */
  public synchronized void unregister(ServiceRegistrationId registrationId) {
    Preconditions.checkNotNull(registrationId, "Registration Id cannot be null.");
    doUnregister(registrationId);
  }

  /**
   * Fetch the service registry and pass an unmodifiable view of it to every registered callback.
   */
  public synchronized void fetch() {
    // Populate the service registry by invoking the doFetch method.
    ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistryMap;
    try {
      serviceRegistryMap = doFetch();
      // A null result is treated as an empty registry, so callbacks still run and receive an empty
      // view.
      if (null == serviceRegistryMap) {
        serviceRegistryMap = ArrayListMultimap.create();
      }
    } catch (Exception ex) {
      String errorMessage = String.format("registry: %s failed threw exception while fetching service registry information. Exception ex: %s",
          this.getClass().getName(), ex.getMessage());
      getLogger().error(errorMessage);
      publishServiceRegistryUpdateMetric(false, ex.getMessage());
      // Callbacks are not invoked when doFetch fails. Only this failure path publishes a metric
      // here. The rethrow compiles because doFetch declares no checked exceptions, so only
      // unchecked ones can reach it.
      throw ex;
    }
    // Populate the callbacks with the serviceRegistryMap.
    for (ICallback callback : m_callbacks) {
      getLogger().trace("invoking onFetch for {}", callback);
      try {
        // Callbacks run on the fetching thread while this registry's monitor is held. Each one
        // gets a fresh read-only view of the same map.
        callback.onFetch(Multimaps.unmodifiableListMultimap(serviceRegistryMap));
      } catch (Exception e) {
        // Passing the exception as the last argument makes SLF4J log its stack trace. One failing
        // callback does not stop the others.
        getLogger().warn("onFetch for {} failed", callback, e);
      }
    }

  }

  /**
   * Logs a service registry update metric event.
   *
   * @param fetchSucceeded  was the fetch successful
   * @param errorMessage    Error message for logging if the registry update failed.
   */
  public void publishServiceRegistryUpdateMetric(boolean fetchSucceeded, String errorMessage) {
    Map<String, Object> eventAttributes = new HashMap<>();
    long timestamp = Instant.now().toEpochMilli();
    // Class.toString() adds a "class " prefix, e.g. "class
    // com.elverel.service.discovery.JsonServiceRegistry".
    eventAttributes.put("serviceRegistryName", this.getClass().toString());
    eventAttributes.put("updateStatus", fetchSucceeded ? "SUCCESS" : "FAILURE");
    eventAttributes.put("errorMessage", errorMessage);
    // This reports the subclass's override, not necessarily the base default.
    eventAttributes.put("alwaysFetch", shouldAlwaysFetch());
    logEvent(REGISTRY_UPDATE_METRIC_NAME, timestamp, eventAttributes);
  }

  private void logEvent(String eventType, long timestamp, Map<String, Object> eventAttributes) {
    try {
      // When the metrics logger's info level is off, the event is neither built nor serialized.
      if (m_metrics.isInfoEnabled()) {
        // The attributes are copied so that the caller's map is not changed.
        Map<String, Object> odpAttrs = new HashMap<>(eventAttributes);
        odpAttrs.put("eventType", eventType);
        odpAttrs.put("timestamp", timestamp);
        String event = m_mapper.writeValueAsString(odpAttrs);
        m_metrics.info(event);
      }
    } catch (JacksonException e) {
      // A serialization failure drops the event and is logged, so a metric problem never
      // propagates to the caller.
      m_logger.warn("Unable to convert metrics event (" + eventType + ") to JSON");
    }
  }

  /**
   * Given a registry, this method builds a HashSet of the services names contained in the registry.
   */
  public static Set<String> getServiceNames(ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistryMap) {
    Set<String> servicesSet = new HashSet<>();
    // A null registry yields an empty set instead of an exception.
    if (null == serviceRegistryMap) {
      return servicesSet;
    }
    // keys() yields a service once per instance, so three instances of one service give three
    // iterations but only one name in the set.
    Multiset<ServiceInfo> svcInfos = serviceRegistryMap.keys();
    for (ServiceInfo svcInfo : svcInfos) {
      servicesSet.add(svcInfo.getName());
    }
    return servicesSet;
  }

  /**
   * Indicates whether service mapping updates should be checked. Default is false.
   * @return Returns the flag indicating whether service mapping updates should be checked.
   */
  public boolean shouldCheckServiceMappingsUpdate() {
    return false;
  }

  /**
   * Indicates whether we should always fetch from the service registry or not.
   * @return the flag indicating whether we should always fetch from the service registry or not.
   */
  public boolean shouldAlwaysFetch() {
    return false;
  }

  protected Logger getLogger() {
    return m_logger;
  }
}
