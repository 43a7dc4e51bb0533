/*
 * Loads the properties file named by the first argument and turns it into an IAppConfig. It then
 * builds a JsonServiceRegistry that reads its JSON from the key named by the second argument. A
 * callback is registered before the first fetch, so that fetch already prints the service names,
 * plus each service's instance count and needsStatusCheck flags. Each line of standard input then
 * replaces the registry JSON and is followed by another fetch, until end of input.
 */
import com.elverel.service.discovery.JsonServiceRegistry;
import com.elverel.service.discovery.ServiceRegistry;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

/**
 * Starts a JsonServiceRegistry as a caller would: from a properties file and a key, then one update for each line of
 * standard input. Arguments: the properties file and the key.
 */
public class RegistryExample {

  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    try (FileReader reader = new FileReader(args[0])) {
      properties.load(reader);
    }
    // Properties.getProperty fits IAppConfig's single getString method, and it returns null for an
    // unset key, as that contract asks.
    IAppConfig appConfig = properties::getProperty;
    JsonServiceRegistry serviceRegistry = new JsonServiceRegistry(appConfig, args[1]);
    serviceRegistry.register(registry -> {
      System.out.println("services: " + ServiceRegistry.getServiceNames(registry));
      for (ServiceInfo service : registry.keySet()) {
        // Guava's ListMultimap.get returns a list, not null, so size() is always defined here.
        List<ServiceInstanceInfo> instances = registry.get(service);
        System.out.println("  " + service.getName() + ": " + instances.size() + " instance(s), needsStatusCheck "
            + instances.stream().map(ServiceInstanceInfo::needsStatusCheck).toList());
      }
    });
    serviceRegistry.fetch();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    // readLine returns null at end of input, which ends the loop.
    for (String line = input.readLine(); null != line; line = input.readLine()) {
      serviceRegistry.setJsonServiceRegistry(line);
      serviceRegistry.fetch();
    }
  }
}
