/*
 * Labels the array shapes passed to SQLSpcall.nextInArray, which records each as ArrMode.<name>.
 */
package com.brirazo.orcl123.core;

public enum ArrMode 
{
	IntArr,
	NumArr,
	StrArr,
	IntList,
	NumList,
	StrList,
	IntArr2,
	NumArr2,
	StrArr2;
}
