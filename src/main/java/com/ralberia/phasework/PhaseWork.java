/*
 * Base for phase steps on a WorkerEnv: subclasses must implement doWhen to return an AbcStage, and
 * doWork returns Next unless overridden.
 */
package com.ralberia.phasework;

import com.brirazo.clstype.JXMLDat;
import com.ralberia.Bootstrap;
import com.ralberia.WorkerEnv;

public abstract class PhaseWork extends WorkerEnv {

    public abstract AbcStage doWhen(JXMLDat context, Bootstrap setting);

    public NextResult doWork(JXMLDat context, Bootstrap setting){
        return NextResult.Next;
    }

}
