package com.elverel.service.discovery;

/**
 * The unique identifier of a registered instance.
 */
public class ServiceRegistrationId {
}
