/*
 * Captures what MyXMain.main prints with no arguments and checks that the line right after "xfc"
 * reads "test".
 */
package com.brinotra.dconfig;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MyXMainTest
{
	@Test
	void printsBeanValues()
	{
		ByteArrayOutputStream	buf = new ByteArrayOutputStream();
		PrintStream				out = System.out;
		
		System.setOut(new PrintStream(buf, true));
		try
		{
			MyXMain.main(new String[0]);
		}
		finally
		{
			// Restoring in finally puts the real System.out back for later tests even when main
			// throws.
			System.setOut(out);
		}
		// \R matches any line break, so both \n and \r\n endings split the same way.
		List<String>			lines = Arrays.asList(buf.toString().split("\\R"));
		
		assertEquals("test", lines.get(lines.indexOf("xfc") + 1));
	}
}
