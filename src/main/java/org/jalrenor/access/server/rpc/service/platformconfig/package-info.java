/**
 * Makes method parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.access.server.rpc.service.platformconfig;

import javax.annotation.ParametersAreNonnullByDefault;
