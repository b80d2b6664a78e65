/*
 * Static checks that VerifySupport dispatches to, plus membership checks it does not call. Each
 * check tests the value, and on failure calls result.error and returns false. The recorded message
 * is either the caller's reason text or a default naming the mode and operands. On success a check
 * returns result.succ, not a literal true, so once an earlier failure has cleared that shared
 * flag, a passing check still returns false. Numbers are compared as doubles, strings by
 * String.length, and membership by equals.
 */
package com.brinotra.action.check;

import com.brirazo.toolkits.StrsUtil;
import com.brirazo.toolkits.ViewUtil;

import jodd.util.StringUtil;

public class ChckUtil
{
	private ChckUtil(){}
    public static final boolean verifyEq(Number value, Number target
    		, CMPError result, String... reason)
    {
    	// Both operands become doubles, so longs beyond 2^53 can merge: 9007199254740993L and
    	// 9007199254740992L both convert to 9007199254740992.0 and pass EQ.
    	double dvalue = value.doubleValue();
    	double dtarget = target.doubleValue();
        // Double.compare orders -0.0 below 0.0, so EQ of 0.0 and -0.0 fails even though 0.0 ==
        // -0.0 is true.
        if(0 != Double.compare(dvalue, dtarget))
        {
        	if(reason.length > 0)
        	{
        		// Any reason strings replace the default message entirely; they are combined by
        		// StrsUtil.concat with "|" as its first argument.
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		// Default text, e.g. verifyEq(3, 4) records 数字比较[EQ](3,4)不满足.
        		buffer.append("数字比较[EQ](").append(value);
        		buffer.append(",").append(target + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }

    public static final boolean verifyGt(Number value, Number target
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	double dtarget = target.doubleValue();
    	// Fails unless value is strictly greater: target 5 rejects 5 and 4 but accepts 5.1.
    	if(Double.compare(dvalue, dtarget) <= 0)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[GT](").append(value);
        		buffer.append(",").append(target + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }

    public static final boolean verifyLt(Number value, Number target
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	double dtarget = target.doubleValue();
        // Equality also fails here, so value 5 against target 5 is rejected.
        if(Double.compare(dvalue, dtarget) >= 0)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[LT](").append(value);
        		buffer.append(",").append(target + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }

    public static final boolean verifyNeq(Number value, Number target
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	double dtarget = target.doubleValue();
        // Fails only when the doubles compare equal, so Integer 2 against Double 2.0 is rejected.
        if(0 == Double.compare(dvalue, dtarget))
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[NEQ](").append(value);
        		buffer.append(",").append(target + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }
    
    public static final boolean verifyGte(Number value, Number target
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	double dtarget = target.doubleValue();
        // Equality passes; only a strictly smaller value fails.
        if(Double.compare(dvalue, dtarget) < 0)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[GTE](").append(value);
        		buffer.append(",").append(target + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }

    public static final boolean verifyLte(Number value, Number target
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	double dtarget = target.doubleValue();
        // Mirror of verifyGte: equality passes and only a strictly larger value fails.
        if(Double.compare(dvalue, dtarget) > 0)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[LTE](").append(value);
        		buffer.append(",").append(target + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }
  
    
    public static final boolean verifyInc(Number value, Number minval, Number maxval
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	// Open interval: with min 1 and max 3, values such as 2 and 2.9 pass but 1 and 3 fail;
    	// when min >= max, every value fails.
    	if(dvalue <= minval.doubleValue()
        		|| dvalue >= maxval.doubleValue())
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[BTN](").append(value);
        		// Only maxval is printed through doubleValue, so verifyInc(5, 1, 3) records
        		// 数字比较[BTN](5,1,3.0)不满足.
        		buffer.append(",").append(minval).append(",").append(maxval.doubleValue() + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }

    public static final boolean verifyLInc(Number value, Number minval, Number maxval
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	// Half-open [min, max): a value equal to minval passes and one equal to maxval fails.
    	if(dvalue < minval.doubleValue()
        		|| dvalue >= maxval.doubleValue())
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		// Default text opens with "([" before the value, e.g. verifyLInc(3, 1, 3) records
        		// 数字比较[BTN]([3,1,3.0)不满足.
        		buffer.append("数字比较[BTN]([").append(value);
        		buffer.append(",").append(minval).append(",").append(maxval.doubleValue() + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }

    public static final boolean verifyRInc(Number value, Number minval, Number maxval
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	// Half-open (min, max]: a value equal to maxval passes and one equal to minval fails.
    	if(dvalue <= minval.doubleValue()
        		|| dvalue > maxval.doubleValue())
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[BTN](").append(value);
        		buffer.append(",").append(minval).append(",").append(maxval.doubleValue() + "])不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }

    public static final boolean verifyLRInc(Number value, Number minval, Number maxval
    		, CMPError result, String... reason)
    {
    	double dvalue = value.doubleValue();
    	// Closed [min, max]: both bounds pass, and only min > max rejects every value.
    	if(dvalue < minval.doubleValue()
        		|| dvalue > maxval.doubleValue())
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("数字比较[BTN]([").append(value);
        		buffer.append(",").append(minval).append(",").append(maxval.doubleValue() + "])不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }
    
    
    public static final boolean verifyEqNull(Object value
    		, CMPError result, String... reason)
    {
        // Passes only for null; the default message embeds the value's toString, e.g.
        // 对象[NULL](abc)不满足 for "abc".
        if(null != value)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("对象[NULL](").append(value);
        		buffer.append(")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        
        return result.succ;
    }
    
    public static final boolean verifyNeqNull(Object value
    		, CMPError result, String... reason)
    {
        // The default message here always reads 对象[N-NULL](null)不满足, since it is built only when
        // value is null.
        if(null == value)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("对象[N-NULL](").append(value);
        		buffer.append(")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
    }
    
    /**
     * Unlike the other checks, reason is a single String and the candidates are the varargs, in
     * the order value, reason, result, values.
     */
    public static final boolean verifyInclude(Object value, String reason, CMPError result,Object... values)
    {
    	boolean inc = false;
    	for(Object item : values)
    	{
    		// Matching calls item.equals(value), so a null entry throws NullPointerException, a
    		// null value matches no non-null entry, and Integer 1 does not match Long 1L.
    		if(item.equals(value)){inc=true;break;}
    	}
    	// An empty values array always fails here.
    	if(!inc)
    	{
    		// jodd StringUtil.isNotEmpty sends both a null and an empty reason to the default
    		// message.
    		if(StringUtil.isNotEmpty(reason))
    		{
    			return result.error(reason);
    		}
    		else
    		{
    			// The default message shows the candidates, as rendered by ViewUtil.print, inside
    			// brackets.
    			String target = ViewUtil.print(values);
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("集合比较[INC](").append(value);
        		buffer.append(",[").append(target + "])不满足");
        		return result.error(buffer.toString());	
    		}
    	}
    	return result.succ;
    }

    public static final boolean verifyExclude(Object value, String reason, CMPError result,Object... values)
    {
    	boolean inc = false;
    	for(Object item : values)
    	{
    		if(item.equals(value)){inc=true;break;}
    	}
    	// Inverse of verifyInclude: the same equals scan fails on the first match, and an empty
    	// values array always passes.
    	if(inc)
    	{
    		if(StringUtil.isNotEmpty(reason))
    		{
    			return result.error(reason);
    		}
    		else
    		{
    			String target = ViewUtil.print(values);
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("集合比较[EXC](").append(value);
        		buffer.append(",[").append(target + "])不满足");
        		return result.error(buffer.toString());	
    		}
    	}
    	return result.succ;
    }
    
    
    
    public static final boolean verifyEqLen(String value, int eqlen
			, CMPError result, String... reason)
	{
		// Null fails; length counts UTF-16 code units, so a character outside the Basic
		// Multilingual Plane counts as 2.
		if(null == value || value.length() != eqlen)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("字符串[LEN](").append(value);
        		buffer.append(",").append(eqlen + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}
    
    public static final boolean verifyIfEqLen(String value, int eqlen
			, CMPError result, String... reason)
	{
		// Null passes; only a non-null value of the wrong length fails, e.g. eqlen 3 rejects "ab"
		// and "abcd".
		if(null != value && value.length() != eqlen)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("字符串[IFLEN](").append(value);
        		buffer.append(",").append(eqlen + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}


    public static final boolean verifyMinLen(String value, int minlen
			, CMPError result, String... reason)
	{
		// Null fails even when minlen is 0 or negative.
		if(null == value || value.length() < minlen)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("字符串[MINL](").append(value);
        		buffer.append(",").append(minlen + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}
	
	public static final boolean verifyIfMinLen(String value, int minlen
			, CMPError result, String... reason)
	{
		// Null passes, while "" fails whenever minlen is above 0.
		if(null != value && value.length() < minlen)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("字符串[IFMINL](").append(value);
        		buffer.append(",").append(minlen + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}

	
	
    public static final boolean verifyMaxLen(String value, int maxlen
			, CMPError result, String... reason)
	{
		// Null fails, and a negative maxlen rejects every string.
		if(null == value || value.length() > maxlen)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("字符串[MAXL](").append(value);
        		buffer.append(",").append(maxlen + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}
	
	public static final boolean verifyIfMaxLen(String value, int maxlen
			, CMPError result, String... reason)
	{
		// Null passes whatever maxlen is.
		if(null != value && value.length() > maxlen)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("字符串[IFMAXL](").append(value);
        		buffer.append(",").append(maxlen + ")不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}

	
    public static final boolean verifyRangeLen(String value, int minlen, int maxlen
			, CMPError result, String... reason)
	{
		// Inclusive bounds: with minlen 2 and maxlen 4, lengths 2 to 4 pass; a minlen above maxlen
		// rejects every value, null included.
		if(null == value 
			|| value.length() > maxlen
			|| value.length() < minlen
			)
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		// Default text brackets the bounds, e.g. verifyRangeLen("a", 2, 4) records
        		// 字符串[RANGE](a,[2,4])不满足.
        		buffer.append("字符串[RANGE](").append(value);
        		buffer.append(",").append("[").append(minlen);
        		buffer.append("," + maxlen).append("])不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}
	
	public static final boolean verifyIfRangeLen(String value, int minlen, int maxlen
			, CMPError result, String... reason)
	{
		// Null short-circuits to a pass; a non-null value is held to the same inclusive bounds as
		// in verifyRangeLen.
		if(null != value 
			&& (value.length() > maxlen
			|| value.length() < minlen))
        {
        	if(reason.length > 0)
        	{
        		return result.error(StrsUtil.concat("|", reason));
        	}
        	else
        	{
        		StringBuilder buffer = new StringBuilder();
        		buffer.append("字符串[IFRANGE](").append(value);
        		buffer.append(",").append("[").append(minlen);
        		buffer.append("," + maxlen).append("])不满足");
        		return result.error(buffer.toString());	
        	}	
        }
        return result.succ;
	}
	
	
	
}
