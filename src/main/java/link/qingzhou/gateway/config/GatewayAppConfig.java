/*
 * Supplies the gateway version and build time from build-info, and the cloud base URL from
 * property qz.server.baseurl.
 */
package link.qingzhou.gateway.config;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

/**
 * 网关程序信息: 版本与构建时间 (构建时写入的 build-info), 云端地址
 */
@Component
public class GatewayAppConfig {
    private final BuildProperties buildProperties;

    @Value("${qz.server.baseurl}")
    private String baseUrl;

    /**
     * getIfAvailable yields null when no BuildProperties bean exists, for example when build-info
     * was not generated. The getters then fall back to "dev" and an empty build time.
     */
    public GatewayAppConfig(ObjectProvider<BuildProperties> buildProperties) {
        this.buildProperties = buildProperties.getIfAvailable();
    }

    public String getVersion() {
        return buildProperties == null ? "dev" : buildProperties.getVersion();
    }

    public String getBuildTime() {
        return buildProperties == null ? "" : String.valueOf(buildProperties.getTime());
    }

    /**
     * Returns a fixed scheme prefix; it is not derived from baseUrl.
     */
    public String getHttp() {
        return "http://";
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
