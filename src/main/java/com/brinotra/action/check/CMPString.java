/*
 * String length modes; the IF variants let a null value pass, and the constructor discards each
 * expression string.
 */
package com.brinotra.action.check;

/**
 * 字符串验证
 */
public enum CMPString
{
    LEN(   "len()==x"   )
    ,IFLEN(   "*len()==x"   )
    
    ,MINLEN( "len()>=min"  )
    ,MAXLEN( "len()<=max"  )
    ,IFMINLEN( "*len()>=min"  )
    ,IFMAXLEN( "*len()<=max"  )
    
    ,RANGELEN( "min<=len()<=max" )
    ,IFRANGELEN( "min<=*len()<=max" )
    ;
    
	CMPString(String ex){}
}
