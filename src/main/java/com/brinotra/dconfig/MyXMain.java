/*
 * Boots the framework with a null argument, then looks up the shared MyGlobal bean from Spring and
 * prints its ux and ug values.
 */
package com.brinotra.dconfig;

import com.brirazo.toolkits.special.JSpring;
import com.ralberia.Bootstrap;

public class MyXMain
{
    public static void main(String[] args)
    {
        Bootstrap.THEONE.bootSystem(null);

        MyGlobal call=JSpring.sgetBean(MyGlobal.class);
        System.out.println(call.getUx());
        System.out.println(call.getUg());
    }
}
