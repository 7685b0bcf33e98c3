/*
 * Holds one device event message as plain data: network source fields, an event type and state,
 * and a nested access-controller record with card, person, temperature and face details. Lombok's
 * @Data generates the getters, setters, equals, hashCode and toString, so the classes have no
 * hand-written logic and every field starts as null or false.
 */
package link.qingzhou.entity;

import java.util.Date;
import lombok.Data;

@Data
public class RemoteCheckReq2 {
  /**
   * Candidate values for eventType; nothing in this class checks eventType against them.
   */
  public static final String EVENT_TYPE_HEARTBEAT = "heartBeat";
  public static final String EVENT_TYPE_ACCESS = "AccessControllerEvent";

  private String ipAddress;
  private String ipv6Address;
  private Integer portNo;
  private String protocol;
  private String macAddress;
  private Integer channelID;
  private Date dateTime;
  private Integer activePostCount;
  private String eventType;
  private String eventState;
  private String eventDescription;
  /**
   * The field shares its nested type's name, which Java allows because types and variables live in
   * separate namespaces.
   */
  private AccessControllerEvent AccessControllerEvent;

  @Data
  public static class AccessControllerEvent {
    private Boolean remoteCheck;
    private String deviceName;
    private Integer majorEventType;
    private Integer subEventType;
    private String cardNo;
    private Integer cardType;
    private String name;
    private Integer cardReaderKind;
    private Integer cardReaderNo;
    private Integer verifyNo;
    private String employeeNoString;
    private Integer serialNo;
    private String thermometryUnit;
    private Double currTemperature;
    /**
     * As a Boolean wrapper, Lombok names this getter getIsAbnomalTemperature.
     */
    private Boolean isAbnomalTemperature;
    private RegionCoordinates RegionCoordinates;
    private String userType;
    private String currentVerifyMode;
    private String attendanceStatus;
    private Integer statusValue;
    private String mask;
    private Integer picturesNumber;
    /**
     * A primitive, so it defaults to false rather than null, and its Lombok getter is
     * isPurePwdVerifyEnable.
     */
    private boolean purePwdVerifyEnable;
    private FaceRect FaceRect;
  }

  @Data
  private static class RegionCoordinates {
    private Integer positionX;
    private Integer positionY;
  }

  @Data
  private static class FaceRect {
    private Double height;
    private Double width;
    private Double x;
    private Double y;
  }
}
