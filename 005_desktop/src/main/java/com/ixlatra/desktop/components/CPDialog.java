/*
 * Abstract base for dialogs that use CPFont.DEFAULT and can report a collection of error objects
 * in a message box.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.Dialog;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;

public abstract class CPDialog extends Dialog {

    public CPDialog(Shell parent, String id, int style) {
        super(parent, id, style);
    }

    public CPDialog(Shell parent, String id) {
        super(parent, id);
    }

    public CPDialog(Shell parent) {
        super(parent);
    }

    @Override
    public Font getFont() {
        return CPFont.DEFAULT;
    }

    /**
     * Displays the errors in a message box.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        List<String> errorStrings = new ArrayList<String>();
        for (CPErrors.Error e : errors) {
            // Each error's id and parameters are turned into text by Errors.get, with the params
            // array passed as varargs.
            errorStrings.add(Errors.get(e.getId(), (Object[]) e.getParams()));
        }
        // An empty collection returns here without opening a box.
        boolean hasErrors = LangUtils.hasElements(errors);
        if (!hasErrors) {
            return;
        }

        // Messages are joined with single spaces into one paragraph, leaving a trailing space; the
        // box title is a single space.
        StringBuilder b = new StringBuilder();
        for (String e : errorStrings) {
            b.append(e).append(" ");
        }
        CPMessageBox mb = new CPMessageBox(this.getShell());
        mb.setTitle(" ").setMessage(b.toString());
        mb.open();
    }
}
