/*
 * Sends input to host and writes the reply into output; HelpProxy treats false as ERR_EXEC.
 */
package com.brinotra.rpcjson.lookup;

import com.brinotra.rpcjson.lookup.rpccore.VHost;

public
interface _FindTodo{
	public boolean callHttp(VHost host,String input, StringBuffer output);
}
