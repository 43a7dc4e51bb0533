package com.tableau.service.discovery;

import com.google.common.base.Preconditions;

/**
 * A service, known by its name. Two ServiceInfo with the same name are the same service.
 */
public class ServiceInfo {

  private final String m_name;

  public ServiceInfo(String name) {
    Preconditions.checkNotNull(name, "name must not be null");
    m_name = name;
  }

  public String getName() {
    return m_name;
  }

  @Override
  public boolean equals(Object other) {
    // Equality and hashCode use the name alone, so a fresh ServiceInfo("auth") finds an existing
    // map key.
    return other instanceof ServiceInfo && m_name.equals(((ServiceInfo) other).m_name);
  }

  @Override
  public int hashCode() {
    return m_name.hashCode();
  }
}
