// Stand-in for the third-party demo interface, which no registry serves.
package com.alibaba.dubbo.demo;

public interface DemoService {
	String sayHello(String name);
}
