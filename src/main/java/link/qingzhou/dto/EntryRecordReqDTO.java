/*
 * Holds the request data for an entry record: user, device, operator and state ids, a timestamp, a
 * comment and a message id, with Lombok accessors.
 */
package link.qingzhou.dto;

import java.util.Date;
import lombok.Data;

@Data
public class EntryRecordReqDTO {
    private Long userId;
    private Long deviceId;
    private Long operateUserId;
    private Long stateDictId;
    private Date ts;
    private String comment;
    private Long msgId;
}
