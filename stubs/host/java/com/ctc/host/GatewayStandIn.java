// Stand-in for the service centre's network gateway (the address the terminal reports in $YHXX IPDZ): a UDP receiver on this machine that keeps every datagram for tests to read.
package com.ctc.host;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Listens on 127.0.0.1 at a free port and collects what arrives, in order. */
public class GatewayStandIn implements Closeable {
    private final DatagramSocket socket;
    private final List<byte[]> datagrams = new ArrayList<>();

    public GatewayStandIn() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread receiver = new Thread(this::receive, "gateway");
        receiver.setDaemon(true);
        receiver.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Every datagram received so far. */
    public synchronized List<byte[]> datagrams() {
        return new ArrayList<>(datagrams);
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException closed) {
                return;
            }
            synchronized (this) {
                datagrams.add(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
