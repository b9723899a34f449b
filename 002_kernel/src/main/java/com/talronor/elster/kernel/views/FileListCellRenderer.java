/*
 * List cell renderer that shows only the file name for File entries and passes any other value
 * unchanged to the default renderer, which keeps its usual selection and focus look.
 */
package com.talronor.elster.kernel.views;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Zeigt von einer Datei in einer Liste nur den Dateinamen.
 */
public class FileListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // getName drops the directory part, so dir/a_v.txt appears as a_v.txt.
        Object text = (value instanceof File) ? ((File) value).getName() : value;
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
