/*
 * Sends discovery Probe datagrams to the program's multicast group and reads their effects from
 * the nmcli state file or from IpUtil. Each probe is resent until its effect shows, because the
 * receive loop may join the group late. One test moves the connection from a static address to
 * DHCP. The other edits the state file and restores it in finally.
 */
package link.qingzhou.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.gateway.net.UdpService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * UDP discovery through the program's UdpService receive loop on the settings' group, with nmcli and systemctl from
 * stubs/box/bin. Every Probe here is far shorter than the loop's 4096-byte buffer. The replies go to port 37020,
 * which the loop binds itself to send them, so a test here cannot hold it; stubs/box/probe.py reads them in a run.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class UdpDiscoveryTest {
    /**
     * File in which nmcli keeps the connection settings; static and DHCP updates are checked by
     * lines in it.
     */
    static final Path STATE = Paths.get(System.getenv().getOrDefault("BOX_STATE", "/tmp/box"), "nmcli.state");
    static final String MAC = "02:00:00:C9:2A:01";
    static final String INQUIRY = "<Probe><Uuid>T1</Uuid><Types>inquiry</Types></Probe>";
    /**
     * Read from application.properties once before all tests, so the probes go to the same group
     * the program listens on.
     */
    static String group;

    @Autowired
    UdpService udpService;

    @BeforeAll
    static void settings() throws Exception {
        Properties settings = PropertiesLoaderUtils.loadAllProperties("application.properties");
        group = settings.getProperty("udp.multicast-host");
    }

    /**
     * An update Probe addressed by this box's MAC, followed by the given fields.
     */
    static String update(String fields) {
        return "<Probe><Uuid>T2</Uuid><Types>update</Types><MAC>" + MAC + "</MAC>" + fields + "</Probe>";
    }

    /**
     * A missing or unreadable file counts as false, so probe keeps resending instead of failing on
     * the first read.
     */
    static boolean stateHas(String line) {
        try {
            return new String(Files.readAllBytes(STATE), StandardCharsets.UTF_8).contains(line);
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the Probe until its effect shows (the loop may not have joined the group yet). */
    static void probe(String xml, BooleanSupplier done) throws Exception {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket out = new DatagramSocket()) {
            // Up to 50 sends 200 ms apart, about 10 s, stopping as soon as done holds; the final
            // assertion names the Probe that had no effect.
            for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
                out.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(group), 37020));
                Thread.sleep(200);
            }
        }
        assertTrue(done.getAsBoolean(), xml);
    }

    @Test
    void setsAStaticIpThenDhcpForItsMacAndTakesTheConnectionIp() throws Exception {
        assertEquals(MAC, IpUtil.getConnectionMac());
        probe(update("<DHCP>false</DHCP><IPv4Address>127.0.0.7</IPv4Address><IPv4SubnetMask>255.255.255.0</IPv4SubnetMask>"
                + "<IPv4Gateway>127.0.0.1</IPv4Gateway>"), () -> stateHas("IP4_ADDRESS=127.0.0.7/24"));
        // Inquiries are repeated until IpUtil reports the new address, so the next update starts
        // only once the change is visible.
        probe(INQUIRY, () -> "127.0.0.7".equals(IpUtil.getConnectionIp()));
        probe(update("<DHCP>true</DHCP>"), () -> stateHas("IP4_ADDRESS=127.0.0.1/8"));
        probe(INQUIRY, () -> "127.0.0.1".equals(IpUtil.getConnectionIp()));
    }

    @Test
    void listsAWifiConnection() throws Exception {
        // The original bytes are kept so that finally writes them back even if an assertion fails.
        byte[] state = Files.readAllBytes(STATE);
        Files.write(STATE, new String(state, StandardCharsets.UTF_8).replace("TYPE=ethernet", "TYPE=wifi")
                .replace("DEVICE=enp2s0", "DEVICE=wlan0").getBytes(StandardCharsets.UTF_8));
        try {
            UdpService.Connection wifi = udpService.getConnection();
            assertEquals(UdpService.Connection.WIFI, wifi.getType());
            assertEquals("wlan0", wifi.getDevice());
            // Only type and device were rewritten, so the name and the DHCP method are those
            // already in the state file.
            assertEquals("Wired connection 1", wifi.getName());
            assertEquals(UdpService.Connection.DHCP, wifi.getMethod());
            assertEquals(MAC, wifi.getMac());
        } finally {
            Files.write(STATE, state);
        }
    }
}
