/*
 * Captures stdout while Runnables.main runs and checks what it prints and in which order.
 */
package com.braremex.javax8;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RunnablesTest
{
	@Test
	void printsOneToFiveThenBeforeAfter() throws Exception
	{
		ByteArrayOutputStream	buf = new ByteArrayOutputStream();
		PrintStream				out = System.out;
		
		System.setOut(new PrintStream(buf, true));
		try
		{
			Runnables.main(new String[0]);
			// Polls up to 100 times at 20 ms, about 2 s, for "after", since a thread started by
			// main may print after main returns.
			for (int i = 0; i < 100 && !buf.toString().contains("after"); i++)
				Thread.sleep(20);
		}
		finally
		{
			System.setOut(out);
		}
		List<String>			lines = Arrays.asList(buf.toString().split("\\R"));
		
		// the parallel stream prints 1..5 in any order, then the thread prints before and after
		assertEquals(List.of("1", "2", "3", "4", "5"), lines.subList(0, 5).stream().sorted().toList());
		// Everything after the five numbers must be exactly before then after, with nothing extra.
		assertEquals(List.of("before", "after"), lines.subList(5, lines.size()));
	}
}
