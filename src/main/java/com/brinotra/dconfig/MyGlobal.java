/*
 * Holds three string values in one Spring singleton bean, so every component that looks it up from
 * the container reads and writes the same instance. Each value starts with a fixed default and
 * changes only through its setter.
 */
package com.brinotra.dconfig;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class MyGlobal
{
    public MyGlobal()
    {
    }

    public String getUg()
    {
        return this.ug;
    }

    public void setUg(String ug)
    {
        this.ug=ug;
    }

    public String getUx()
    {
        return this.ux;
    }

    public String getUy()
    {
        return this.uy;
    }

    public void setUx(String ux)
    {
        this.ux=ux;
    }

    public void setUy(String uy)
    {
        this.uy=uy;
    }

    private String ux="xfc";
    private String uy="cxf";

    private String ug="test";
}
