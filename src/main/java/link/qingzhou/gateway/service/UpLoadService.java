/*
 * Runs gateway upgrades by taking an uploaded zip, shell script, jar URL or script URL and handing
 * shell commands to GateWayUpgradeUtil.cmd. The zip path renames the upload to work.zip, checks
 * its MD5, clears and fills the temporary directory, runs upload_url.sh from there, then deletes
 * the directory and runs start.sh. All four entry points set the shared isUpIng flag to true when
 * they start, and shellQuote guards every value spliced from input into a command.
 */
package link.qingzhou.gateway.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.gateway.util.GateWayUpgradeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UpLoadService {

  private static final Logger logger = LoggerFactory.getLogger(UpLoadService.class);

  /**
   * 升级标识
   */
  public boolean isUpIng = false;
  /**
   * 临时目录
   */
  public static final String TMP_PATH = "/root/server/tmp";

  /**
   * 升级方式一：上传zip文件升级，执行包内脚本自动升级
   * @param multipartFile
   * @param md5
   */
  public boolean upload(MultipartFile multipartFile, String md5) throws Exception {
    if (multipartFile == null || md5 == null) {
      throw new BusinessException(EmBussinessError.PARAMETER_VALIDATION_ERROR);
    }
    File file = GateWayUpgradeUtil.multipartFileToFile(multipartFile);
    if (file == null || !file.exists()) {
      throw new BusinessException(EmBussinessError.PARAMETER_VALIDATION_ERROR);
    }
    setIsUpIng(true);

    logger.info("【升级】获取升级文件：{}", file.getName());

    // The mv command addresses the upload relative to the process working directory, so the new
    // File is that same relative path.
    if (!file.getName().equals("work.zip")) {
      GateWayUpgradeUtil.cmd(String.format("mv ./%s work.zip", shellQuote(file.getName())));
      file = new File("work.zip");
    }

    try {
      // Commas are stripped before the case-insensitive compare, so a supplied value "AB,cd..."
      // matches a digest "abcd...".
      md5 = md5.replaceAll(",", "");
      FileInputStream fileInputStream = new FileInputStream(file);
      String md5Hex = DigestUtils.md5Hex(fileInputStream);
      fileInputStream.close();

      logger.info("【升级】获取文件密钥，{}", md5Hex);
      if (!md5Hex.equalsIgnoreCase(md5)) {
        throw new BusinessException(EmBussinessError.FILE_MD5_ERROR);
      }
      logger.info("【升级】MD5校验通过");

      logger.info("【升级】初始化升级环境");
      checkPath();

      logger.info("【升级】解压文件");
      GateWayUpgradeUtil.unzip(file, TMP_PATH);

      Thread.sleep(1000);

      logger.info("【升级】校验文件完整性");
      File uploadSh = checkFile(TMP_PATH);

      logger.info("【升级】开始升级");
      GateWayUpgradeUtil.cmd(String.format("cd %s && ./%s", TMP_PATH, uploadSh.getName()));

    } catch (BusinessException e) {
      setIsUpIng(false);
      throw e;
    } catch (IOException e) {
      e.printStackTrace();
      setIsUpIng(false);
      return false;
    }

    logger.info("【升级】升级完成！！");

    // Cleanup and restart run only when every step inside the try finished without an exception.
    GateWayUpgradeUtil.cmd(String.format("rm -rf %s", TMP_PATH));

    logger.info("【升级】正在重启");

    GateWayUpgradeUtil.cmd("cd /root/server && ./start.sh");

    setIsUpIng(false);

    return true;
  }

  /**
   * 初始化临时目录
   */
  private void checkPath() {
    File file = new File(TMP_PATH);
    if (file.exists()) {
      // An existing directory is emptied but kept; otherwise mkdir creates only its last level.
      GateWayUpgradeUtil.cmd(String.format("rm -rf %s/*", TMP_PATH));
    } else {
      file.mkdir();
    }
  }

  /**
   * 检查文件信息
   * @param path
   * @return
   * @throws BusinessException
   */
  private static File checkFile(String path) throws BusinessException {
    File file = new File(path);
    File sh = null;
    // Only top-level entries are scanned, so a script inside a subfolder of the archive is not
    // found.
    File[] files = file.listFiles();
    if (files.length > 0) {
      for (File child : files) {
        String name = child.getName();
        // The match ignores case, and if several entries match, the last one in listing order
        // wins.
        if (name.equalsIgnoreCase("upload_url.sh")) {
          sh = child;
        }
      }
    }
    if (sh == null) {
      throw new BusinessException(EmBussinessError.UPLOAD_SH_NOT_FOUND);
    }
    return sh;
  }


  /**
   * 上传并执行shell脚本
   * @param multipartFile
   * @throws Exception
   */
  public void runSh(MultipartFile multipartFile) throws Exception {
    if (multipartFile == null) {
      throw new BusinessException(EmBussinessError.PARAMETER_VALIDATION_ERROR);
    }
    File file = GateWayUpgradeUtil.multipartFileToFile(multipartFile);
    if (file == null || !file.exists()) {
      throw new BusinessException(EmBussinessError.PARAMETER_VALIDATION_ERROR);
    }
    // Any name ending in those two letters passes, with or without a dot, such as "patch.sh".
    if (!file.getName().endsWith("sh")) {
      throw new BusinessException(EmBussinessError.UPLOAD_SH_NOT_FOUND);
    }
    setIsUpIng(true);
    logger.info("【升级】获取升级脚本：{}", file.getName());
    file.setExecutable(true);

    GateWayUpgradeUtil.cmd(String.format("./%s", shellQuote(file.getName())));

    setIsUpIng(false);

  }


  /**
   * 根据url更新jar
   * @param jarUrl
   */
  public void runJar(String jarUrl) throws Exception {
    setIsUpIng(true);

    if (StringUtils.isEmpty(jarUrl)) {
      throw new BusinessException(EmBussinessError.PARAMETER_VALIDATION_ERROR);
    }
    GateWayUpgradeUtil.cmd("cd /root/server && ./upload_jar " + shellQuote(jarUrl));
  }


  /**
   * 根据地址异步执行升级脚本
   *
   * @param path
   */

  @Async
  public void uploadv4(String path) {
    setIsUpIng(true);
    GateWayUpgradeUtil.cmd("/root/server/upload_by_url.sh " + shellQuote(path));
  }

  /**
   * 将参数作为单个shell参数引用
   */
  private static String shellQuote(String value) {
    // Wraps the value in single quotes and turns each inner quote into '\'', so it's becomes
    // 'it'\''s'; null becomes 'null' through String.valueOf.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  public boolean isIsUpIng() {
    return isUpIng;
  }

  public void setIsUpIng(boolean isUpIng) {
    this.isUpIng = isUpIng;
  }
}
