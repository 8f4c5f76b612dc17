/*
 * Holds shared pixel constants for margins, spacing, name-field widths and window sizes, with some
 * values chosen per operating system when the interface is first loaded.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.graphics.Point;

public interface CPLayout {

    static final int MARGIN = 15;
    /**
     * The tabs top margin is 5 on Macintosh and 15 elsewhere; text spacing below is 2 versus 6,
     * button spacing 0 versus 4.
     */
    static final int MARGIN_TOP_TABS = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
    static final int MAC_LABEL_INDENT = 4;

    static final int SPACING_LABELS = 15;
    static final int SPACING_TEXT = SystemProperties.isOs(Os.Macintosh) ? 2 : 6;
    static final int SPACING_BUTTONS = SystemProperties.isOs(Os.Macintosh) ? 0 : 4;
    static final int SPACING_STANDARD = 8;
    static final int SPACING_SMALL = 2;

    static final int NAME_WIDTH_IN_CHARACTERS = 20;
    static final int NAME_WIDTH_IN_CHARACTERS_WIDER = 40;

    /**
     * Pixel widths for names, beside the character counts above.
     */
    static final int NAME_WIDTH_IN_PIXELS = 137;
    static final int NAME_WIDTH_IN_PIXELS_WIDER = 180;

    static final Point WINDOW_SIZE = new Point(800, 610);
    static final int LEFT_COLUMN_WIDTH = 200;
    static final int LEFT_COLUMN_WIDTH_SMALL = 55;
    /**
     * Minimum window size, 100 pixels smaller than WINDOW_SIZE in each direction.
     */
    static final Point WINDOW_MINIMUM_SIZE = new Point(700, 510);

}
