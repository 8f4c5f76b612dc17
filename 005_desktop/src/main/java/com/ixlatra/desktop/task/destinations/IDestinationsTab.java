package com.ixlatra.desktop.task.destinations;

/**
 * A tab of the destinations panel.
 */
public interface IDestinationsTab {

    /**
     * The panel is being hidden.
     *
     * @return false if the tab would rather stay shown
     */
    boolean hide();

    /**
     * Shows the computer as the selected one; 0 or less selects none.
     */
    void selectComputer(long guid);

    /**
     * Whether the computer is one of this tab's destinations.
     */
    boolean hasComputer(long guid);
}
