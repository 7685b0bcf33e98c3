/*
 * TimerTask whose run only prints a fixed message to standard output.
 */
package link.qingzhou.gateway.service;

import java.util.TimerTask;

final class DelayedExecutionTask extends TimerTask {
    @Override
    public void run() {
        System.out.println("延迟执行");
    }
}
