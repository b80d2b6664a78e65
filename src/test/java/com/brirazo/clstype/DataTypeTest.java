/*
 * Checks JXMLDat paths, attributes and defaults, and JSON round trips of JSONDat and JSONList.
 */
package com.brirazo.clstype;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataTypeTest {
	@Test
	void xmlPathsAttributesAndDefaults() {
		JXMLDat root = JXMLDat.parse("<r><config read=\"7\" async=\"true\"/><listen addr=\"a:1\"/><listen addr=\"b:2\"/><uname> scott </uname></r>");
		JXMLDat cfg = root.getNode("config");
		// Attributes are found by name with or without the leading @, and the default applies only
		// when the attribute is absent, as "write" shows.
		assertEquals(7, cfg.intAttr("@read", 3));
		assertEquals(3, cfg.intAttr("write", 3));
		assertEquals("true", cfg.strAttr("async"));
		assertEquals("dflt", cfg.strAttr("@none", "dflt"));
		// The element text " scott " comes back trimmed.
		assertEquals("scott", root.strValue("uname"));
		assertEquals("x", root.strValue("passwd", "x"));
		JXMLList list = root.listNodes("listen");
		assertEquals(2, list.size());
		assertEquals("b:2", list.getXML(1).strAttr("@addr"));
		// a missing part is an empty node, so configure code falls back to its defaults
		assertFalse(root.hasPath("secures/secure"));
		assertEquals(0, root.getNode("secures/secure").listNodes("x").size());
		// addNode builds the missing path one node at a time, and an int set as an attribute reads
		// back as 5.
		root.addNode("secures").addNode("secure").setAttr("@user", 5);
		assertEquals(5, root.getNode("secures/secure").intAttr("@user"));
	}

	@Test
	void jsonRoundTrip() {
		JSONDat json = new JSONDat();
		json.setValue("errno", 57366);
		json.newNode("head").setValue("text", "中文");
		JSONDat back = JSONDat.parse(JSONDat.export(json));
		// Exporting a parsed export gives the same text, and the Chinese text stays unescaped.
		assertEquals(JSONDat.export(json), JSONDat.export(back));
		assertTrue(JSONDat.export(back).contains("\"text\":\"中文\""));
		JSONList list = JSONList.parse("[1,\"a\",{\"b\":2}]");
		// The list keeps its element order and mixed types through parse and export.
		assertEquals("[1,\"a\",{\"b\":2}]", JSONList.export(list));
	}
}
