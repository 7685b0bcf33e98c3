/*
 * Maps each kind of user or face change to a path-like topic string and resolves a received topic
 * back to its constant.
 */
package link.qingzhou.constants;

public enum  ChangeTypeEnum {

    USER_ADD("/user/add"),//增加人员
    USER_DEL("/user/del"),//删除人员
    USER_CHANGE("/user/change"),//修改人员
    TYPE_CHANGE("/type/change"),//修改类型
    FACE_CHANGE("/face/change"),//修改人脸
    FACE_DEL("/face/del"),//删除人脸
    USER_LEAVE("/user/leave");//离校

    private String topic;

    ChangeTypeEnum(String topic){this.topic = topic;}

    public String getTopic() {
        return topic;
    }

    /**
     * Scans for an exact topic match; an unknown or null topic returns null, so "/user/leave"
     * gives USER_LEAVE.
     */
    public static ChangeTypeEnum getByTopic(String topic){
        for (ChangeTypeEnum value : ChangeTypeEnum.values()) {
            if(value.getTopic().equals(topic)){
                return value;
            }
        }
        return null;
    }
}
