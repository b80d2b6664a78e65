/*
 * Start flag each consumer wrapper flips once before starting inner.
 */
package com.brinotra.taobao.metaq;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class QCSMDef
{
    protected AtomicBoolean   start;
}
