package com.elverel.service.discovery;

/**
 * Describes the results of a registration with the state store.
 */
public class ServiceRegistrationResult {
}
