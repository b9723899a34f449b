package com.talronor.elster.kernel.models;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Basis der Modelle, die ihre Änderungen als PropertyChangeEvent melden.
 */
public abstract class AbstractModel {

    protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }
}
