/*
 * Returns the gateway version held in a static field of GatewayIotInit.
 */
package link.qingzhou.gateway.util;

import link.qingzhou.gateway.config.GatewayIotInit;

public class VersionUtils {
    public static String getVersion() {
        return GatewayIotInit.gateWayVersion;
    }
}
