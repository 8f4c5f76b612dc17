package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.model.Model;
import com.renrilin.watcher.ISystemCheck;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers models that changed and notifies their observers at most once per period, so a model
 * updated many times in a burst redraws its observers once.
 */
public class ModelNotifyPoller implements ISystemCheck {

    private static final long PERIOD = 500;

    private final Set<Model> pending = new LinkedHashSet<Model>();

    public void add(Model model) {
        synchronized (pending) {
            pending.add(model);
        }
    }

    public void remove(Model model) {
        synchronized (pending) {
            pending.remove(model);
        }
    }

    public long getDelay() {
        return PERIOD;
    }

    public boolean performCheck() {
        final List<Model> models;
        synchronized (pending) {
            models = new ArrayList<Model>(pending);
            pending.clear();
        }
        for (Model m : models) {
            m.notifyUpdate();
        }
        return true;
    }
}
