/*
 * Plain holder of the func, modl and vern values written into Flume records, built either from a
 * FlumeAction annotation or from strings.
 */
package com.brinotra.taobao.dubbo;

public class FlumeSetting
{
    public String func,vern,modl;
    
	public String func()
    {
        return func;
    }

	public String modl()
    {
	    return modl;
	}
    
    public String vern()
    {
        return vern;
    }
    
    static FlumeSetting of(FlumeAction act)
    {
        FlumeSetting _new = new FlumeSetting();
        _new.vern = act.vern();
        _new.func = act.func();
        _new.modl = act.modl();
        return _new;
    }
    
    static FlumeSetting of(String func)
    {
        return of(func,"module");
    }
    
    static FlumeSetting of(String func,String modl)
    {
        return of(func,modl,"1.0.0");
    }
    
    /**
     * A null modl or vern falls back to "module" or "1.0.0", the same defaults as FlumeAction;
     * func is stored as given, even when null.
     */
    static FlumeSetting of(String func,String modl,String vern)
    {
        FlumeSetting _new = new FlumeSetting();
            _new.func = func;
            if(modl!=null)
            _new.modl = modl;else _new.modl = "module";
            if(vern!=null)
            _new.vern = vern;else _new.vern = "1.0.0";
        return _new;
    }
    
}
