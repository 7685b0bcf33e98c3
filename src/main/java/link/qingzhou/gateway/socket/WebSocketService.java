/*
 * Publishes messages to broker topics through Spring's SimpMessagingTemplate, which converts each
 * payload and sends it to the named destination.
 */
package link.qingzhou.gateway.socket;

import link.qingzhou.entity.SocketEntity;
import link.qingzhou.gateway.notify.SocketService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class WebSocketService implements SocketService {

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Override
    public void sendMsg(SocketEntity socketEntity) {
        // Each device gets its own topic keyed by its MAC, e.g. MAC AA:BB gives
        // /topic/operate/AA:BB.
        simpMessagingTemplate.convertAndSend(String.format("/topic/operate/%s", socketEntity.getMac()), socketEntity);
    }

    @Override
    public void sendLog(String log) {
        // All log lines share one fixed topic.
        simpMessagingTemplate.convertAndSend("/topic/log/", log);
    }
}
