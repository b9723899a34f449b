/*
 * Enumerates two direct-input kinds, USTDV and USTSV, carrying no further data.
 */
package com.talronor.elster.kernel.enums;

public enum DirectInputUStXX {
    USTDV,
    USTSV
}
