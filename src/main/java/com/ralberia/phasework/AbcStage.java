/*
 * Stages that PhaseWork.doWhen returns, declared in order from Inited to ReadyDone.
 */
package com.ralberia.phasework;

public enum AbcStage {

    Inited,
    Context, //确认上下文

    Prepared,
    Recovered,
    ReadyDone,


    ;

}
