package com.zendelix.vertxrx;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetSocket;

public class EchoVerticle extends AbstractVerticle {

    /**
     * Completes at once, so deployment succeeds without any setup.
     */
    @Override
    public void start(Future<Void> startFuture) throws Exception {
        System.out.println("ready");
        startFuture.complete();
    }

    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();

        // All three servers listen on port 1234 (-Dvertile.port); Vert.x lets servers in one instance share a port
        // and spreads connections across them.
        for(int i=0;i<3;i++) {

            NetServer server = vertx.createNetServer();
            // echo every received buffer back to the sender
            server.connectHandler((NetSocket socket) -> {
                        socket.handler((Buffer buffer) -> socket.write(buffer));
                    }
            );
            server.listen(Integer.getInteger("vertile.port", 1234), "localhost", (AsyncResult<NetServer> res) -> {
                if (res.succeeded()) {
                    System.out.println("succc");
                } else {
                    System.out.println("failt");
                }
            });
        }



        EventBus ebus = vertx.eventBus();
        // send goes to a single handler on "aa"; with none registered, the reply callback receives
        // a failure.
        ebus.send("aa","gg",rst->{

            if(rst.succeeded()){

            }
        });

    }
}
