/*
 * Starts EchoVerticle on port 18111 through the vertile.port property while standard output is
 * captured, waits until three "succc" lines are printed, restores output, then checks that a line
 * sent to the port is echoed back byte for byte.
 */
package com.zendelix.vertxrx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class EchoVerticleTest
{
	@Test
	void threeServersListenAndEchoALine() throws Exception
	{
		ByteArrayOutputStream	buf = new ByteArrayOutputStream();
		PrintStream				out = System.out;
		
		System.setProperty("vertile.port", "18111");
		System.setOut(new PrintStream(buf, true));
		try
		{
			EchoVerticle.main(new String[0]);
			// Polls at most 100 times 50 ms apart, about 5 seconds, because the lines may print
			// after main returns; the loop stops only on an exact match.
			for (int i = 0; i < 100 && !buf.toString().equals("succc\nsuccc\nsuccc\n"); i++)
				Thread.sleep(50);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("succc\nsuccc\nsuccc\n", buf.toString());
		
		try (Socket s = new Socket("127.0.0.1", 18111))
		{
			byte[]				line = "hello vertile\n".getBytes();
			
			s.setSoTimeout(5000);
			s.getOutputStream().write(line);
			assertArrayEquals(line, s.getInputStream().readNBytes(line.length));
		}
	}
}
