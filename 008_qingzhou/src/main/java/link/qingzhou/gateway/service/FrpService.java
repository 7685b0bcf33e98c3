package link.qingzhou.gateway.service;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.gateway.net.JaxbUtil;

import lombok.Data;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FrpService {

  public static final Logger logger = LoggerFactory.getLogger(FrpService.class);

  public static final String DEV_FRP_PATH = "D:\\home\\gateway\\frp_0.24.1_windows_386";

  public static final String PROD_FRP_PATH = "/root/frp_path";

  public static final String FRP_TMP_FILE_NAME = "frpc_tmp.ini";

  public static final String SYS_FRP_TMP_FILE_NAME = "frpc.ini";

  public static final String START_PORT_SH = "start_tmp_port.sh";

  public static final String STOP_PORT_SH = "stop_tmp_port.sh";

  public static final String GET_STATUS = "get_status";

  /**
   * 临时的frp路径
   */
  public static String FRP_PATH;

  public static final String COMMON= "common";

  /**
   * 系统的frp路径
   */
  public static String SYS_FRP_PATH;

  public static final String CONFIG_DATA = "[common]\n" +
          "server_addr = frp2.gateway.example\n" +
          "server_port = 7000\n" +
          "\n" +
          "[%s]\n" +
          "type = tcp\n" +
          "local_ip = %s\n" +
          "local_port = %s\n" +
          "remote_port = %s";

  @PostConstruct
  private void init() {
    String property = System.getProperty("os.name");
    if (property.equalsIgnoreCase("linux")) {
      FRP_PATH = PROD_FRP_PATH + File.separator + FRP_TMP_FILE_NAME;
      SYS_FRP_PATH = PROD_FRP_PATH + File.separator + SYS_FRP_TMP_FILE_NAME;
    } else {
      FRP_PATH = DEV_FRP_PATH + File.separator + FRP_TMP_FILE_NAME;
      SYS_FRP_PATH = DEV_FRP_PATH + File.separator + SYS_FRP_TMP_FILE_NAME;
    }

  }

  /**
   * 查询所有frp端口映射配置
   * @return link.qingzhou.gateway.service.FrpService.FrpEntity
   */
  public FrpEntity getAllFrp() {
    return getFrp(FRP_PATH);
  }

  public FrpEntity getSysFrp() {
    return getFrp(SYS_FRP_PATH);
  }

  private FrpEntity getFrp(String filePath){
    logger.info("查看所有frp配置:{}", filePath);
    File file = new File(filePath);
    // 文件不存在或者是文件夹
    if (!file.exists() || file.isDirectory()) {
      return new FrpEntity();
    }

    Ini ini = new Ini();

    FrpEntity frpEntity = new FrpEntity();
    try {
      ini.load(file);
      Set<Map.Entry<String, Profile.Section>> entries = ini.entrySet();
      List<FrpClientEntity> frpClientEntities = entries.stream()
              .map(item -> {
                String key = item.getKey();
                if (key.equals(COMMON)) {
                  Profile.Section value = item.getValue();
                  frpEntity.setCommon(key);
                  frpEntity.setServerAddr(value.get("server_addr"));
                  frpEntity.setServerPort(value.get("server_port"));
                } else{
                  FrpClientEntity frpClientEntity = new FrpClientEntity();
                  Profile.Section value = item.getValue();
                  frpClientEntity.setName(item.getKey());
                  frpClientEntity.setType(value.get("type"));
                  frpClientEntity.setLocationIp(value.get("local_ip"));
                  frpClientEntity.setLocationPort(value.get("local_port"));
                  frpClientEntity.setRemotePort(value.get("remote_port"));
                  return frpClientEntity;
                }
                return null;
              }).filter(Objects::nonNull).collect(Collectors.toList());
      frpEntity.setFrpClientEntities(frpClientEntities);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return frpEntity;
  }

  /**
   * 保存 frp_tmp配置
   * @param frpClientEntity:
   * @return boolean
   */
  public boolean saveFrpConf(FrpClientEntity frpClientEntity) throws BusinessException {
    logger.info("保存frp配置");
    File file = null;
    try {
      file = new File(FRP_PATH);
      // 文件不存在或者是文件夹
      if (!file.exists() || file.isDirectory()) {
        boolean newFile = file.createNewFile();
        logger.warn("frp临时配置文件不存在,创建结果：{}",newFile);
        if(!newFile){
          logger.error("frp临时文件创建失败，请手动创建");
        }
      }

      if (StringUtils.isEmpty(frpClientEntity.getName())
              || StringUtils.isEmpty(frpClientEntity.getType())
              || StringUtils.isEmpty(frpClientEntity.getLocationIp())
              || StringUtils.isEmpty(frpClientEntity.getLocationPort())
              || StringUtils.isEmpty(frpClientEntity.getRemotePort())) {
        throw new BusinessException(EmBussinessError.PARAMETER_VALIDATION_ERROR);
      }

      Ini ini = new Ini();
      ini.load(file);
      Profile.Section section = null;
      for (Map.Entry<String, Profile.Section> stringSectionEntry : ini.entrySet()) {
        String key = stringSectionEntry.getKey();
        if (key.equals(frpClientEntity.getName())) {
          section = stringSectionEntry.getValue();
        }
      }

      if (section == null) {
        section = ini.add(frpClientEntity.getName());
        section.add("type", frpClientEntity.getType());
        section.add("local_ip", frpClientEntity.getLocationIp());
        section.add("local_port", frpClientEntity.getLocationPort());
        section.add("remote_port", frpClientEntity.getRemotePort());
        logger.info("新增frp配置：{}", section);
      } else {
        section.put("type", frpClientEntity.getType());
        section.put("local_ip", frpClientEntity.getLocationIp());
        section.put("local_port", frpClientEntity.getLocationPort());
        section.put("remote_port", frpClientEntity.getRemotePort());
        logger.info("更新frp配置：{}", section);
      }
      ini.store(file);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * 删除临时frp端口映射配置
   * @param name:
   * @return boolean
   */
  public boolean deleteFrpConf(String name) {
    if(StringUtils.isEmpty(name) || name.equals(COMMON)){
      return true;
    }
    File file = new File(FRP_PATH);
    // 文件不存在或者是文件夹
    if (!file.exists() || file.isDirectory()) {
      return true;
    }
    try {
      Ini ini = new Ini();
      ini.load(file);
      Profile.Section section = null;
      for (Map.Entry<String, Profile.Section> stringSectionEntry : ini.entrySet()) {
        String key = stringSectionEntry.getKey();
        if (key.equals(name)) {
          ini.remove(stringSectionEntry.getValue());
          logger.info("删除frp配置：{}",stringSectionEntry.getValue());
        }
      }
      ini.store(file);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * 重启
   * @return boolean
   */
  public boolean restart() {
    String startScript = PROD_FRP_PATH + File.separator + START_PORT_SH;
    logger.info("frp重启，命令：{}", startScript);
    JaxbUtil.executeNewFlow(Collections.singletonList(startScript));
    return true;
  }

  /**
   * 停止
   * @return boolean
   */
  public boolean stop() {
    String stopScript = PROD_FRP_PATH + File.separator + STOP_PORT_SH;
    logger.info("frp停止，命令：{}", stopScript);
    JaxbUtil.executeNewFlow(Collections.singletonList(stopScript));
    return true;
  }

  /**
   * 获取运行状态
   * @return boolean
   */
  public boolean getStatus() {
    String cd = "cd " + PROD_FRP_PATH;
    String getStatus = "ps -A | grep tmpc";
    String cdResult = BashUtil.processCmd(cd);
    String statusResult = BashUtil.processCmd(getStatus);
    logger.info("cmd :{}，{},状态：{},{}", cd, getStatus, cdResult, statusResult);
    return !StringUtils.isEmpty(statusResult);
  }

  /**
   * Frp配置实体
   */
  @Data
  public static class FrpEntity {
    /**
     * 公共配置段名称
     */
    private String common;
    /**
     * frp服务端地址
     */
    private String serverAddr;
    /**
     * 服务端端口
     */
    private String serverPort;

    List<FrpClientEntity> frpClientEntities;
  }

  /**
   * Frp客户端实体
   */
  @Data
  public static class FrpClientEntity {
    /**
     * 客户端名称
     */
    private String name;
    /**
     * 连接类型
     */
    private String type;
    /**
     * 映射ip
     */
    private String locationIp;
    /**
     * 映射服务的端口
     */
    private String locationPort;
    /**
     * 远程端口
     */
    private String remotePort;
  }
}
