/*
 * Each constant pairs an operator string with a Chinese description, both set by the constructor
 * and read back through the getters; the operator string can differ from the constant's name, e.g.
 * WG_CARD_VERIFY carries "WGCardInfoPush".
 */
package link.qingzhou.constant;

public enum OperatorEnum {

  /**
   * 增删查改
   */
  ADD_PERSONS("AddPersons", "增加多个名单"),
  GET_SYS_PARAM("GetSysParam", "获取设备详情"),
  SEARCH_PERSON("SearchPerson", "查询单个名单"),
  SEARCH_PERSON_NUM("SearchPersonNum", "搜索名单总数"),
  SEARCH_PERSON_LIST("SearchPersonList", "查询多条名单"),
  EDIT_PERSON("EditPerson", "修改名单"),
  EDIT_PERSON_NEW("EditPersonNew", "修改名单(新)"),
  DELETE_PERSON("DeletePerson", "删除名单"),

  SUB_SCRIBE("Subscribe", "订阅"),
  OPEN_DOOR("OpenDoor", "远程开门"),
  OPEN_DOOR_SHOW("OpenDoorShow", "远程开门"),
  SET_AUDIO("SetAudio", "远程播音"),
  CANT_PASS("CantPass", "远程播报禁止通行"),

  SET_SYS_TIME("SetSysTime", "设置系统时间"),

  /**
   * 推送
   */
  SNAP_PUSH("SnapPush", "陌生人抓拍推送"),
  VERIFY_PUSH("VerifyPush", " 认证结果推送"),
  CARD_VERIFY("CardVerify", "IC 卡号认证结果推送"),
  WG_CARD_VERIFY("WGCardInfoPush", "WG 卡号认证结果推送"),
  PWD_VERIFY("PwdVerify", "密码方式认证结果推送"),

  GET_CFG_SYS_NET("getCfgSysNet", "获取设备网络配置信息"),

  /**
   * webS
   */
  WEBS_LOGIN("login", "网页登录"),

  /**
   * END is the only constant with an empty description.
   */
  END("End", "");

  private String operator;
  private String desc;

  OperatorEnum(String operator, String desc) {
    this.operator = operator;
    this.desc = desc;
  }

  public String getOperator() {
    return operator;
  }

  /**
   * Each enum constant is one shared instance, so this call changes the operator string every
   * caller sees for the rest of the run.
   */
  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getDesc() {
    return desc;
  }

  /**
   * Like setOperator, this changes the description for every caller.
   */
  public void setDesc(String desc) {
    this.desc = desc;
  }
}
