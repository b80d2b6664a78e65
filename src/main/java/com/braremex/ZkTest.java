package com.braremex;

import org.I0Itec.zkclient.ZkClient;

public class ZkTest {
    public static void main(String[] args) {
        // ZooKeeper address (host[:port], port 2181 if none) from -Dzk.server, this machine by default
        ZkClient zk = new ZkClient(System.getProperty("zk.server", "127.0.0.1"));
        // Lists only the root's direct children; close then ends the session.
        zk.getChildren("/").stream().forEach(c->System.out.println(c));
        zk.close();
    }
}
