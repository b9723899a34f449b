/*
 * Makes a test copy of a file: callers run copyAsTestFile first, then getTestFile returns the
 * copy.
 */
package com.talronor.elster.kernel.models;

import java.io.File;

public interface ElsterTestfileMaker {
    void copyAsTestFile() throws Exception;
    File getTestFile() throws Exception;
}
