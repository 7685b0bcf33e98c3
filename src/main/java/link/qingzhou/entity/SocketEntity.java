package link.qingzhou.entity;

import java.util.Date;

import lombok.Data;

/**
 * A progress message about a device operation, sent to /topic/operate/{mac}. The key is built
 * from the MAC and the method, so every message of one operation carries the same key.
 */
@Data
public class SocketEntity {

    public enum Stat {
        INIT, RETURN
    }

    private String key;

    private String mac;

    private String name;

    private String method;

    private int dataSize;

    private Date date;

    private Stat msgStat;

    private Step step;

    public void setKey(String mac, String method) {
        this.key = mac + "_" + method;
    }

    @Data
    public static class Step {

        private int stepNo;

        private int stepCount;

        private String stepName;
    }
}
