package com.elverel.service.discovery;

/**
 * Describes the instance to register with the state store.
 */
public class ServiceRegistrationInfo {
}
