/*
 * Spring application event with no payload beyond its source object.
 */
package link.qingzhou.gateway.event;

import org.springframework.context.ApplicationEvent;

public class ConfigChangedEvent extends ApplicationEvent {
    public ConfigChangedEvent(Object source) {
        super(source);
    }
}
