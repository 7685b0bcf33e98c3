package link.qingzhou.gateway.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import link.qingzhou.gateway.socket.WebSocketService;

import org.springframework.stereotype.Service;

@Service
public class ShellService {
    private Process process;
    private InputStream inputStream;

    public void send(String shell){
        String[] cmdShell = shell.trim().split("\\s+");
        try {
            process = Runtime.getRuntime().exec(cmdShell);
            inputStream = process.getInputStream();
            SendShellThead logThread = new SendShellThead(inputStream);
            logThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class SendShellThead extends Thread{
        private BufferedReader bufferedReader;
        public SendShellThead(InputStream in) {
           bufferedReader = new BufferedReader(new InputStreamReader(in));
        }

        @Override
        public void run(){
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    public static class TailLogThread extends Thread{
        private BufferedReader reader;
        private WebSocketService socketService;

        public TailLogThread(InputStream in, WebSocketService socketService) {
            this.reader = new BufferedReader(new InputStreamReader(in));
            this.socketService = socketService;
        }

        @Override
        public void run() {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    socketService.sendLog(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
