package org.jalrenor.access.server.migration;

import org.springframework.stereotype.Component;

/**
 * Moves certificates from older home layouts; the layout has not changed, so there is nothing to move.
 */
@Component
public class CertificateMigration {
}
