/*
 * Implements DemoService as the Spring component named demo-api; each method wraps the given name
 * in fixed text and carries a FlumeAction tag with its own function code.
 */
package com.braremex;

import com.alibaba.dubbo.demo.DemoService;
import com.brirazo.toolkits.special.JSpring;
import com.brinotra.taobao.dubbo.FlumeAction;

import org.springframework.stereotype.Component;

@Component("demo-api")
public class DemoApi2 implements DemoService {

    @Override
    @FlumeAction(func = "1231",modl = "demo")
    public String sayHello(String name) {
        // For name "bob" this returns "real {bob}"; a null name is appended as the text "null".
        return new StringBuilder("real {").append(name).append("}").toString();
    }

    @FlumeAction(func = "1232",modl = "demo")
    public String sayHello2(String name) {
        DemoApi2 demoApi2 = JSpring.sgetBean(DemoApi2.class);
        // Wraps first, then calls sayHello on the DemoApi2 that JSpring.sgetBean returns rather
        // than on this, so "bob" becomes "real {deep[bob]}".
        return demoApi2.sayHello(new StringBuilder("deep[").append(name).append("]").toString());
    }

    @FlumeAction(func = "1233",modl = "demo")
    public void sayHello3(String name) {
        System.out.println("void - logic");
    }
}
