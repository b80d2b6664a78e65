/*
 * Gives action classes typed validation calls that pick a ChckUtil check from a mode constant and
 * pass it the value, the bounds and any reason strings. A call does nothing unless needNextVerify
 * returns true, and every check writes into the one CMPError held in result. A false outcome goes
 * to onVerifyError with code 57346 and the message from result.err, and so does any Throwable
 * raised by the check, with the exception's message. Failures therefore never escape as
 * exceptions.
 */
package com.brinotra.action;

import com.brinotra.action.check.CMPAny;
import com.brinotra.action.check.CMPError;
import com.brinotra.action.check.CMPNum;
import com.brinotra.action.check.CMPString;
import com.brinotra.action.check.ChckUtil;

public abstract class VerifySupport extends ErrorsSupport
{
    /**
     * Shared by every check on this instance, so err holds the message of the latest failure;
     * ActionSupport.asynAction sets succ back before each call.
     */
    CMPError result = new CMPError();
	protected VerifySupport()
	{
		
	}
	
	/**
	 * Gate read at the start of every verify method; with this default of false, all of them are
	 * no-ops until a subclass overrides it.
	 */
	protected boolean needNextVerify()
	{
		return false;
	}
	
	/**
	 * The only outlet for failures; the message can be null when a caught exception had none. The
	 * default ignores it.
	 */
	protected void onVerifyError(int errno, String errmsg)
	{
		
	}

	/**
	 * 通过代码枚举定义来比较
	 * @param value
	 * @param mymode
	 * @param reason
	 */
    public final void verifyStr(String value
    		, CMPAny mymode
    		, String... reason)
    {
    	try
    	{
    		// Only NULL and NNULL are dispatched; any other CMPAny constant leaves ending false
    		// and is reported as a failure with whatever result.err already holds.
    		if(this.needNextVerify())
    		{
    			boolean ending = false;
    			if(CMPAny.NULL == mymode){
    				 ending = ChckUtil.verifyEqNull(value, this.result, reason);
    			}else 
    			if(CMPAny.NNULL == mymode){
    				 ending = ChckUtil.verifyNeqNull(value, this.result, reason);
    			}
    			if(!ending){this.onVerifyError(57346, this.result.err);}
    		}
    	}
    	catch(Throwable throwed)
    	{
    		// Catching Throwable turns even an Error raised by a check into an onVerifyError call.
    		this.onVerifyError(57346, (throwed.getMessage()));
    	}
    }
    
	/**
	 * 通过代码枚举定义来比较
	 * @param value
	 * @param strlen
	 * @param mymode
	 * @param reason
	 */
    public final void verifyStr(String value, int strlen
    		, CMPString mymode
    		, String... reason)
    {
    	try
    	{
    		if(this.needNextVerify())
    		{
    			// Only the single-bound modes are handled here; RANGELEN and IFRANGELEN belong to
    			// the minlen/maxlen overload, and passed here they end as a failure.
    			boolean ending = false;
    			if(CMPString.LEN == mymode){
    				 // IF modes let null pass and the plain ones fail it: with strlen 3, null
    				 // fails LEN but passes IFLEN, while "abcd" fails both.
    				 ending = ChckUtil.verifyEqLen(value, strlen, this.result, reason);
    			}else
    			if(CMPString.IFLEN == mymode){
    				 ending = ChckUtil.verifyIfEqLen(value, strlen, this.result, reason);
    			}else    			
    			if(CMPString.MINLEN == mymode){
    				 ending = ChckUtil.verifyMinLen(value, strlen, this.result, reason);
    			}else
    			if(CMPString.IFMINLEN == mymode){
    				 ending = ChckUtil.verifyIfMinLen(value, strlen, this.result, reason);
    			}else    			
    			if(CMPString.MAXLEN == mymode){
    				 ending = ChckUtil.verifyMaxLen(value, strlen, this.result, reason);
    			}else   
    			if(CMPString.IFMAXLEN == mymode){
    				 ending = ChckUtil.verifyIfMaxLen(value, strlen, this.result, reason);
    			}   			
    			if(!ending){this.onVerifyError(57346, this.result.err);}
    		}
    	}
    	catch(Throwable throwed)
    	{
    		this.onVerifyError(57346, (throwed.getMessage()));
    	}
    }
	
