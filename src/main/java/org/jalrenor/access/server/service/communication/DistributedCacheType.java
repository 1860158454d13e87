package org.jalrenor.access.server.service.communication;

/**
 * The caches shared between the nodes of a cluster.
 */
public enum DistributedCacheType {
    JFROG_CLIENT_LOGIN,
    JFROG_SAML_REQUEST_ID
}
