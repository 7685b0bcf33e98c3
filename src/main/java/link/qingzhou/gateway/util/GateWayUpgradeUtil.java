/*
 * Helpers for upgrading the gateway: running logged shell commands, saving an uploaded package,
 * unpacking a zip and starting the URL upgrade script.
 */
package link.qingzhou.gateway.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import link.qingzhou.commons.utils.BashUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 网关升级: 执行命令, 保存上传文件, 解压
 */
public class GateWayUpgradeUtil {
    private static final Logger logger = LoggerFactory.getLogger(GateWayUpgradeUtil.class);

    public static String cmd(String command) {
        logger.info("【升级】执行：{}", command);
        return BashUtil.processCmd(command);
    }

    /**
     * 上传文件以原文件名存入工作目录
     */
    public static File multipartFileToFile(MultipartFile multipartFile) {
        if (multipartFile == null || multipartFile.isEmpty()) {
            return null;
        }
        // getName keeps only the last path part, so an upload named a/b/pkg.zip is saved as
        // pkg.zip in the working directory, replacing any existing file. Null is returned for a
        // missing or empty upload or a failed copy.
        File file = new File(new File(multipartFile.getOriginalFilename()).getName());
        try (InputStream in = multipartFile.getInputStream()) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException e) {
            logger.error("save upload failed: {}", e.getMessage());
            return null;
        }
    }

    public static void unzip(File zip, String dir) throws IOException {
        File target = new File(dir);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent directories are created for each file entry because a zip need not list
                // its directories. Every extracted file is then marked executable.
                out.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    in.transferTo(fos);
                }
                out.setExecutable(true);
            }
        }
    }

    /**
     * 按地址升级 (IoT device_upgrade 命令)
     */
    public static void upgrade(String url) {
        // The URL is wrapped in single quotes, and each quote inside it becomes '\'' so that the
        // shell reads it literally. A null URL is passed as the text null.
        cmd("/root/server/upload_by_url.sh '" + String.valueOf(url).replace("'", "'\\''") + "'");
    }
}