	/**
	 * 通过代码枚举定义来比较
	 * @param value
	 * @param minlen
	 * @param maxlen
	 * @param mymode
	 * @param reason
	 */
    public final void verifyStr(String value, int minlen, int maxlen
    		, CMPString mymode
    		, String... reason)
    {
    	try
    	{
    		if(this.needNextVerify())
    		{
    			// A single-bound mode such as MINLEN passed to this overload reaches no branch and
    			// is reported as a failure.
    			boolean ending = false;
    			if(CMPString.RANGELEN == mymode){
    				 ending = ChckUtil.verifyRangeLen(value, minlen, maxlen, this.result, reason);
    			}else    			
    			if(CMPString.IFRANGELEN == mymode){
    				 ending = ChckUtil.verifyIfRangeLen(value, minlen, maxlen, this.result, reason);
    			}    			
    			if(!ending){this.onVerifyError(57346, this.result.err);}
    		}
    	}
    	catch(Throwable throwed)
    	{
    		this.onVerifyError(57346, (throwed.getMessage()));
    	}
    }
    
	/**
	 * 通过代码枚举定义来比较
	 * @param value
	 * @param mymode
	 * @param reason
	 */
    public final void verifyObj(Object value
    		, CMPAny mymode
    		, String... reason)
    {
    	try
    	{
    		if(this.needNextVerify())
    		{
    			boolean ending = false;
    			if(CMPAny.NULL == mymode){
    				 ending = ChckUtil.verifyEqNull(value, this.result, reason);
    			}else 
    			if(CMPAny.NNULL == mymode){
    				 ending = ChckUtil.verifyNeqNull(value, this.result, reason);
    			}
    			if(!ending){this.onVerifyError(57346, this.result.err);}
    		}
    	}
    	catch(Throwable throwed)
    	{
    		this.onVerifyError(57346, (throwed.getMessage()));
    	}
    }
    

	public final void verifyNum(Number value, Number target
			, CMPNum mymode
			, String... reason)
	{
		try
		{
			boolean ending = false;
			if(this.needNextVerify())
			{
				// ChckUtil converts both operands to double, so a null value or target throws
				// NullPointerException, which the catch below reports.
				if(CMPNum.EQ == mymode){
					ending = ChckUtil.verifyEq(value, target, this.result, reason);
				}else
				if(CMPNum.GT == mymode){
					ending = ChckUtil.verifyGt(value, target, this.result, reason);
				}else
				if(CMPNum.LT == mymode){
					ending = ChckUtil.verifyLt(value, target, this.result, reason);
				}else
				if(CMPNum.GTE == mymode || CMPNum.NLT == mymode){
					ending = ChckUtil.verifyGte(value, target, this.result, reason);
				}else
				if(CMPNum.LTE == mymode || CMPNum.NGT == mymode){
					ending = ChckUtil.verifyLte(value, target, this.result, reason);
				}else    			
				if(CMPNum.NEQ == mymode){
					ending = ChckUtil.verifyNeq(value, target, this.result, reason);
				}				
				
    			if(!ending)
    			{
    				this.onVerifyError(57346, this.result.err);
    			}
			}
		}
		catch(Throwable throwed)
		{
			this.onVerifyError(57346, (throwed.getMessage()));
		}
	}
	
	public final void verifyNum(Number value, Number minval, Number maxval
		, CMPNum mymode
		, String... reason)
	{
		try
		{
			if(this.needNextVerify())
			{
				boolean ending = false;
				// INC is open at both ends, LINC closes the lower end, RINC the upper end and
				// LRINC both; with bounds 1 and 3, value 1 passes only LINC and LRINC.
				if(CMPNum.INC == mymode){
					ending = ChckUtil.verifyInc(value, minval, maxval, this.result, reason);
				}else
				if(CMPNum.LINC == mymode){
					ending = ChckUtil.verifyLInc(value, minval, maxval, this.result, reason);
				}else
				if(CMPNum.RINC == mymode){
					ending = ChckUtil.verifyRInc(value, minval, maxval, this.result, reason);
				}else
				if(CMPNum.LRINC == mymode){
					ending = ChckUtil.verifyLRInc(value, minval, maxval, this.result, reason);
				}				

    			if(!ending)
    			{
    				this.onVerifyError(57346, this.result.err);
    			}
				
			}            		
		}
		catch(Throwable throwed)
		{
			this.onVerifyError(57346, (throwed.getMessage()));
		}
	}
    
	public final void verifyZero(Number value
			, CMPNum mymode
			, String... reason)
	{
		// The literal 0 is boxed to an Integer target, so only two-operand modes apply; an
		// interval mode such as INC reaches no branch and is reported as a failure.
		verifyNum(value, 0, mymode, reason);
	}

    public final void verifyEnum(Integer value, String reason, int maxval)
    {
    	// Checks only value <= maxval: with maxval 5, 5 passes and 6 fails with a message built
    	// from reason, while any negative value passes.
    	verifyNum(value, maxval, CMPNum.LTE, reason);
    }

}
