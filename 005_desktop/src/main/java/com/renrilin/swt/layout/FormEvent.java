/*
 * Defines the three form events and the one listener that receives them; each event carries only
 * its source, which for submit and modify events the form builders set to the widget involved.
 */
package com.renrilin.swt.layout;

/**
 * Events a form reports to its listeners: submitted, a control modified, or cancelled.
 */
public interface FormEvent {

    /**
     * The overloads are chosen at compile time by the event's static type, so an implementor must
     * handle all three even if it ignores some.
     */
    public interface Listener {

        void handleEvent(SubmitEvent event);

        void handleEvent(ModifyEvent event);

        void handleEvent(CancelEvent event);
    }

    public static class SubmitEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 2319484617437385066L;

        public SubmitEvent(Object source) {
            super(source);
        }
    }

    public static class ModifyEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = -4390851361305727418L;

        public ModifyEvent(Object source) {
            super(source);
        }
    }

    public static class CancelEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 5087151239641052394L;

        public CancelEvent(Object source) {
            super(source);
        }
    }
}
