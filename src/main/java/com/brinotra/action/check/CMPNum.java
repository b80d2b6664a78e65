/*
 * Numeric comparison and interval modes; NGT and NLT restate LTE and GTE, and the constructor
 * discards its argument.
 */
package com.brinotra.action.check;

/**
 * 数字验证
 */
public enum CMPNum
{
    EQ(   "a=b"   )
    ,GT(  "a>b"   )
    ,LT(  "a<b"   )
    ,GTE( "a>=b"  )
    ,LTE( "a<=b"  )
    ,NEQ( "a!=b"  )
    ,NGT( "a<=b"  )
    ,NLT( "a>=b"   )
    
    ,INC("(a,b)"   )    
    ,LINC("[a,b)"   )
    ,RINC("(a,b]"   )
    ,LRINC("[a,b]" );
    
	CMPNum(String ex){}
}
