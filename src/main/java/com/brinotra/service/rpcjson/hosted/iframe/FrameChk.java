/*
 * Check class named by FrameApi's @VarRule; checkCallBean always returns 0.
 */
package com.brinotra.service.rpcjson.hosted.iframe;

public final class FrameChk
{
	/** 校验是否正确，范围是[校验] **/
	public int checkCallBean(final FrameReq request)
	{
		return 0;
	}
}
