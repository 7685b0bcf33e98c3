/*
 * Spring application event carrying whether the gateway is online. The flag can still be changed
 * with setOnline after the event is created.
 */
package link.qingzhou.gateway.event;

import org.springframework.context.ApplicationEvent;

/**
 * 网关与云端连接状态变化
 */
public class NetStateEvent extends ApplicationEvent {
    private boolean online;

    public NetStateEvent(Object source, boolean online) {
        super(source);
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
