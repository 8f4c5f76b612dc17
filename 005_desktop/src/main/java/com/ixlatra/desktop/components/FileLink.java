/*
 * A composite holding a wrapping hyperlink that shows a formatted form of a file path. Clicking it
 * runs a LaunchFileBrowserAction through ActionManager, either on that path or, when launchParent
 * is set, on its parent directory. setFile stores the raw path that the click uses and rewrites
 * the link text; null clears the text.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class FileLink extends Composite {

    /**
     * Fixed at construction; decides whether a click opens the file's path or its parent
     * directory.
     */
    private final boolean launchParent;
    private final Link link;

    private String file;

    public FileLink(Composite parent) {
        // With no style given, the parent's own style is reused for this composite.
        this(parent, false, parent.getStyle());
    }

    public FileLink(Composite parent, boolean launchParent) {
        this(parent, launchParent, parent.getStyle());
    }

    public FileLink(Composite parent, int style) {
        this(parent, false, style);
    }

    public FileLink(Composite parent, boolean launchParent, int style) {
        super(parent, style);
        // The listener reads self.file at click time, so paths set later by setFile are the ones
        // that get opened.
        final FileLink self = this;
        this.launchParent = launchParent;
        new GridLayoutBuilder(this).compact();
        link = new Link(this, SWT.WRAP);
        new GridLayoutDataBuilder(link).fill(true, true);
        link.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String f = self.file;
                if (self.launchParent) {
                    // For example, "C:/docs/a.txt" opens "C:/docs".
                    f = new File(f).getParent();
                }
                ActionManager.run(new LaunchFileBrowserAction(f));
            }
        });
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The inner Link keeps its own font, so it has to be set here as well.
        link.setFont(font);
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
        if (this.file != null) {
            String name = CPFormatter.getPath(this.file);
            // Only the formatted name goes into the anchor; the click ignores the anchor text and
            // uses the stored path.
            link.setText("<a>" + name + "</a>");
        } else {
            link.setText("");
        }
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        FileLink link = new FileLink(app, false);
        link.setFile("C:/Documents and Settings/user/");
        app.getShell().setSize(400, 300);
        app.run();
    }

}
