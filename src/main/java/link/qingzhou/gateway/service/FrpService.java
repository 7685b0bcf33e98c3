/*
 * Manages frp client configuration files and the frp process. A PostConstruct hook picks a base
 * directory by OS and fills the static FRP_PATH (temporary ini) and SYS_FRP_PATH (system ini). The
 * getters parse either file with ini4j into a FrpEntity: the [common] section fills the server
 * fields and every other section becomes one FrpClientEntity. Saving and deleting edit only the
 * temporary file. restart, stop and getStatus run scripts and commands under the Linux directory.
 */
package link.qingzhou.gateway.service;

import java.io.File;
import java.io.FileWriter;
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
    // windows
    public static final String DEV_FRP_PATH = "C:\\SoftWare\\frp_0.24.1_windows_amd64";
    // linux
    public static final String PROD_FRP_PATH = "/root/frp_path";

    public final static Logger logger = LoggerFactory.getLogger(FrpService.class);
    /**
     * The temporary file is the one every edit method touches; the system file is only read,
     * through getSysFrp.
     */
    public static final String FRP_TMP_FILE_NAME = "frpc_tmp.ini";
    public static final String SYS_FRP_TMP_FILE_NAME = "frpc.ini";

    /**
     * Script file names that restart and stop resolve under PROD_FRP_PATH.
     */
    public static final String START_PORT_SH = "start_tmp_port.sh";
    public static final String STOP_PORT_SH = "stop_tmp_port.sh";
    public static final String GET_STATUS = "get_status";

    /**
     * Filled by init; null until the bean has been constructed.
     */
    public static String FRP_PATH;
    public static final String COMMON = "common";
    public static String SYS_FRP_PATH;

    public static final String CONFIG_DATA = "[common]\n" +
            "server_addr = relay-server.example\n" +
            "server_port = 7000\n\n" +
            "[%s]\n" +
            "type = tcp\n" +
            "local_ip = %s\n" +
            "local_port = %s\n" +
            "remote_port = %s";

    @PostConstruct
    private void init(){
        String osName = System.getProperty("os.name");
        // Only the name "linux", in any case, selects the production directory. Every other OS
        // name, macOS included, uses the Windows development path.
        if (osName.equalsIgnoreCase("linux")) {
            FRP_PATH = PROD_FRP_PATH + File.separator + FRP_TMP_FILE_NAME;
            SYS_FRP_PATH = PROD_FRP_PATH + File.separator + SYS_FRP_TMP_FILE_NAME;
        }else{
            FRP_PATH = DEV_FRP_PATH + File.separator + FRP_TMP_FILE_NAME;
            SYS_FRP_PATH = DEV_FRP_PATH + File.separator + SYS_FRP_TMP_FILE_NAME;
        }
    }

    /**
     * 查看所有的frp
     * @return
     */
    public FrpEntity getAllFrp(){
        // Reads the temporary file, the same one the save and delete methods edit.
        return getFrp(FRP_PATH);
    }

    /**
     * 查看系统frp
     * @return
     */
    public FrpEntity getSysFrp(){
        return getFrp(SYS_FRP_PATH);
    }

    /**
     * 读取frp文件
     * @param filePath
     * @return
     */
    private FrpEntity getFrp(String filePath) {
        logger.info("查看所有frp配置:{}", filePath);
        File file = new File(filePath);
        // A missing file or a directory gives an empty FrpEntity whose fields are all null, not an
        // error.
        if (!file.exists() || file.isDirectory()) {
            return new FrpEntity();
        }
        Ini ini = new Ini();
        FrpEntity frpEntity = new FrpEntity();
        try {
            ini.load(file);
            Set<Map.Entry<String, Profile.Section>> entries = ini.entrySet();
            // For the common section the lambda fills the server fields of frpEntity as a side
            // effect and returns null. The filter drops that null, so only client sections reach
            // the list.
            List<FrpClientEntity> frpClientEntities = entries.stream().map(item -> {
                String key = item.getKey();
                // The match is exact and case-sensitive, so a section named "Common" would be read
                // as a client.
                if (key.equals(COMMON)) {
                    Profile.Section value = item.getValue();
                    frpEntity.setCommon(key);
                    frpEntity.setServerAddr(value.get("server_addr"));
                    frpEntity.setServerPort(value.get("server_port"));
                    return null;
                }
                FrpClientEntity frpClientEntity = new FrpClientEntity();
                Profile.Section value = item.getValue();
                frpClientEntity.setName(item.getKey());
                frpClientEntity.setType(value.get("type"));
                frpClientEntity.setLocationIp(value.get("local_ip"));
                frpClientEntity.setLocationPort(value.get("local_port"));
                frpClientEntity.setRemotePort(value.get("remote_port"));
                return frpClientEntity;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            frpEntity.setFrpClientEntities(frpClientEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return frpEntity;
    }

    /**
     * 保存临时文件配置信息
     * @param frpClientEntity 配置信息
     * @return
     * @throws BusinessException
     */
    public boolean saveFrpConf(FrpClientEntity frpClientEntity) throws BusinessException {
        logger.info("保存frp配置");
        try {
            File file = new File(FRP_PATH);
            // The file is created before the fields are validated, so a rejected request can still
            // leave an empty file. A false create result is only logged.
            if (!file.exists() || file.isDirectory()){
                boolean newFile = file.createNewFile();
                logger.warn("frp临时配置文件不存在,创建结果：{}", newFile);
                if (!newFile){
                    logger.error("frp临时文件创建失败，请手动创建");
                }
            }
            // 参数校验
            if (StringUtils.isEmpty(frpClientEntity.getName()) || StringUtils.isEmpty(frpClientEntity.getType())
                    || StringUtils.isEmpty(frpClientEntity.getLocationIp()) || StringUtils.isEmpty(frpClientEntity.getLocationPort()) ||
                    StringUtils.isEmpty(frpClientEntity.getRemotePort())) {
                // All five fields must be non-empty. For example, an empty remotePort is rejected
                // before the ini is loaded.
                throw new BusinessException(EmBussinessError.PARAMETER_VALIDATION_ERROR);
            }
            Ini ini = new Ini();
            ini.load(file);
            Profile.Section section = null;
            Set<Map.Entry<String, Profile.Section>> entries = ini.entrySet();
            // Name matching is exact; if several sections match, the last one is kept.
            for (Map.Entry<String, Profile.Section> entry : entries){
                String key = entry.getKey();
                if (key.equals(frpClientEntity.getName())){
                    section = entry.getValue();
                }
            }
            // A new section gets the four keys added. An existing one has them overwritten with
            // put, and any other keys it holds are left as they are.
            if (section == null){
                section = ini.add(frpClientEntity.getName());
                section.add("type", frpClientEntity.getType());
                section.add("local_ip", frpClientEntity.getLocationIp());
                section.add("local_port", frpClientEntity.getLocationPort());
                section.add("remote_port", frpClientEntity.getRemotePort());
                logger.info("新增frp配置：{}", section);
            }else{
                section.put("type", frpClientEntity.getType());
                section.put("local_ip", frpClientEntity.getLocationIp());
                section.put("local_port", frpClientEntity.getLocationPort());
                section.put("remote_port", frpClientEntity.getRemotePort());
                logger.info("更新frp配置：{}", section);
            }
            // The whole ini is rewritten in place, including [common] and all other sections.
            ini.store(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 保存临时文件
     * @param config
     * @return
     * @throws BusinessException
     */
    public boolean saveFrpConf(String config) throws BusinessException {
        logger.info("保存frp配置{}", config);
        try {
            File file = new File(FRP_PATH);
            if (!file.exists() || file.isDirectory()){
                boolean newFile = file.createNewFile();
                logger.warn("frp临时配置文件不存在,创建结果：{}", newFile);
                if (!newFile){
                    logger.error("frp临时文件创建失败，请手动创建");
                }
            }
            // Replaces the entire temporary file with the given text, unparsed and unchecked, in
            // the platform default charset.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(config);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 删除临时frp配置文件中的配置项
     *
     * @param name
     */
    public boolean deleteFrpConf(String name) {
        // Empty names and "common" are refused but report true, as does a missing file; false
        // comes only from an I/O error.
        if (StringUtils.isEmpty(name) || name.equals(COMMON)) {
            return true;
        }
        File file = new File(FRP_PATH);
        if (!file.exists() || file.isDirectory()){
            return true;
        }
        try {
            Ini ini = new Ini();
            ini.load(file);
            Profile.Section section = null;
            Set<Map.Entry<String, Profile.Section>> entries = ini.entrySet();
            for (Map.Entry<String, Profile.Section> entry : entries){
                String key = entry.getKey();
                if (key.equals(name)){
                    // Every section with exactly this name is removed. The file is stored even
                    // when nothing matched.
                    ini.remove(entry.getValue());
                    logger.info("删除frp配置：{}", entry.getValue());
                }
            }
            ini.store(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 重启 frp服务
     * @return
     */
    public boolean restart() {
        // Always uses the Linux directory whatever OS init saw. The script runs in the background,
        // so true comes back before it finishes, whatever the script's outcome.
        String startScript = PROD_FRP_PATH + File.separator + START_PORT_SH;
        logger.info("frp重启，命令：{}", startScript);
        JaxbUtil.executeNewFlowNoReturn(Collections.singletonList(startScript));
        return true;
    }

    /**
     * 停止frp服务
     *
     * @return
     */
    public boolean stop() {
        String stopScript = PROD_FRP_PATH + File.separator + STOP_PORT_SH;
        logger.info("frp停止，命令：{}", stopScript);
        // Unlike restart, this waits for the script and reads its output, then discards the lines
        // and always returns true.
        JaxbUtil.executeNewFlow(Collections.singletonList(stopScript));
        return true;
    }

    /**
     * frp服务状态
     * @return
     */
    public boolean getStatus() {
        String cdCommand = "cd " + PROD_FRP_PATH;
        // The service counts as running when this pipeline prints anything; for example, any
        // process line containing tmpc makes getStatus true. The cd result is only logged.
        String statusCommand = "ps -A | grep tmpc";
        String cdResult = BashUtil.processCmd(cdCommand);
        String statusResult = BashUtil.processCmd(statusCommand);
        logger.info("cmd :{}，{},状态：{},{}", cdCommand, statusCommand, cdResult, statusResult);
        return !StringUtils.isEmpty(statusResult);

    }

    /**
     * frp实体类
     */
    @Data
    public static class FrpEntity{
        /**
         * Holds "common" when the file has that section, otherwise null.
         */
        private String common;
        private String serverAddr;
        private String serverPort;
        List<FrpClientEntity> frpClientEntities;
    }

    /**
     * frp Client实体类
     */
    @Data
    public static class FrpClientEntity{
        /**
         * The ini section name; saveFrpConf uses it to choose between adding a section and
         * updating one.
         */
        private String name;
        private String type;
        private String locationIp;
        /**
         * Ports are kept as text exactly as written in the ini, with no numeric check.
         */
        private String locationPort;
        private String remotePort;
    }

}
