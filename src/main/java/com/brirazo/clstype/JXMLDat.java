/*
 * Wraps one DOM element for reading configuration. Paths walk child elements by name, attributes
 * read with defaults, and getNode never returns null, so callers can chain reads on absent
 * sections. Nodes from the public constructor, or made for missing paths, belong to a fresh
 * one-element document, so additions to them never reach a parsed tree.
 */
package com.brirazo.clstype;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/* XML node wrapper: child paths "a/b", attributes "@x" (or "x") */
public class JXMLDat {
	private Element inner;
	public JXMLDat() {
		this("xml");
	}
	JXMLDat(Element e) {
		inner = e;
	}
	//空节点(不属于任何文档树)
	private JXMLDat(String name) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			inner = doc.createElement(name);
			doc.appendChild(inner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	//创建JXMLDat对象
	public static JXMLDat parse(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xml)));
			return new JXMLDat(doc.getDocumentElement());
		} catch (Exception e) {
			throw new IllegalArgumentException("XML解析失败", e);
		}
	}
	//按路径查找子节点,没有时返回null
	private Element find(String path) {
		Element at = inner;
		for (String name : path.split("/")) {
			// Empty segments are skipped, so "a//b", "/a" and "" resolve as "a/b", "a" and this
			// node itself.
			if (name.isEmpty()) continue;
			Element next = null;
			// Stops at the first child with that name, so later same-named siblings are reachable
			// only through listNodes.
			for (Node n = at.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
				if (n instanceof Element && name.equals(n.getNodeName())) next = (Element) n;
			}
			if (next == null) return null;
			at = next;
		}
		return at;
	}
	public boolean hasPath(String path) {
		return find(path) != null;
	}
	//缺少的路径返回一个空节点,配置可以缺省
	public JXMLDat getNode(String path) {
		Element e = find(path);
		if (e != null) return new JXMLDat(e);
		// For a missing "db/pool" the placeholder is named "pool". A path that is empty or ends in
		// "/" gives "xml".
		String name = path.substring(path.lastIndexOf('/') + 1);
		return new JXMLDat(name.isEmpty() ? "xml" : name);
	}
	public JXMLList listNodes(String name) {
		JXMLList list = new JXMLList();
		for (Node n = inner.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) list.add(new JXMLDat((Element) n));
		}
		return list;
	}
	public JXMLDat addNode(String name) {
		Element e = inner.getOwnerDocument().createElement(name);
		inner.appendChild(e);
		return new JXMLDat(e);
	}
	//属性名可带或不带"@"
	private static String attr(String name) {
		return name.startsWith("@") ? name.substring(1) : name;
	}
	public void setAttr(String name, Object value) {
		inner.setAttribute(attr(name), String.valueOf(value));
	}
	public String strAttr(String name) {
		return strAttr(name, null);
	}
	public String strAttr(String name, String xdef) {
		String key = attr(name);
		return inner.hasAttribute(key) ? inner.getAttribute(key) : xdef;
	}
	public int intAttr(String name) {
		return intAttr(name, 0);
	}
	public int intAttr(String name, int xdef) {
		String v = strAttr(name, null);
		// A blank or absent attribute falls back to xdef. Any other text must parse as an int
		// after trimming, or NumberFormatException propagates.
		return (v == null || v.trim().isEmpty()) ? xdef : Integer.parseInt(v.trim());
	}
	//子节点文本
	public String strValue(String child) {
		return strValue(child, null);
	}
	public String strValue(String child, String xdef) {
		Element e = find(child);
		// getTextContent joins the text of all descendants, so text inside nested elements is
		// included before trimming.
		return e == null ? xdef : e.getTextContent().trim();
	}
	//本节点文本
	public String getString() {
		return inner.getTextContent().trim();
	}
}
