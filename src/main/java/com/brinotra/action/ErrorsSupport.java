/*
 * Keeps an action's error code and message: errno 0 means success, and getErrer formats the code
 * in decimal and hex, followed by the message, on one line.
 */
package com.brinotra.action;

import com.brinotra.FrmwkCode;

/**
 * 异常支持类
 */
abstract class ErrorsSupport {
	protected int    errno;
	protected String errmsg;
	
	//-------------------------------------------------------------------------
	
	public final boolean isSuccess(){
		return errno==0;
	}
	
	/**
	 * 
	 * 判断当前返回异常
	 * 
	 * @return
	 */
	public final boolean isException(){
		// True for codes 57346 to 57348 or FrmwkCode.ERR_UNKN; 57346 is the code ActionSupport
		// sets on a verify error.
		return	   errno == 57346
				|| errno == 57347
				|| errno == 57348
				|| errno == FrmwkCode.ERR_UNKN;
	}
	
	/**
	 * 错误码
	 * @return
	 */
	public final int getErrno() {
		return errno;
	}

	/**
	 * 错误描述
	 * @return
	 */
	public final String getErrmsg() {
		return errmsg;
	}

	public final String getErrer() {
		StringBuffer error = new StringBuffer();
		// For example, errno 57346 with message " bad " gives "57346/E002:bad".
		error.append(errno+"/");
		String h=Integer.toHexString(errno);
		error.append(h.toUpperCase()+":");

		if( errmsg != null )
			error.append( errmsg.trim() );
		else	error.append( FrmwkCode.errnoExplain(errno) );
		
		return error.toString();
	}
	
}
