/*
 * A composite that paints a rounded fill, a border and a title from its style fields. It reports a
 * client area shrunk by the border and title, and a trim grown by the same amounts, so layouts
 * place children inside the border and below the title. Setters that change those insets (title,
 * title font, border width) re-layout and redraw. Colour setters only redraw.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A group box whose border, fill and title can be styled. The title sits inside the top of the
 * border; children are laid out in the area below it.
 */
public class StyleableGroup extends AppComposite {

    /**
     * Corner arc diameter in pixels, used for both the fill and the border.
     */
    private static final int ARC = 8;
    private static final int TITLE_PADDING = 6;

    private String title;
    private Font titleFont;
    private Color titleColor;
    private Color borderColor;
    private Color fillColor;
    private int borderWidth = 1;

    public StyleableGroup(Composite parent) {
        // Reuses the parent's id when the parent is an AppComposite, else passes null.
        this(parent, parent instanceof AppComposite ? ((AppComposite) parent).getId() : null, SWT.NONE);
    }

    public StyleableGroup(Composite parent, String id, int style) {
        super(parent, id, style | SWT.DOUBLE_BUFFERED);
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                paint(e.gc);
            }
        });
    }

    private void paint(GC gc) {
        // Uses the superclass area because this class's own getClientArea returns the inset area,
        // while painting needs the whole control.
        final Rectangle area = super.getClientArea();
        // Shifts the rectangle by half the line width so that a thick border, which is stroked
        // around its path, stays within the control.
        final int half = borderWidth / 2;
        gc.setAntialias(SWT.ON);
        if (fillColor != null) {
            gc.setBackground(fillColor);
            gc.fillRoundRectangle(half, half, area.width - borderWidth, area.height - borderWidth, ARC, ARC);
        }
        if (borderWidth > 0) {
            gc.setLineWidth(borderWidth);
            gc.setForeground(borderColor != null ? borderColor : getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
            gc.drawRoundRectangle(half, half, area.width - borderWidth, area.height - borderWidth, ARC, ARC);
        }
        if (hasTitle()) {
            gc.setFont(getTitleFont());
            gc.setForeground(titleColor != null ? titleColor : getForeground());
            // The title starts borderWidth + 6 pixels from the left and borderWidth + 3 pixels
            // from the top.
            gc.drawText(title, borderWidth + TITLE_PADDING, borderWidth + TITLE_PADDING / 2, true);
        }
    }

    private boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    private Font getTitleFont() {
        return titleFont != null ? titleFont : getFont();
    }

    /**
     * Measures the title with a temporary GC in the title font and adds 3 pixels. The finally
     * block disposes the GC even if measuring throws. This runs on each getClientArea and
     * computeTrim call.
     */
    private int getTitleHeight() {
        if (!hasTitle()) {
            return 0;
        }
        final GC gc = new GC(this);
        try {
            gc.setFont(getTitleFont());
            return gc.textExtent(title).y + TITLE_PADDING / 2;
        } finally {
            gc.dispose();
        }
    }

    /**
     * The area inside the border and below the title.
     */
    @Override
    public Rectangle getClientArea() {
        final Rectangle area = super.getClientArea();
        // Example: border 1 and a title 15 pixels high give a title height of 18 and a top inset
        // of 19, so a 200x100 area becomes (1, 19, 198, 80).
        final int top = borderWidth + getTitleHeight();
        // Math.max keeps the sizes from going negative when the control is smaller than its
        // insets.
        return new Rectangle(area.x + borderWidth, area.y + top, Math.max(0, area.width - 2 * borderWidth),
                             Math.max(0, area.height - top - borderWidth));
    }

    @Override
    public Rectangle computeTrim(int x, int y, int width, int height) {
        final Rectangle trim = super.computeTrim(x, y, width, height);
        // Adds the same insets that getClientArea removes, so a size computed from the children
        // leaves room for the border and the title.
        final int top = borderWidth + getTitleHeight();
        return new Rectangle(trim.x - borderWidth, trim.y - top, trim.width + 2 * borderWidth,
                             trim.height + top + borderWidth);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
        changed();
    }

    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
        redraw();
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        redraw();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        changed();
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        redraw();
    }

    private void changed() {
        // A re-layout is needed because the title and border width move the client area.
        layout(true);
        redraw();
    }
}
