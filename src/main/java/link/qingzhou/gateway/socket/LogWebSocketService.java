/*
 * Streams the gateway's web log files to clients by running a tail process and keeping it for
 * cleanup. onOpen calls onClose first, so each open replaces the processes and streams it
 * registered before. It then starts the command through a shell and hands the process's stdout,
 * with the WebSocketService, to a started ShellService.TailLogThread. onClose destroys every
 * tracked process, closes every tracked stream and empties both lists.
 */
package link.qingzhou.gateway.socket;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.websocket.OnError;

import link.qingzhou.gateway.service.ShellService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LogWebSocketService {

    @Autowired
    private WebSocketService socketService;

    /**
     * Processes and their stdout streams are kept in parallel lists so that onClose can tear both
     * down.
     */
    private List<Process> processList = Lists.newLinkedList();
    private List<InputStream> inputStreamList = Lists.newLinkedList();

    private final String SHELL = "tail -f /root/server/logs/web-*.log";
    /**
     * The command runs through /bin/sh -c so that the shell expands the web-*.log wildcard; exec
     * without a shell would pass the pattern on literally.
     */
    private final String[] CMD_SHELL = new String[]{"/bin/sh", "-c", SHELL};

    public boolean onOpen() {
        Process process = null;
        InputStream inputStream = null;
        onClose();
        try {
            process = Runtime.getRuntime().exec(CMD_SHELL);
            // 得到inputStream
            inputStream = process.getInputStream();
            processList.add(process);
            inputStreamList.add(inputStream);
            ShellService.TailLogThread thread = new ShellService.TailLogThread(inputStream, socketService);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Always returns true, even when exec throws and only the stack trace is printed.
        return true;
    }

    public boolean onClose() {
        if (!CollectionUtils.isEmpty(processList)) {
            for (Process process : processList) {
                if (process != null) {
                    process.destroy();
                }
            }
            processList.clear();
        }
        if (!CollectionUtils.isEmpty(inputStreamList)) {
            for (InputStream inputStream : inputStreamList) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            inputStreamList.clear();
        }
        return true;
    }

    @OnError
    public void onError(Throwable thr) {
        thr.printStackTrace();
    }

}
