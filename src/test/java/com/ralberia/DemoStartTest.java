/*
 * Boots DemoStart in this JVM and checks that tasks registered with TaskCenter are later triggered
 * by the boot's schedule. The help flag is checked in a child JVM.
 */
package com.ralberia;

import static org.junit.jupiter.api.Assertions.*;

import com.brirazo.pthread.TaskCenter;
import com.brirazo.pthread.TaskJobbing;
import com.ralberia.phasework.AbcStage;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DemoStartTest {
	@Test
	void bootsToReadyDoneAndTriggersRegisteredTasks() throws Exception {
		CountDownLatch fired = new CountDownLatch(2);
		DemoStart.main(new String[0]);
		assertEquals(AbcStage.ReadyDone, Bootstrap.THEONE.getBootStage());
		// The task is registered after boot, and the latch of 2 needs two triggers of it.
		TaskCenter.CENTER.regist("test.latch", new TaskJobbing.Maker(0, () -> new TaskJobbing<CountDownLatch>() {
			protected CountDownLatch getContext() { return fired; }
			protected void jobAction(CountDownLatch ctx) { ctx.countDown(); }
		}));
		// BootTasks triggers every 5 s
		assertTrue(fired.await(15, TimeUnit.SECONDS));
	}

	@Test
	void helpPrintsUsageAndExits() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// A child JVM is used because -h ends the process, exit code 255, before boot reaches
		// ReadyDone.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DemoStart.class.getName(), "-h")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, p.exitValue());
		assertTrue(out.contains("--help"), out);
		assertFalse(out.contains("ReadyDone"), out);
	}
}
