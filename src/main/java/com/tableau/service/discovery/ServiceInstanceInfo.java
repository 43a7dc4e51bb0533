package com.tableau.service.discovery;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * One instance of a service, as read from an element of a JSON service registry.
 */
public class ServiceInstanceInfo {

  @JsonProperty("service")
  private String m_service;

  /**
   * Starts true; the Builder can set it.
   */
  private boolean m_needsStatusCheck = true;

  /**
   * @return the name of the service this instance belongs to.
   */
  public String getService() {
    return m_service;
  }

  /**
   * @return whether the status of this instance must be checked before it is used. Default is true.
   */
  public boolean needsStatusCheck() {
    return m_needsStatusCheck;
  }

  /**
   * Builds a ServiceInstanceInfo from a copy of another one.
   */
  public static class Builder {

    /**
     * build() returns this same object every time, so setters called after build change instances
     * already handed out.
     */
    private final ServiceInstanceInfo m_instanceInfo = new ServiceInstanceInfo();

    public Builder(ServiceInstanceInfo instanceInfo) {
      Preconditions.checkNotNull(instanceInfo, "instanceInfo must not be null");
      // Fields are copied into a new instance, so setters never touch the instance passed in.
      m_instanceInfo.m_service = instanceInfo.m_service;
      m_instanceInfo.m_needsStatusCheck = instanceInfo.m_needsStatusCheck;
    }

    public Builder setNeedsStatusCheck(boolean needsStatusCheck) {
      m_instanceInfo.m_needsStatusCheck = needsStatusCheck;
      return this;
    }

    public ServiceInstanceInfo build() {
      return m_instanceInfo;
    }
  }
}
