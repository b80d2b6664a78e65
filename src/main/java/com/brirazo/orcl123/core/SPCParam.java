package com.brirazo.orcl123.core;

class SPCParam 
{
    int    index;
    String pvkey;   // 参数名称
    Object input;   // 输入参数值
    Object result;  // 输出参数值
    boolean setout; // true:ReturnResult false:SymbolParam
    boolean binded; // true:已绑出 false:待绑定
}
