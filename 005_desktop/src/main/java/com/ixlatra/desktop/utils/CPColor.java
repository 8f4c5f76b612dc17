/*
 * Defines the shared SWT colors for the desktop UI as interface constants, created when CPColor is
 * first initialized. Role constants mostly alias a small palette in _CommonColor, so several roles
 * share one Color instance; HARD_BLACK_TEXT and SOFT_BLACK_TEXT, for instance, are both the
 * 38,38,38 gray. Because WHITE and BLACK call getSystemColor on Display.getCurrent(), which
 * returns null off the UI thread, the first access must happen on a thread that owns a Display, or
 * initialization fails.
 */
package com.ixlatra.desktop.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public interface CPColor {

    /**
     * Base palette that the CPColor constants refer to. Initializing CPColor initializes every one
     * of its fields, so the first use of any CPColor constant creates all of these colors.
     */
    static interface _CommonColor {
        /**
         * WHITE and BLACK are system colors owned by the Display, while the other entries here are
         * newly allocated Color objects.
         */
        public static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        /** Note that system color SWT.COLOR_BLUE will return DARK Blue, not light blue **/
        public static final Color LIGHT_BLUE = new Color(Display.getCurrent(), 212, 234, 239);

        public static final Color SOFT_BLACK = new Color(Display.getCurrent(), 38, 38, 38);
        public static final Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
        public static final Color DARK_GRAY = new Color(Display.getCurrent(), 77, 77, 77);
        public static final Color GRAY = new Color(Display.getCurrent(), 127, 127, 127);
        public static final Color LIGHT_GRAY = new Color(Display.getCurrent(), 190, 190, 190);
        public static final Color LIGHTEST_GRAY = new Color(Display.getCurrent(), 238, 238, 238);
    };

    // Black <-> Grey

    public static final Color BACKGROUND = _CommonColor.WHITE;

    /**
     * SOFT_BLACK_TEXT and HARD_BLACK_TEXT resolve to the same Color object.
     */
    public static final Color SOFT_BLACK_TEXT = _CommonColor.SOFT_BLACK;

    public static final Color HARD_BLACK_TEXT = _CommonColor.SOFT_BLACK;

    public static final Color FADED_TEXT = _CommonColor.GRAY;

    public static final Color ERROR_TEXT = new Color(Display.getCurrent(), 200, 0, 0); // red

    public static final Color ERROR_TEXT_INPUT = new Color(Display.getCurrent(), 255, 171, 171); // lighter red

    public static final Color HORIZONTAL_RULE = _CommonColor.LIGHT_GRAY;

    /**
     * TASK, MESSAGE_HEADER_TEXT and PORTLET_TITLE also share the SOFT_BLACK instance, so changing
     * the palette entry changes all of them.
     */
    public static final Color TASK = _CommonColor.SOFT_BLACK;

    public static final Color MESSAGE_HEADER_TEXT = _CommonColor.SOFT_BLACK;

    public static final Color MESSAGE_BODY_TEXT = _CommonColor.BLACK;

    // White <-> Blue

    public static final Color MESSAGE_WELCOME_BG = _CommonColor.LIGHT_BLUE;

    // Blue <-> Yellow

    public static final Color MESSAGE_DEFAULT_BG = new Color(Display.getCurrent(), 227, 227, 227); // grey

    public static final Color MESSAGE_ERROR_BG = new Color(Display.getCurrent(), 255, 255, 225); // light yellow

    public static final Color MESSAGE_ERROR_BORDER = new Color(Display.getCurrent(), 246, 241, 179); // yellow

    // Blue

    public static final Color MESSAGE_LICENSE_HEADER_TEXT = new Color(Display.getCurrent(), 0x1E, 0x85, 0x9F);

    public static final Color MESSAGE_LICENSE_BG = new Color(Display.getCurrent(), 211, 238, 245);

    // Misc.

    public static final Color PORTLET_TITLE = _CommonColor.SOFT_BLACK;

    /**
     * The portlet border and the horizontal rule share LIGHT_GRAY (190,190,190).
     */
    public static final Color PORTLET_BORDER = _CommonColor.LIGHT_GRAY;

    public static final Color LORBETEC_LOGIN_TITLE_GREEN = new Color(Display.getCurrent(), 117, 149, 74);

    public static final Color LORBETEC_LOGIN_TITLE_BLUE = new Color(Display.getCurrent(), 31, 63, 114);

    public static final Color LORBETEC_DARK_GREEN = new Color(Display.getCurrent(), 13, 73, 29);

    public static final Color LORBETEC_GREEN = new Color(Display.getCurrent(), 120, 155, 26);

    public static final Color WARNING_YELLOW = new Color(Display.getCurrent(), 244, 180, 1);

    public static final Color HISTORY_WARNING_YELLOW = new Color(Display.getCurrent(), 204, 140, 1);

    public static final Color SEVERE_RED = new Color(Display.getCurrent(), 225, 0, 0);

    public static final Color PIE_GRAPH_USED_SPACE = new Color(Display.getCurrent(), 127, 191, 31);

    public static final Color PIE_GRAPH_UNUSED_SPACE = new Color(Display.getCurrent(), 185, 220, 205);

    public static final Color DESTINATIONS_BG = new Color(Display.getCurrent(), 112, 184, 89);

    public static final Color DESTINATIONS_TITLE_BG = new Color(Display.getCurrent(), 192, 221, 170);

    public static final Color INVITE_PANEL_BG = new Color(Display.getCurrent(), 243, 244, 234);

    /**
     * Same instance as MESSAGE_WELCOME_BG.
     */
    public static final Color CPC_DESTINATION_COST_PORTLET = _CommonColor.LIGHT_BLUE;

    /**
     * Equal red, green and blue values give a neutral near-white gray.
     */
    public static final Color MAC_SETTINGS_BACKGROUND = new Color(Display.getCurrent(), 0xf8, 0xf8, 0xf8);

    /**
     * Colors for the backup destination list panel. This nested interface is initialized on its
     * own first access, and every one of its entries comes from _CommonColor. ALPHA and BORDER are
     * both the 238 gray.
     */
    public static interface BackupDestinationListPanelColor {
        public static final Color ALPHA = _CommonColor.LIGHTEST_GRAY;

        public static final Color BORDER = _CommonColor.LIGHTEST_GRAY;

        public static final Color TITLE = _CommonColor.SOFT_BLACK;

        public static final Color NAME = _CommonColor.SOFT_BLACK;

        public static final Color ADD_DESTINATION = _CommonColor.DARK_GRAY;
    }

}
