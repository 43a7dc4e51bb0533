package com.tableau.core.config;

/**
 * The application's configuration, handed in by the library's caller.
 */
public interface IAppConfig {

  /**
   * @param key - The configuration key.
   * @return the value set for the key, or null if the key is not set.
   */
  String getString(String key);
}
