/*
 * Collects JXMLDat wrappers that same-package code adds through the package-private add; callers
 * read them by index or by iteration.
 */
package com.brirazo.clstype;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* Same-name children of a JXMLDat node, in document order */
public class JXMLList implements Iterable<JXMLDat> {
	private List<JXMLDat> items = new ArrayList<JXMLDat>();
	void add(JXMLDat item) {
		items.add(item);
	}
	public int size() {
		return items.size();
	}
	public JXMLDat getXML(int idx) {
		// Throws IndexOutOfBoundsException outside 0..size()-1.
		return items.get(idx);
	}
	@Override
	public Iterator<JXMLDat> iterator() {
		return items.iterator();
	}
}
