package org.jalrenor.access.server.service.license;

/**
 * The product a licence is for.
 */
public final class Product {

    private Product() {
    }

    public enum Type {
        OSS,
        ENTERPRISE,
        ENTERPRISE_PLUS
    }
}
