/*
 * Outbound socket channel; notifyToSocket sends each advanced SocketEntity through sendMsg.
 */
package link.qingzhou.gateway.notify;

import link.qingzhou.entity.SocketEntity;

public interface SocketService {
    void sendMsg(SocketEntity socketEntity);

    void sendLog(String msg);
}
