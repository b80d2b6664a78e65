package com.zendelix.vertxrx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RxJavasTest
{
	@Test
	void printsTimerLineAndRange()
	{
		ByteArrayOutputStream	buf = new ByteArrayOutputStream();
		PrintStream				out = System.out;
		List<String>			want = new ArrayList<>(List.of("----0"));
		
		System.setOut(new PrintStream(buf, true));
		try
		{
			RxJavas.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		for (int i = 1; i <= 100; i++)
			want.add(String.valueOf(i));
		
		// \R splits on any line break, and split drops the trailing empty string that a final
		// break would leave.
		assertEquals(want, Arrays.asList(buf.toString().split("\\R")));
	}
}
