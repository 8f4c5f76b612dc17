/*
 * Places controls in a GridLayout through a GridLayoutBuilder and hands out GridLayoutDataBuilders
 * for single controls. Builders from createInstance and for nested forms are made by reflection
 * from the class registered with LangUtils, so an application's subclass is used for every form. A
 * nested form first gets a child composite from createChild, then a builder on it, then its column
 * count.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * A form in a GridLayout: controls fill the cells row by row in the order they are created.
 */
public class GridFormBuilder extends AbstractFormBuilder {

    /**
     * Shared by every layout() call; it holds the grid settings of this form's composite.
     */
    private final GridLayoutBuilder layoutBuilder;

    public GridFormBuilder(AppComposite composite) {
        this(composite, (Font) null);
    }

    public GridFormBuilder(AppComposite composite, Font font) {
        this(composite, new GridLayoutBuilder(composite), font);
    }

    public GridFormBuilder(AppComposite composite, GridLayoutBuilder layoutBuilder, Font font) {
        super(composite, font);
        this.layoutBuilder = layoutBuilder;
    }

    /**
     * A builder of the class registered for GridFormBuilder (LangUtils.registerImpl), so an
     * application's own builder is used throughout; GridFormBuilder when none is registered.
     */
    public static GridFormBuilder createInstance(AppComposite composite) {
        // Needs a public constructor taking one AppComposite; a form made this way has no font of
        // its own.
        final Class<?> impl = LangUtils.getImplClass(GridFormBuilder.class, GridFormBuilder.class);
        try {
            final Constructor<?> c = impl.getConstructor(AppComposite.class);
            return (GridFormBuilder) c.newInstance(composite);
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown inside the constructor,
            // becomes an IllegalStateException.
            throw new IllegalStateException("Unable to create " + impl.getName() + ", " + e, e);
        }
    }

    public GridLayoutBuilder layout() {
        return layoutBuilder;
    }

    public GridLayoutDataBuilder layout(Control c) {
        // A new data builder on each call; none is kept here.
        return new GridLayoutDataBuilder(c);
    }

    public GridLayoutDataBuilder layout(AbstractFormBuilder form) {
        return layout(form.getComposite());
    }

    @Override
    protected void setWidth(Control control, int width) {
        layout(control).size(width, SWT.DEFAULT);
    }

    public GridFormBuilder createForm() {
        // One column: every control gets a row of its own.
        return createForm(1);
    }

    public GridFormBuilder createForm(int columns) {
        return createForm(null, columns, SWT.NONE);
    }

    public GridFormBuilder createForm(int columns, int style) {
        return createForm(null, columns, style);
    }

    public GridFormBuilder createForm(String id, int columns) {
        return createForm(id, columns, SWT.NONE);
    }

    /**
     * A nested form in a new child composite.
     */
    public GridFormBuilder createForm(String id, int columns, int style) {
        final AppComposite c = createChild(id, style);
        final GridFormBuilder form = newForm(c);
        // The column count is set after construction, on the child's own GridLayoutBuilder.
        form.layout().columns(columns);
        return form;
    }

    private GridFormBuilder newForm(AppComposite c) {
        final Class<?> impl = LangUtils.getImplClass(GridFormBuilder.class, GridFormBuilder.class);
        final Constructor<?> ctor;
        try {
            // Prefers the (AppComposite, Font) constructor so that the nested form inherits this
            // form's font.
            ctor = impl.getConstructor(AppComposite.class, Font.class);
        } catch (NoSuchMethodException e) {
            // Fallback for a registered class without that constructor: createInstance uses the
            // single-argument one, so the nested builder has no font, though its composite got one
            // from createChild's init.
            return createInstance(c);
        }
        try {
            return (GridFormBuilder) ctor.newInstance(c, getFont());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create " + impl.getName() + ", " + e, e);
        }
    }
}
