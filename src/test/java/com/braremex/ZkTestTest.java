package com.braremex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;

class ZkTestTest
{
	@Test
	void listsTheRootsChildren() throws Exception
	{
		File					dir = Files.createTempDirectory("zk").toFile();
		// Up to 10 client connections; the server built below uses a 2000 ms tick.
		ServerCnxnFactory		cnxn = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 18182), 10);
		ByteArrayOutputStream	buf = new ByteArrayOutputStream();
		PrintStream				out = System.out;
		
		cnxn.startup(new ZooKeeperServer(dir, dir, 2000));
		try
		{
			ZkClient				zk = new ZkClient("127.0.0.1:18182");
			
			zk.createPersistent("/alpha");
			zk.createPersistent("/beta");
			zk.close();
			
			// Set before main runs so it connects to this server.
			System.setProperty("zk.server", "127.0.0.1:18182");
			System.setOut(new PrintStream(buf, true));
			ZkTest.main(new String[0]);
		}
		finally
		{
			// stdout is restored and the server stopped even when main throws.
			System.setOut(out);
			cnxn.shutdown();
		}
		List<String>			lines = Arrays.asList(buf.toString().split("\\R"));
		
		// Sorted because the order of children is not fixed.
		assertEquals(List.of("alpha", "beta", "zookeeper"), lines.stream().sorted().toList());
	}
}
