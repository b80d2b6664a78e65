/*
 * Checks that a PhaseWork plugin runs at the boot stage its doWhen returns, and that Retry reruns
 * it after a pause.
 */
package com.ralberia;

import static org.junit.jupiter.api.Assertions.*;

import com.brirazo.clstype.JXMLDat;
import com.ralberia.phasework.AbcStage;
import com.ralberia.phasework.NextResult;
import com.ralberia.phasework.PhaseWork;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BootPluginTest
{
	// what each plugin's doWork saw: its own stage, the stage Bootstrap reports, the time
	static final List<String>	seen = new ArrayList<>();
	/**
	 * Static lists are used because bootSystem calls the plugins with no handle back to the test.
	 */
	static final List<Long>		when = new ArrayList<>();
	
	static class Plug extends PhaseWork
	{
		final AbcStage		stage;
		int					retries;
		
		Plug(AbcStage stage, int retries)
		{
			this.stage = stage;
			this.retries = retries;
		}
		
		@Override
		public AbcStage doWhen(JXMLDat context, Bootstrap setting)
		{
			return stage;
		}
		
		@Override
		public NextResult doWork(JXMLDat context, Bootstrap setting)
		{
			seen.add(stage + "@" + setting.getBootStage());
			assertNotNull(context, "the plugin gets /server-conf.xml");
			when.add(System.currentTimeMillis());
			// Post-decrement: with retries = 1 the first call returns Retry and the second returns
			// Next.
			return (retries-- > 0) ? NextResult.Retry : NextResult.Next;
		}
	}
	
	@Test
	void pluginRunsAtItsStageAndRetriesThenGoesOn()
	{
		Bootstrap.THEONE.addPlugin(new Plug(AbcStage.ReadyDone, 0));
		Bootstrap.THEONE.addPlugin(new Plug(AbcStage.Recovered, 1));
		
		// The plugins must be added before bootSystem, or they would not run.
		Bootstrap.THEONE.bootSystem(null);
		
		// Recovered runs before ReadyDone and runs twice because of its one retry, and the stage
		// Bootstrap reports matches each plugin's stage.
		assertEquals(List.of("Recovered@Recovered", "Recovered@Recovered", "ReadyDone@ReadyDone"), seen);
		assertTrue(when.get(1) - when.get(0) >= 1000, "Retry pauses before the next try");
	}
}
