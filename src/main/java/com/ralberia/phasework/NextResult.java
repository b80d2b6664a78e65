/*
 * Outcomes of PhaseWork.doWork; its default returns Next.
 */
package com.ralberia.phasework;

public enum NextResult {
    Next,
    Halt,
    Exit,
    Retry,
    ;
}
