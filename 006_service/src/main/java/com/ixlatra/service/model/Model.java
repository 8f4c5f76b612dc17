package com.ixlatra.service.model;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the service's models: observers register with addObserver and are told of each change through
 * notifyObservers. The observers are not saved with the model.
 */
public abstract class Model implements Serializable {

    private static final Logger log = Logger.getLogger(Model.class.getName());

    private static final long serialVersionUID = 4279633386386417851L;

    private transient List<IModelObserver> observers;

    private synchronized List<IModelObserver> getObservers() {
        if (observers == null) {
            observers = new CopyOnWriteArrayList<IModelObserver>();
        }
        return observers;
    }

    public void addObserver(IModelObserver observer) {
        List<IModelObserver> list = getObservers();
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(IModelObserver observer) {
        getObservers().remove(observer);
    }

    /**
     * Tells every observer that this model changed. An observer that throws is logged and the others are still told.
     */
    public void notifyObservers() {
        for (IModelObserver observer : getObservers()) {
            try {
                observer.modelChanged(this);
            } catch (Throwable t) {
                log.log(Level.WARNING, "Observer failed on change of " + getClass().getSimpleName() + ", " + t, t);
            }
        }
    }
}
