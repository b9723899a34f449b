package com.talronor.elster.kernel.elsterxml.ustva;

/** Verze formátu struktury zprávy: */
public enum StructureFormat {
    /**
     * create compares against these constants to choose the namespace, attributes and child order.
     */
    FORMAT_UNTIL_2020, 
    FORMAT_2021
}
