/*
 * Modes for null and set-membership checks; the constructor discards each expression string.
 */
package com.brinotra.action.check;

/**
 * 其他对象验证
 */
public enum CMPAny
{
    NULL(   "x==null"   )
    ,NNULL(   "x!=null"   )
    
    ,INCLUDE(   "x (x1,x2,..)"   )
    ,EXCLUDE(   "x not (x1,x2,..)"   )
    ;
	CMPAny(String ex){}
}
