/*
 * Two constants, USTVA and ZM; the enum has no fields or behaviour.
 */
package com.talronor.elster.kernel.enums;

public enum Modul {
    USTVA,
    ZM
}
