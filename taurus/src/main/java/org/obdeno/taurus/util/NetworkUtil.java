/*
 * Probes whether a TCP connection to ip and port opens within 400 ms. Any exception, such as
 * refusal, timeout or an out-of-range port, means false. The socket is always closed.
 */
package org.obdeno.taurus.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 和网络相关的一些帮助类
 */
public class NetworkUtil {
    protected static final Logger Logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * 判断远程主机是否可以连接上
     *
     * @param ip
     * @param port
     * @return
     */
    public static boolean isHostConnectable(String ip, int port) {
        Socket socket = new Socket();
        try {
            // The 400 ms bounds only the connect. The InetSocketAddress constructor resolves the
            // host name, and that lookup is not covered by the limit.
            socket.connect(new InetSocketAddress(ip, port), 400);
        } catch (Exception e) {
            Logger.warn("", e);
            return false;
        }
        finally {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.warn("", e);
            }
        }
        return true;
    }
}
