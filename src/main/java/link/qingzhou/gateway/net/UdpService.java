/*
 * Runs a UDP discovery responder on port 37020 that lets network tools find this gateway and
 * change its IPv4 settings. A background thread joins the configured multicast group, reads one
 * XML datagram at a time and parses it as a Probe. An "inquiry" probe gets a ProbeMatchDP reply
 * describing the active connection. An "update" probe addressed to this device's MAC switches the
 * connection to DHCP or to a static address through nmcli, then replies. Connection details come
 * from parsing nmcli output in getAllConnection; the chosen Connection is cached in the static
 * CONNECTION and published to IpUtil.
 */
package link.qingzhou.gateway.net;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.gateway.config.GatewayAppConfig;
import link.qingzhou.gateway.util.DeviceUtils;
import link.qingzhou.gateway.util.VersionUtils;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class UdpService {
    public static final Logger logger = LoggerFactory.getLogger(UdpService.class);
    /**
     * Group address the receiver joins; every reply is also sent here.
     */
    @Value("${udp.multicast-host}")
    private String MULTICAST_HOST_IP;// 多播IP地址
    /**
     * Each reply is sent a second time, as unicast, to this address.
     */
    @Value("${udp.reply-host}")
    private String REPLY_HOST_IP;// 每个回应再单发一份的地址
    /**
     * Used as the listening port, the reply's source port and the reply's destination port.
     */
    private static final int MULTICAST_PORT = 37020;
    /**
     * Holds the last static address applied by setIp; starts as the any-address.
     */
    private static String SECONDARY_IP = "0.0.0.0";
    /**
     * Connection shared by init and the receiver thread; replaced on every inquiry and used for
     * the inquiry reply's address and gateway.
     */
    private static Connection CONNECTION;

    @Autowired
    private GatewayAppConfig gatewayAppConfig;

    @Async
    @PostConstruct
    public void init() {
        logger.info("UdpService init");
        // On Windows only the local IP is published; no nmcli lookup is done and the receiver
        // thread is not started.
        if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
            IpUtil.setConnectionIp(IpUtil.getLocalIP());
            return;
        }

        // If nmcli reports no connection, IpUtil keeps its previous values but the receiver still
        // starts.
        CONNECTION = getConnection();
        if (CONNECTION != null) {
            IpUtil.setConnectionIp(CONNECTION.getIp());
            IpUtil.setConnectionMac(CONNECTION.getMac());
        }
        receives();
    }

    public String getConnectIp() {
        Connection connection = getConnection();
        return connection.getIp();
    }

    /**
     * 接收
     */
    public void receives() {
        // Each pass of the endless loop opens a fresh multicast socket, handles exactly one
        // datagram and closes the socket. Any exception is printed and the loop carries on with
        // the next datagram.
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        logger.info("start receive");
                        byte[] buf = new byte[4096];
                        MulticastSocket multicastSocket = null;
                        try {
                            // The port may still be held for a moment, e.g. by send; the loop
                            // waits 50 ms and retries instead of failing.
                            multicastSocket = new MulticastSocket(MULTICAST_PORT);
                        } catch (BindException e) {
                            logger.warn(e.getMessage());
                            sleep(50);
                            continue;
                        }
                        InetAddress inetAddress = InetAddress.getByName(MULTICAST_HOST_IP);
                        multicastSocket.joinGroup(inetAddress);
                        // 接收数据
                        DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                        multicastSocket.receive(datagramPacket);
                        // Closed before the reply is built, so this socket no longer holds port
                        // 37020 when send binds it.
                        multicastSocket.close();
                        // 解析数据
                        String data = new String(buf, 0, datagramPacket.getLength(), StandardCharsets.UTF_8);
                        Probe probe = JaxbUtil.convertToJavaBean(Probe.class, data);
                        if (probe == null) {
                            logger.error("data has not root document");
                            continue;
                        }

                        if ("inquiry".equals(probe.getTypes())) {

                            // The connection is looked up again on each inquiry so address changes
                            // are picked up; with no connection, no reply is sent.
                            Connection connection = getConnection();
                            if(connection==null) continue;

                            logger.info("  ---> inquiry device:{}", connection.getDevice());
                            CONNECTION = connection;
                            IpUtil.setConnectionIp(CONNECTION.getIp());
                            IpUtil.setConnectionMac(CONNECTION.getMac());


                            //按协议组装响应数据
                            ProbeMatchDP probeMatchDP = new ProbeMatchDP();
                            probeMatchDP.setTypes(probe.getTypes());
                            probeMatchDP.setUuid(probe.getUuid());
                            probeMatchDP.setDeviceType("853299");
                            probeMatchDP.setDeviceDescription("Q-WG-C92");
                            probeMatchDP.setDeviceSN(DeviceUtils.getSn());
                            // The reply reports "true" only when the nmcli ipv4.method is "auto".
                            probeMatchDP.setDHCP(connection.getMethod().equals(Connection.DHCP)?"true":"false");
                            probeMatchDP.setHttpPort("80");
                            probeMatchDP.setCommandPort("8000");
                            probeMatchDP.setSoftwareVersion(VersionUtils.getVersion());
                            probeMatchDP.setBootTime(gatewayAppConfig.getBuildTime());
                            probeMatchDP.setActivated(true);
                            probeMatchDP.setMAC(IpUtil.getConnectionMac());
                            // Reads CONNECTION, which was set to this same connection a few lines
                            // above; a wifi Connection has no ip or gateway, so these fields stay
                            // null.
                            probeMatchDP.setIPv4Address(CONNECTION.getIp());
                            probeMatchDP.setIPv4Gateway(CONNECTION.getGateway());

                            String xml = JaxbUtil.convertToXml(probeMatchDP, ProbeMatchDP.class);
                            logger.info("inquiry send===>>>: \n" + xml);

                            // 回应
                            send(xml);
                        } else if ("update".equals(probe.getTypes())) {
                            // The same datagram is parsed again with the richer UpdateProbe shape;
                            // both classes use the root element "Probe".
                            UpdateProbe updateProbe = JaxbUtil.convertToJavaBean(UpdateProbe.class, data);

                            // Updates aimed at another device are ignored silently. A probe
                            // without a MAC throws here, and the loop's catch handles it.
                            if(!updateProbe.getMAC().equals(IpUtil.getConnectionMac())){
                                continue;
                            }

                            Connection connection = getConnection();
                            if(connection==null) continue;

                            logger.info("  ---> update device:{},nmcli device:{}", updateProbe.getMAC(), connection.getDevice());
                            // With DHCP requested, the address, gateway and mask in the probe are
                            // not used.
                            if (updateProbe.isDHCP()) {
                                onDHCP(connection.getName());
                            } else {
                                setIp(updateProbe.getIPv4Address(), connection.getName(), updateProbe.getIPv4Gateway(), updateProbe.getIPv4SubnetMask());
                            }
                            //按协议组装响应数据
                            ProbeMatchDP probeMatchDP = new ProbeMatchDP();
                            probeMatchDP.setTypes(probe.getTypes());
                            probeMatchDP.setUuid(probe.getUuid());
                            probeMatchDP.setDeviceType("853299");
                            probeMatchDP.setDeviceDescription("Account_Controller");
                            probeMatchDP.setDeviceSN(DeviceUtils.getSn());
                            probeMatchDP.setDHCP(connection.getMethod().equals(Connection.DHCP)?"true":"false");
                            probeMatchDP.setHttpPort("80");
                            probeMatchDP.setCommandPort("8000");
                            probeMatchDP.setSoftwareVersion(VersionUtils.getVersion());
                            probeMatchDP.setBootTime(gatewayAppConfig.getBuildTime());
                            probeMatchDP.setActivated(true);
                            probeMatchDP.setMAC(IpUtil.getConnectionMac());
                            // The address is read back from the device after the nmcli commands
                            // ran, so the reply shows the result of the update. Gateway and mask
                            // keep the class defaults.
                            probeMatchDP.setIPv4Address(IpUtil.getIpByConnectionDevice(connection.getDevice()));

                            String xml = JaxbUtil.convertToXml(probeMatchDP, ProbeMatchDP.class);
                            send(xml);
                        } else {
                            logger.info("not support udp data package. ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    /**
     * 发送
     *
     * @param message String
     */
    public void send(String message) {
        // Errors are printed and swallowed; if the multicast send fails, the unicast copy is not
        // sent.
        try {
            // 在端口37020上构造套接字
            DatagramSocket datagramSocket = new DatagramSocket(MULTICAST_PORT);
            // The same bytes go into both packets.
            byte[] buf = message.getBytes("UTF-8");
            // 多播IP
            InetAddress inetAddress = InetAddress.getByName(MULTICAST_HOST_IP);
            // 构造要发送的数据报
            DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length, inetAddress, MULTICAST_PORT);

            datagramSocket.send(datagramPacket);


            InetAddress replyAddress = InetAddress.getByName(REPLY_HOST_IP);
            // 构造要发送的数据报
            DatagramPacket replyPacket = new DatagramPacket(buf, buf.length, replyAddress, MULTICAST_PORT);

            datagramSocket.send(replyPacket);

            datagramSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the named connection to ipv4.method auto and then restarts the network service, in
     * that order.
     */
    private void onDHCP(String name) {
        String addCmd = String.format("ip addr del %s/24 dev \"%s\"", SECONDARY_IP, name);
        String modifyCmd = String.format("nmcli connection modify \"%s\" ipv4.method auto", name);
        String activeCmd = String.format("nmcli connection up \"%s\"", name);
        String netCmd = "systemctl restart network";

        JaxbUtil.executeNewFlow(Collections.singletonList(modifyCmd));
        JaxbUtil.executeNewFlow(Collections.singletonList(netCmd));
    }

    public void setIp(String address, String name, String gatewayIp, String mask) {
        int prefix = ipToInt(mask);
        // 地址来自网络报文，拼入命令前先校验格式
        if (!isIpv4(address) || !isIpv4(gatewayIp)) {
            logger.warn("invalid ip:{} or gateway:{}", address, gatewayIp);
            return;
        }
        String deleteCmd = String.format("nmcli connection delete \"%s\"", name);
        String addCmd = String.format("nmcli connection add type ethernet con-name \"%s\" ifname \"%s\" ipv4.addr \"%s\"/\"%s\" ipv4.gateway \"%s\" ipv4.method manual",name,name, address,prefix, gatewayIp);

        String modifyCmd = String.format("nmcli connection modify \"%s\" ipv4.addresses %s/%s ipv4.gateway %s ipv4.method manual", name, address, prefix, gatewayIp);
        String modifyCmdDNS = String.format("nmcli connection modify \"%s\" ipv4.dns 8.8.8.8", name);
        String netCmd = "systemctl restart network";
        String activeCmd = String.format("nmcli connection up \"%s\"", name);

        // Order matters: set address, gateway and manual method; set DNS; restart the network
        // service; then bring the connection up.
        JaxbUtil.executeNewFlow(Collections.singletonList(modifyCmd));
        JaxbUtil.executeNewFlow(Collections.singletonList(modifyCmdDNS));
        JaxbUtil.executeNewFlow(Collections.singletonList(netCmd));
        JaxbUtil.executeNewFlow(Collections.singletonList(activeCmd));

        // Runs even though the commands' results are not checked.
        SECONDARY_IP = address;
    }

    private boolean isIpv4(String value) {
        // Only the shape is checked, four dot-separated groups of one to three digits. Group
        // values are not range-checked.
        return value != null && value.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * Returns the first ethernet connection if there is one, otherwise the first connection of any
     * type. Returns null for an empty or null list.
     */
    public Connection getConnection() {
        List<Connection> connections = getAllConnection();
        if (CollectionUtils.isEmpty(connections)) return null;
        Map<String, List<Connection>> connectionsByType = connections.parallelStream().collect(Collectors.groupingBy(Connection::getType));

        if (connectionsByType.containsKey(Connection.ETHERNET)) {
            return connectionsByType.get(Connection.ETHERNET).get(0);
        }
        return connections.get(0);
    }

    public List<Connection> getAllConnection() {
        // Takes element 1 of the list executeNewFlow returns and splits it into lines; this list
        // maps connection names to devices.
        String namesRes = JaxbUtil.executeNewFlow(Collections.singletonList("nmcli -f NAME,DEVICE connection show --active")).get(1);
        String deviceRes = JaxbUtil.executeNewFlow(Collections.singletonList("nmcli -f DEVICE,TYPE connection show --active")).get(1);
        String ipv4MethodCmd = "nmcli connection show \"%s\" | grep ipv4.method";
        String ipv4IpCmd = "nmcli c show \"%s\" | grep 'IP4.ADDRESS\\[1\\]'";
        String ipv4GatewayCmd = "nmcli c show \"%s\" | grep IP4.GATEWAY";
        String deviceMacCmd = "nmcli device show \"%s\" | grep GENERAL.HWADDR";

        String[] rowName = namesRes.split("\n");
        List<String> rowList = Arrays.asList(rowName);
        if (CollectionUtils.isEmpty(rowList)) return null;
        String[] rowDevice = deviceRes.split("\n");
        List<String> rowListDevice = Arrays.asList(rowDevice);
        logger.info("rowListDevice:{}", rowListDevice);

        List<Connection> connectionList = new LinkedList<>();
        for (String row : rowListDevice) {
            // Spaces are removed before matching. For example "eth0   ethernet" becomes
            // "eth0ethernet" and yields device "eth0". The header row ends in "TYPE" and so
            // matches neither branch.
            String compactRow = row.replace(" ", "");
            logger.info("replace:{}", compactRow);
            if (compactRow.endsWith(Connection.ETHERNET)) {
                String device = compactRow.replace(Connection.ETHERNET, "").trim();
                // Picks the first name row whose compacted text ends with the device. If no row
                // matches, get(0) throws and the exception goes to the caller.
                String name = rowList.parallelStream().filter(item -> item.replace(" ", "").endsWith(device)).collect(Collectors.toList()).get(0).trim();
                // A row that holds only the device name makes the device the name. Otherwise every
                // occurrence of the device text is removed, e.g. "Wired connection 1   eth0"
                // becomes "Wired connection 1".
                if (!StringUtils.isEmpty(name) && StringUtils.isEmpty(name.replace(" ", "").replace(device, ""))) {
                    name = device;
                }else {
                    name=name.replace(device,"");
                }
                name= name.trim();
                logger.info("device:{},name:{}", device, name);

                Connection connection = new Connection();
                connection.setDevice(device);
                connection.setName(name);
                connection.setType(Connection.ETHERNET);
                //nmcli connection show " System eth1" | grep ipv4.method
                List<String> ipv4Method = JaxbUtil.executeNewFlow(Collections.singletonList(String.format(ipv4MethodCmd, name)));
                // Each grep result is read from element 0, with spaces and the field label
                // stripped to leave just the value.
                String method = ipv4Method.get(0).replace(" ", "").replace("ipv4.method:", "");
                connection.setMethod(method);
                //nmcli c show " System eth1" | grep 'IP4.ADDRESS\[1\]'
                List<String> ipv4Ip = JaxbUtil.executeNewFlow(Collections.singletonList(String.format(ipv4IpCmd, name)));
                String ip = ipv4Ip.get(0).replace(" ", "").replace("IP4.ADDRESS[1]:", "");
                String[] ipAndPrefix = ip.split("/");
                connection.setIp(ipAndPrefix[0]);
                connection.setMask(intToIp(Integer.parseInt(ipAndPrefix[1])));
                //nmcli c show " System eth1" | grep IP4.GATEWAY
                List<String> ipv4Router = JaxbUtil.executeNewFlow(Collections.singletonList(String.format(ipv4GatewayCmd, name)));
                String router = ipv4Router.get(0).replace(" ", "").replace("IP4.GATEWAY:", "");
                connection.setGateway(router);
                //nmcli device show " eth0" | grep GENERAL.HWADDR
                List<String> macs = JaxbUtil.executeNewFlow(Collections.singletonList(String.format(deviceMacCmd, device)));
                String mac = macs.get(0).replace(" ", "").replace("GENERAL.HWADDR:", "");
                connection.setMac(mac);

                connectionList.add(connection);
            } else if (compactRow.endsWith(Connection.WIFI)) {
                // For wifi only the method and MAC are filled in; ip, gateway and mask stay null.
                String device = compactRow.replace(Connection.WIFI, "");
                String name = rowList.parallelStream().filter(item -> item.replace(" ", "").endsWith(device)).collect(Collectors.toList()).get(0).trim();
                // The name is the row minus its trailing device characters.
                name = name.substring(0, name.length() - device.length()).trim();
                Connection connection = new Connection();
                connection.setDevice(device);
                connection.setName(name);
                connection.setType(Connection.WIFI);
                String method = JaxbUtil.executeLinuxCmd(String.format(ipv4MethodCmd, name)).replace(" ", "").replace("ipv4.method:", "");
                connection.setMethod(method);
                //nmcli device show " wlp4s0" | grep GENERAL.HWADDR
                List<String> macs = JaxbUtil.executeNewFlow(Collections.singletonList(String.format(deviceMacCmd, device)));
                String mac = macs.get(0).replace(" ", "").replace("GENERAL.HWADDR:", "");
                connection.setMac(mac);

                connectionList.add(connection);
            }
        }
        return connectionList;
    }

    /**
     * 将点分十进制的子网掩码转换为前缀长度
     *
     * @param ipAddr 点分十进制的子网掩码
     * @return 前缀长度
     */
    private int ipToInt(String ipAddr) {
        int[] ret = new int[4];
        try {
            String[] ipArr = ipAddr.split("\\.");

            int a = pos(Integer.parseInt(ipArr[0]) + 1);
            int b = pos(Integer.parseInt(ipArr[1]) + 1);
            int c = pos(Integer.parseInt(ipArr[2]) + 1);
            int d = pos(Integer.parseInt(ipArr[3]) + 1);

            return a + b + c + d;
        } catch (Exception e) {
            throw new IllegalArgumentException(ipAddr + " is invalid IP");
        }
    }

    /**
     * Returns null for 0 and for prefixes not divisible by 3. Otherwise s = prefix / 3 and each of
     * the first three fields is 2^s - 1. Example: 24 gives s = 8 and fields 255, 255, 255 and 0,
     * joined with colons.
     */
    private String intToIp(int i) {
        if (i == 0 || (i % 3 != 0)) return null;
        int s = i / 3;
        int sub = new Double(Math.pow(2, s)).intValue() - 1;
        return String.format("%s:%s:%s:0", sub, sub, sub);
    }


    /**
     * Counts right shifts until num reaches 1, i.e. floor(log2(num)) for positive input. Example:
     * 256 gives 8 and 1 gives 0.
     */
    private int pos(int num) {
        int count = 0;
        while (num != 1) {
            num = num >> 1;
            count++;
        }
        return count;
    }


    @Data
    public static class Connection {
        public static final String ETHERNET = "ethernet";
        public static final String WIFI = "wifi";
        public static final String DHCP = "auto";
        public static final String MANUAL = "manual";

        private String name;
        private String type;
        private String device;
        private String method;
        private String ip;
        private String gateway;
        private String mask;
        private String mac;
    }

    @Data
    @XmlRootElement(name = "Probe")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Probe {
        private String Uuid;
        private String Types;
    }

    @Data
    @XmlRootElement(name = "ProbeMatchDP")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProbeMatchDP {
        private String Uuid;
        private String Types;
        private String DeviceType;
        private String DeviceDescription;
        private String DeviceSN;
        private String CommandPort;
        private String HttpPort;
        private String EHomeVer = "5.0";
        private String MAC;
        private String IPv4Address;
        private String IPv4SubnetMask = "255.255.255.0";
        private String IPv4Gateway = "192.168.1.1";
        private String DHCP = "true";
        private String AnalogChannelNum = "1";
        private String SoftwareVersion;
        private String DSPVersion = "V0.0, build 000000";
        private String BootTime;
        private String OEMInfo = "N/A";
        private boolean Activated;
        private boolean PasswordResetAbility = false;
        private String DeviceLock = "false";//表示设备锁定状态。"true"为锁死，"false"为非锁死。
        private String DHCPAbility = "true";
        private String supportIPv6 = "false";
        private String supportModifyIPv6 = "false";
    }

    @XmlRootElement(name = "Probe")
    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    public static class UpdateProbe {
        boolean PWErrorParse;
        String MAC;
        String IPv4Address;
        int CommandPort;
        int HttpPort;
        String IPv4SubnetMask;
        String IPv4Gateway;
        String IPv6Address;
        String IPv6Gateway;
        String IPv6MaskLen;
        boolean DHCP;
        String SDKOverTLSPort;

    }

    @Data
    @XmlRootElement(name = "ProbeMatch")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProbeMatch {
        private String Uuid;
        private String Types;
        private boolean Result;
        private String DeviceType;
        private String DeviceDescription;
        private String DeviceSN;
        private int CommandPort;
        private int HttpPort;
        private String MAC;
        private String IPv4Address;
        private String IPv4SubnetMask;
        private String IPv4Gateway;
        private String IPv6Address;
        private String IPv6Gateway;
        private String IPv6MaskLen;
        private boolean DHCP;
        private int AnalogChannelNum = 0;
        private int DigitalChannelNum = 1;
        private String SoftwareVersion;
        private String DSPVersion;
        private Date BootTime;
        private boolean Encrypt = false;
        private boolean ResetAbility = false;
        private int DiskNumber = 1;
        private boolean Activated = true;
        private boolean PasswordResetAbility = true;
        private boolean PasswordResetModeSecond = true;
        private int DetailOEMCode = 1;
        private boolean SupportSecurityQuestion = true;
        private boolean SupportHCPlatform = true;
        private boolean HCPlatformEnable = false;
        private boolean IsModifyVerificationCode = true;
        private String Salt;
        private boolean DeviceLock = false;
        private int SDKOverTLSPort = 8443;
        private boolean SDKServerStatus = true;
        private boolean SDKOverTLSServerStatus = true;
        private boolean SupportMailBox = true;
    }
}
