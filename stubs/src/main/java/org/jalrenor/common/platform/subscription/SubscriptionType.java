// Stand-in for the maker's shared library class SubscriptionType: only the members this program calls.
package org.jalrenor.common.platform.subscription;

/**
 * The subscription levels a licence can name.
 */
public enum SubscriptionType {
    NONE,
    FREE,
    FREE_XRAY,
    PRO,
    PRO_TEAM,
    PRO_XRAY,
    PRO_TEAM_WITH_AUTH,
    ENTERPRISE_TEAM,
    ENTERPRISE_XRAY_TEAM
}
