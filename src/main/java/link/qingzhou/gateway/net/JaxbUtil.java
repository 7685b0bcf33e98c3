/*
 * Converts between objects and XML with JAXB, and runs shell commands through sh -c. Every method
 * catches its failures and logs them, then returns null, a partial list or nothing. Callers must
 * therefore check results rather than expect exceptions.
 */
package link.qingzhou.gateway.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML 与对象互转; 执行系统命令
 */
public class JaxbUtil {
    private static final Logger logger = LoggerFactory.getLogger(JaxbUtil.class);

    @SuppressWarnings("unchecked")
    public static <T> T convertToJavaBean(Class<T> clz, String xml) {
        try {
            // A new JAXBContext is built on each call. Malformed XML or an unbindable class is
            // logged and gives null.
            return (T) JAXBContext.newInstance(clz).createUnmarshaller().unmarshal(new StringReader(xml));
        } catch (Exception e) {
            logger.error("xml to {} failed: {}", clz.getSimpleName(), e.getMessage());
            return null;
        }
    }

    public static String convertToXml(Object obj, Class<?> clz) {
        try {
            Marshaller marshaller = JAXBContext.newInstance(clz).createMarshaller();
            // Sets the declared and written encoding of the output to UTF-8.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            marshaller.marshal(obj, writer);
            return writer.toString();
        } catch (Exception e) {
            logger.error("{} to xml failed: {}", clz.getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * 依次通过 sh -c 执行命令, 返回所有标准输出行
     */
    public static List<String> executeNewFlow(List<String> commands) {
        List<String> lines = new ArrayList<>();
        // Commands run one after another. A failure is logged and the loop moves on, so the result
        // can hold output from several commands.
        for (String command : commands) {
            try {
                Process process = new ProcessBuilder("sh", "-c", command).start();
                // Only standard output is collected; error output is not read.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                }
                // The wait comes after stdout ends and the exit code is ignored, so a failing
                // command still contributes any lines it printed.
                process.waitFor();
            } catch (Exception e) {
                logger.error("run {} failed: {}", command, e.getMessage());
            }
        }
        return lines;
    }

    /**
     * 后台执行命令, 不等待结果
     */
    public static void executeNewFlowNoReturn(List<String> commands) {
        for (String command : commands) {
            try {
                // Both streams are merged and discarded, and start returns without waiting for the
                // command.
                new ProcessBuilder("sh", "-c", command).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            } catch (Exception e) {
                logger.error("run {} failed: {}", command, e.getMessage());
            }
        }
    }

    public static String executeLinuxCmd(String cmd) {
        // Joins the output lines with newlines; no output or a failed start gives an empty string.
        return String.join("\n", executeNewFlow(java.util.Collections.singletonList(cmd)));
    }
}
