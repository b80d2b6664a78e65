/*
 * Test trade handlers for the binary and JSON formats. Each reads its arguments from the request
 * in order, and the binary ones call writeSuccess before any payload. Trade 0x2001 has two
 * handlers told apart by AppVersion, and 0x2004 has a binary and a JSON handler under one name.
 * 0x2002 ends in an exception and 0x2003 replies after a delay.
 */
package com.brinotra.service.tcpnetty.funcmgr;

import com.brirazo.clstype.JSONDat;
import com.brirazo.clstype.tagging.AppVersion;
import com.brinotra.action.ActionMessage;

/**
 * Handlers of the caller's own, named in the test /action-conf.xml.
 */
public class SuiteBin {
	
	@BusiAction(trade = 0x2001)
	public void sumUp(ActionMessage request, final ActionMessage response) {
		String name = request.readStr();
		// Reads a string and then two ints, so for 2 and 3 the reply is the name followed by 5.
		int sum = request.readInt() + request.readInt();
		response.writeSuccess();
		response.writeStr(name).writeInt(sum);
	}
	
	@AppVersion("2.0.0")
	@BusiAction(trade = 0x2001)
	public static void sumUpV2(ActionMessage request, final ActionMessage response) {
		String name = request.readStr();
		// Same request layout as sumUp, but registered under AppVersion 2.0.0 and replying with
		// the product: 2 and 3 give 6.
		int product = request.readInt() * request.readInt();
		response.writeSuccess();
		response.writeStr(name).writeInt(product);
	}
	
	@BusiAction(trade = 0x2002)
	public static void failLate(ActionMessage request, final ActionMessage response) {
		// Success and a partial string are already written when the exception is thrown, so the
		// reply holds data from a handler that failed.
		response.writeSuccess();
		response.writeStr("partial");
		throw new IllegalStateException("failLate");
	}
	
	@BusiAction(trade = 0x2003)
	public static void answerLate(ActionMessage request, final ActionMessage response) throws InterruptedException {
		// Waits 2500 ms before anything is written to the response.
		Thread.sleep(2500);
		response.writeSuccess();
	}
	
	@BusiAction(trade = 0x2004)
	public void twin(ActionMessage request, final ActionMessage response) {
		// Binary variant of twin: success, then the string "bin".
		response.writeSuccess();
		response.writeStr("bin");
	}
	
	/** The same trade and name for JSON messages. */
	@BusiAction(trade = 0x2004, format = DataFormat.JSON)
	public void twin(JSONDat request, final JSONDat response) {
		response.setValue("twin", "json");
	}
}
