package com.braremex;

import org.I0Itec.zkclient.ZkClient;

public class ZkTest {
    public static void main(String[] args) {
        ZkClient zk = new ZkClient("192.168.80.234");
        // Lists only the root's direct children; close then ends the session.
        zk.getChildren("/").stream().forEach(c->System.out.println(c));
        zk.close();
    }
}
