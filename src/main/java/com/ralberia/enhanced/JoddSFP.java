/*
 * Replaces Jodd's global HTTP connection provider with one whose sockets get a connect timeout, a
 * read timeout, buffer sizes and TCP options; only connections made after intercept runs use it.
 */
package com.ralberia.enhanced;

import com.brinotra.logger.ServerLogit;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import jodd.http.JoddHttp;
import jodd.http.net.SocketHttpConnectionProvider;

public class JoddSFP extends SocketHttpConnectionProvider {

    public static final void intercept(){
        JoddHttp.httpConnectionProvider = new JoddSFP();
    }

    protected Socket createSocket(String host, int port) throws IOException {
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            // Connect waits at most 5000 ms; afterwards each read blocks at most 60000 ms before
            // throwing SocketTimeoutException.
            socket.connect(socketAddress, 5000);
            socket.setSoTimeout(60000);
            // 64 << 20 is 67108864 bytes, a size the operating system may reduce.
            socket.setSendBufferSize(64 << 20);
            socket.setReceiveBufferSize(64 << 20);
            socket.setKeepAlive(Boolean.TRUE);
            socket.setTcpNoDelay(Boolean.TRUE);
            return socket;
        } catch (Exception throwed) {
            ServerLogit.error("创建连接失败["+host+","+port+"]");
            throw new RuntimeException("连接失败",throwed);
        }
    }
}
