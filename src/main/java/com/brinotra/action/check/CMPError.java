/*
 * Holds check outcomes: error stores the message, clears succ and returns false.
 */
package com.brinotra.action.check;

/**
 * 错误信息暂存
 */
public class CMPError
{
    public String err;
    public boolean succ = true;

    public boolean error(String msg)
    {
    	this.err = msg;
    	this.succ = false;
        return false;
    }

}
