/*
 * Prints a few values derived from the current time, then gets a FrameApi from NSLookup at the
 * alpha address and calls echoBack once.
 */
package com.braremex;

import com.brirazo.toolkits.sunjvm.JOption;
import com.brinotra.rpcjson.lookup.NSLookup;
import com.brinotra.service.rpcjson.hosted.iframe.FrameApi;

public class RpcEchoTest {

    public static void main(String[] args) {
        long d = System.currentTimeMillis();
        // Drops the low 10 bits of the millisecond time, then shifts left 20; for d = 2048 this
        // gives 2 << 20 = 2097152.
        System.out.println((d>>10)<<20);
        System.out.println(Long.MAX_VALUE);
        // Integer division, so this prints how many whole such values fit in Long.MAX_VALUE.
        System.out.println(Long.MAX_VALUE/((d>>10)<<20));

        System.out.println(((d>>10)<<20)+102L);

        // Alpha server address from the setting rpcjson.alpha.host (-D or environment), this machine by default.
        String alpha = JOption.OPTION.getEnv("rpcjson.alpha.host");
        NSLookup.setDebug(alpha == null ? "127.0.0.1:20000" : alpha);
        FrameApi api = NSLookup.lookup(FrameApi.class);

        api.echoBack("test");
    }
}
