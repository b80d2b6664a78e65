/*
 * Checks JConfig: one-time config per class, empty results for a missing file, and switches read
 * from system properties.
 */
package com.brirazo.toolkits.sunjvm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JConfigTest {
	@Test
	void tryConfigOncePerClass() {
		// tryConfig is true only the first time for each class.
		assertTrue(JConfig.tryConfig(String.class));
		assertFalse(JConfig.tryConfig(String.class));
		assertTrue(JConfig.tryConfig(Integer.class));
	}

	@Test
	void missingConfigFile() {
		// A missing file gives "" and an XML document with no nodes.
		assertEquals("", JConfig.finalStrCfg("/no-such-conf.xml"));
		assertEquals(0, JConfig.finalXmlCfg("/no-such-conf.xml").listNodes("listen").size());
		// the leading '/' is optional
		assertEquals(JConfig.finalStrCfg("/nettys-conf.xml"), JConfig.finalStrCfg("nettys-conf.xml"));
	}

	@Test
	void switchOffAndOn() {
		JConfig.loadConfig();
		assertFalse(JConfig.isEnable("feature.oracle"));
		System.setProperty("feature.oracle", "true");
		assertTrue(JConfig.isEnable("feature.oracle"));
		JConfig.doneConfig("feature.oracle");
		assertTrue(JConfig.isEnable("feature.oracle"));
		// The property is cleared so other classes start with the switch off.
		System.clearProperty("feature.oracle");
	}
}
