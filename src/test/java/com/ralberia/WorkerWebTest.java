/*
 * Boots with the web server on and checks that the Druid console is served, then starts a second
 * WorkerWeb on its own port with an added servlet mapping.
 */
package com.ralberia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkerWebTest
{
	@BeforeAll
	static void boot()
	{
		// These properties must be set before prepare() so the boot starts the server on port
		// 18120.
		System.setProperty("global.webjvm", "true");
		System.setProperty("global.jetty.port", "18120");
		Bootstrap.THEONE.prepare();
	}
	
	static String get(String url) throws IOException
	{
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}
	
	public static class Hello extends HttpServlet
	{
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException
		{
			// Echoes the path part after the mapping, e.g. "/x" for /hello/x.
			rsp.getWriter().print("hello " + req.getPathInfo());
		}
	}
	
	@Test
	void bootServesDruidConsole() throws Exception
	{
		assertTrue(get("http://127.0.0.1:18120/druid/index.html").contains("<html"));
		// basic.json must answer with ResultCode 1.
		assertTrue(get("http://127.0.0.1:18120/druid/basic.json").contains("\"ResultCode\":1"));
	}
	
	@Test
	void addUriMapsAnotherServlet() throws Exception
	{
		// A new port keeps this server from colliding with the one started at boot.
		System.setProperty("global.jetty.port", "18121");
		WorkerWeb		ww = new WorkerWeb();
		
		// The mapping is added before startJetty so the new server serves it.
		ww.addUri("/hello/*", Hello.class);
		ww.startJetty(null);
		
		assertEquals("hello /x", get("http://127.0.0.1:18121/hello/x"));
	}
}
