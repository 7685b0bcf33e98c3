/*
 * Turns on STOMP messaging over WebSocket: clients connect at the /ws endpoint from any origin,
 * and an in-memory simple broker delivers messages sent to destinations under /topic to their
 * subscribers.
 */
package link.qingzhou.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP: 客户端连接 /ws, 订阅 /topic/operate/{mac} (设备操作进度) 与 /topic/log/ (实时日志)
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // The pattern * lets a page from any origin open the connection.
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // Only destinations starting with /topic reach the simple broker.
        registry.enableSimpleBroker("/topic");
    }
}
