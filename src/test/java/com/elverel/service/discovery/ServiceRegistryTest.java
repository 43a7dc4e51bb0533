/*
 * Tests how ServiceRegistry's fetch handles callbacks, using JsonServiceRegistry. It covers
 * duplicate registration, unregistration, callbacks that throw, the read-only multimap passed to
 * callbacks, a null callback and a failing doFetch.
 */
package com.elverel.service.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceRegistryTest {

  /**
   * A callback that records what it receives, then throws.
   */
  private static ServiceRegistry.ICallback failingRecorder(List<ListMultimap<ServiceInfo, ServiceInstanceInfo>> received) {
    // Throwing after recording lets the tests check that a failing callback neither stops later
    // callbacks nor makes fetch throw.
    return registry -> {
      received.add(registry);
      throw new IllegalStateException("callback failed");
    };
  }

  @Test
  void fetchCallsEachRegisteredCallbackOnce() {
    JsonServiceRegistry serviceRegistry = new JsonServiceRegistry("[{\"service\":\"auth\"}]");
    List<ListMultimap<ServiceInfo, ServiceInstanceInfo>> received = new ArrayList<>();
    ServiceRegistry.ICallback callback = failingRecorder(received);
    ServiceRegistry.ICallback removed = failingRecorder(received);
    serviceRegistry.register(callback);
    // The callback is registered twice but counts once. With the fresh recorder counting and
    // removed unregistered, fetch should deliver exactly 2 times.
    serviceRegistry.register(callback);
    serviceRegistry.register(failingRecorder(received));
    serviceRegistry.register(removed);
    serviceRegistry.unregister(removed);
    serviceRegistry.fetch();

    // There are two deliveries even though each callback throws, so fetch is expected to catch
    // callback exceptions and continue.
    assertEquals(2, received.size());
    // The multimap given to callbacks is expected to be unmodifiable.
    assertThrows(UnsupportedOperationException.class, () -> received.get(0).put(new ServiceInfo("db"), null));
    // A null callback gives IllegalArgumentException, unlike the NullPointerException for null
    // registration arguments.
    assertThrows(IllegalArgumentException.class, () -> serviceRegistry.register((ServiceRegistry.ICallback) null));
  }

  @Test
  void fetchThrowsWhenDoFetchFails() {
    IllegalStateException failure = new IllegalStateException("store down");
    // The anonymous subclass overrides the protected doFetch so that fetch's data source fails.
    JsonServiceRegistry serviceRegistry = new JsonServiceRegistry("[]") {
      @Override
      protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {
        throw failure;
      }
    };
    List<ListMultimap<ServiceInfo, ServiceInstanceInfo>> received = new ArrayList<>();
    serviceRegistry.register(received::add);

    // fetch is expected to rethrow the same exception object and to call no callback.
    assertSame(failure, assertThrows(IllegalStateException.class, serviceRegistry::fetch));
    assertTrue(received.isEmpty());
  }
}
