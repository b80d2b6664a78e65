/*
 * States a VHost can hold, used both for its status and its pings.
 */
package com.brinotra.rpcjson.lookup.rpccore;

public enum Status {
	Ok,Off,Miss,Stop
}
