/*
 * Pairs a message test with the hint text shown when it matches.
 */
package com.talronor.elster.kernel.hints;

public interface IHint {

    boolean canHandleMessage(String message);
    String getHint();

}
