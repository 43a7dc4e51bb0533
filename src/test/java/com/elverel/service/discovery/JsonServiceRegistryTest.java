/*
 * Tests JsonServiceRegistry by registering a callback, calling fetch and checking the one multimap
 * the callback receives. The JSON comes from an IAppConfig key, from a constructor string or from
 * setJsonServiceRegistry at runtime. The tests also check service naming through
 * ServiceRegistry.getServiceNames and check that registering instances is refused.
 */
package com.elverel.service.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ListMultimap;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JsonServiceRegistryTest {

  /**
   * Three elements, two of them for "auth", give 2 keys and 3 values: auth has 2 instances and
   * billing has 1. No element sets needsStatusCheck.
   */
  private static final String S_REGISTRY = "[{\"service\":\"auth\"},{\"service\":\"auth\"},{\"service\":\"billing\"}]";

  /**
   * Registers a callback, fetches, and returns what the callback received.
   */
  static ListMultimap<ServiceInfo, ServiceInstanceInfo> fetched(ServiceRegistry serviceRegistry) {
    List<ListMultimap<ServiceInfo, ServiceInstanceInfo>> received = new ArrayList<>();
    // Earlier callbacks stay registered. In updatesAtRuntime, the second call on the same registry
    // therefore also feeds the first call's list, but only the newest list is checked.
    serviceRegistry.register(received::add);
    serviceRegistry.fetch();
    // Checks that one fetch calls the newly registered callback exactly once.
    assertEquals(1, received.size());
    return received.get(0);
  }

  @Test
  void loadsFromAppConfigKey() {
    // Map.get returns null for an absent key such as "unset", which matches IAppConfig's contract.
    // "empty" maps to an empty string.
    IAppConfig appConfig = Map.of("registry", S_REGISTRY, "empty", "")::get;
    ListMultimap<ServiceInfo, ServiceInstanceInfo> registry = fetched(new JsonServiceRegistry(appConfig, "registry"));
    assertEquals(2, registry.keySet().size());
    assertEquals(2, registry.get(new ServiceInfo("auth")).size());
    assertEquals(1, registry.get(new ServiceInfo("billing")).size());
    // ServiceInstanceInfo defaults needsStatusCheck to true, so this expects the registry to set
    // it to false on every instance it reads.
    assertTrue(registry.values().stream().noneMatch(ServiceInstanceInfo::needsStatusCheck));

    // An unset key and an empty value are both expected to give an empty registry, not an error.
    assertTrue(fetched(new JsonServiceRegistry(appConfig, "unset")).isEmpty());
    assertTrue(fetched(new JsonServiceRegistry(appConfig, "empty")).isEmpty());
  }

  @Test
  void loadsFromJsonString() {
    // size() counts every value across keys, so the result is 3, not the 2 distinct services.
    assertEquals(3, fetched(new JsonServiceRegistry(S_REGISTRY)).size());
    assertTrue(fetched(new JsonServiceRegistry("")).isEmpty());
    // Malformed JSON is expected to fail already in the constructor.
    assertThrows(RuntimeException.class, () -> new JsonServiceRegistry("[{\"service\":"));
  }

  @Test
  void updatesAtRuntime() {
    JsonServiceRegistry serviceRegistry = new JsonServiceRegistry(S_REGISTRY);
    serviceRegistry.setJsonServiceRegistry("[{\"service\":\"db\"}]");
    assertEquals(Set.of("db"), ServiceRegistry.getServiceNames(fetched(serviceRegistry)));

    // A null update is expected to clear the registry.
    serviceRegistry.setJsonServiceRegistry(null);
    assertTrue(fetched(serviceRegistry).isEmpty());
  }

  @Test
  void namesServices() {
    assertEquals(Set.of("auth", "billing"), ServiceRegistry.getServiceNames(fetched(new JsonServiceRegistry(S_REGISTRY))));
    // getServiceNames accepts null and returns an empty set.
    assertTrue(ServiceRegistry.getServiceNames(null).isEmpty());
  }

  @Test
  void refusesRegistration() {
    JsonServiceRegistry serviceRegistry = new JsonServiceRegistry(S_REGISTRY);
    assertThrows(UnsupportedOperationException.class, () -> serviceRegistry.register(new ServiceRegistrationInfo()));
    assertThrows(UnsupportedOperationException.class, () -> serviceRegistry.unregister(new ServiceRegistrationId()));
    // The casts pick the ServiceRegistrationInfo and ServiceRegistrationId overloads. With null,
    // these throw NullPointerException instead of UnsupportedOperationException.
    assertThrows(NullPointerException.class, () -> serviceRegistry.register((ServiceRegistrationInfo) null));
    assertThrows(NullPointerException.class, () -> serviceRegistry.unregister((ServiceRegistrationId) null));
  }
}
