package com.ixlatra.desktop.utils;

import org.eclipse.swt.graphics.Color;

/**
 * Colours of a message item: its fill, its border and the colours of its title and body text.
 */
public class MessageItemStyle {

    private final Color fillColor;
    private final Color borderColor;
    private final Color titleColor;
    private final Color bodyColor;

    public MessageItemStyle(Color fillColor, Color borderColor, Color titleColor, Color bodyColor) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public Color getBodyColor() {
        return bodyColor;
    }
}
