/*
 * Sends an RPCRtn through fastjson and back, checking that errno and errmsg survive and that a
 * nonzero errno reads as not successful; also checks that a new RPCSeal has no elements.
 */
package com.brinotra.rpcjson.feature;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

class RPCRtnTest
{
	@Test
	void errnoAndErrmsgSurviveJson()
	{
		RPCRtn			rtn = new RPCRtn();
		rtn.errno(5);
		rtn.errmsg("bad input");
		RPCRtn			back = JSON.parseObject(rtn.jsonString(), RPCRtn.class);
		assertEquals(5, back.errno());
		assertEquals("bad input", back.errmsg());
		assertFalse(back.isSuccess());
	}
	
	@Test
	void freshSealIsAnEmptyList()
	{
		assertEquals(0, new RPCSeal<String>().size());
	}
}
