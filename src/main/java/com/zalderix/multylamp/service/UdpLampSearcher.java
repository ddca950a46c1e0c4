/*
 * Finds lamps on the local network by broadcasting a UDP probe and reporting replies that contain
 * that probe text. The constructor derives the broadcast address from a dotted IPv4 address;
 * startDiscovery then sends the probe on a background thread and passes each matching reply to the
 * listener. The socket and receive packet are fields shared by every search started from one
 * instance.
 */
package com.zalderix.multylamp.service;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP灯搜索器
 */

public class UdpLampSearcher {

    /*发送广播的对象*/
    private DatagramSocket socket;
    /* 广播 */
    private InetAddress broadcastAddress;
    /*接收广播返回的数据*/
    private DatagramPacket receivePacket;
    /**
     * The same text is both sent as the probe and required in a reply before it is reported.
     */
    private final String discoveryMessage = "HLK";// 发现消息
    private final int port = 988;// 端口
    private DatagramPacket sendPacket;
    private LampInfoListener listener;

    /**
     * Any exception here is caught and ignored, so a bad address leaves broadcastAddress null.
     */
    public UdpLampSearcher(String networkAddress) {
        System.out.println("wifi ip:" + networkAddress);
        try {
            this.socket = new DatagramSocket();
            // Replies longer than 100 bytes are cut to 100, as DatagramSocket.receive keeps only
            // what fits in the packet buffer.
            byte[] receiveData = new byte[100];
            this.receivePacket = new DatagramPacket(receiveData,
                    receiveData.length);
            String netAddress[] = networkAddress.split("\\.");
            if (netAddress.length != 0) {
                String broadcast = netAddress[0];
                netAddress[netAddress.length - 1] = "255";
                for (int i = 1; i < netAddress.length; i++) {
                    broadcast += "." + netAddress[i];
                }
                broadcastAddress = InetAddress.getByName(broadcast);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Each call starts its own thread; searches run on one instance at once share the socket field
     * and receivePacket.
     */
    public void startDiscovery() {
        Runnable udpSend = new Runnable() {
            @Override
            public void run() {
                try {
                    // Closes the socket left by the constructor or an earlier search before a
                    // fresh one replaces it.
                    if (socket.isClosed() == false) {
                        System.out.println("client didn't closed");
                        socket.close();
                        System.out.println("client closed");
                    }
                    socket = new DatagramSocket();
                    // A wait with no reply for five seconds ends the search, with its thread.
                    socket.setSoTimeout(5000);
                    byte[] sendData = discoveryMessage.getBytes();
                    sendPacket = new DatagramPacket(sendData, sendData.length,
                            broadcastAddress, port);
                    System.out.println("发送数据：" + discoveryMessage);
                    socket.send(sendPacket);
                    // Handles at most five replies, with a one-second pause between them.
                    int i = 0;
                    // 监听循环
                    while (i++ < 5) {
                        // Blocks until a reply arrives or the five-second timeout throws;
                        // getLength below gives the size of this reply only.
                        socket.receive(receivePacket);
                        String msg = new String(receivePacket.getData(), 0,
                                receivePacket.getLength());
                        System.out.println("收到返回数据:"
                                + msg
                                + "服务器IP--getAddress:"
                                + receivePacket.getAddress()
                                + "服务器IP--getSocketAddress:"
                                + receivePacket.getSocketAddress());
                        if (msg.contains(discoveryMessage)) {
                            String deviceIp = receivePacket.getAddress().getHostAddress();
                            System.out.println("deviceIp:" + deviceIp);
                            String netAddresAndMsg = deviceIp + "xxx" + msg;

                            if (listener != null) {
                                // The callback runs on the search thread, not the thread that
                                // called startDiscovery.
                                listener.onLampInfo(netAddresAndMsg);
                            }
                        }
                        Thread.sleep(1000);

                    }
                    // This line is reached only after five replies; the catch closes the socket
                    // when a timeout or another exception ends the loop.
                    socket.close();
                    System.out.println("client closed");
                } catch (Exception e) {
                    e.printStackTrace();
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        };
        new Thread(udpSend).start();
    }

    /**
     * The field is read at each reply, so a listener set after startDiscovery still receives later
     * replies.
     */
    public void setListener(LampInfoListener listener) {
        this.listener = listener;
    }

    public interface LampInfoListener {
        void onLampInfo(String info);
    }
}
