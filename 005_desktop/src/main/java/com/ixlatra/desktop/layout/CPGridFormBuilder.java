/*
 * Builds grid-layout forms with the app's defaults: CPGridLayoutBuilder for the grid,
 * CPGridLayoutDataBuilder for each control's layout data, CPFont.DEFAULT as the base font, and CP
 * skins, fonts and colors for the widgets it creates. Each create method adds its widget to this
 * builder's composite and returns it. createForm and createNoteLabel nest child composites under
 * new CPGridFormBuilder instances, so nested grids share the same defaults. The main method is a
 * small manual test that lays out a few inputs and labels in a window.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CPGridFormBuilder extends GridFormBuilder {

    public CPGridFormBuilder(AppComposite composite) {
        // Delegates so the layout builder is set up in one place.
        this(composite, CPFont.DEFAULT);
    }

    public CPGridFormBuilder(AppComposite composite, Font font) {
        super(composite, new CPGridLayoutBuilder(composite), font);
    }

    @Override
    public TextComposite createTextComposite(String text, Object... textParams) {
        // The bold, italic and bold-italic variants all come from the "font.default" key, so
        // styled runs match the regular font.
        return createTextComposite(text, CPFont.DEFAULT, CPFont.getBold("font.default"), CPFont.getItalic("font.default"),
            CPFont.getBoldItalic("font.default"), textParams);
    }

    public GridFormBuilder createForm(String id, int columns, int style) {
        final AppComposite c = createChild(id, style);
        final GridFormBuilder form = new CPGridFormBuilder(c);
        // The column count is set on the nested layout after the child is made; the nested builder
        // uses the default font.
        form.layout().columns(columns);
        return form;
    }

    @Override
    public GridLayoutDataBuilder layout(Control c) {
        // A null control still gets a data builder, just one not tied to any control.
        if (c != null) {
            return new CPGridLayoutDataBuilder(c);
        } else {
            return new CPGridLayoutDataBuilder();
        }
    }

    public SubmitForm createSubmitRow(String submitButton) {
        // The single-argument form uses UNDO as the cancel mode.
        return createSubmitRow(submitButton, SubmitForm.CancelMode.UNDO);
    }

    public SubmitForm createSubmitRow(String submitButton, SubmitForm.CancelMode cancelMode) {
        return new SubmitForm(getComposite(), submitButton, cancelMode);
    }

    public Loader createLoader(String name) {
        final Loader l = new Loader(getComposite());
        // Unlike the form-layout builder, no format arguments are passed with the name; empty
        // names leave the loader without text.
        if (LangUtils.hasValue(name)) {
            l.setText(name);
        }
        return l;
    }

    public ImageButton createImageButton(String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    public ImageButton createSubmitImageButton(String skinName) {
        // Built the same way as createImageButton.
        final ImageButton button = createImageButton(CPImage.getButtonSkin(skinName));
        return button;
    }

    @Override
    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        // A null skin falls back to the "progress_active" skin.
        if (skin == null) {
            skin = CPImage.getProgressSkin("progress_active");
        }
        return super.createProgress(skin, style);
    }

    public FileLink createFileLink() {
        final FileLink link = new FileLink(getComposite());
        // The link uses this builder's font.
        link.setFont(this.getFont());
        return link;
    }

    @Override
    public LabeledText createLabeledText(String labelText) {
        final LabeledText text = super.createLabeledText(labelText);
        // Label text of labeled fields is shown in the small font.
        text.setLabelFont(CPFont.SMALL);
        return text;
    }

    public BandwidthSelector createBandwidthSelector() {
        // The selector is given this builder's font and its change listener.
        final BandwidthSelector selector = new BandwidthSelector(getComposite(), getFont(), getChangeListener());
        return selector;
    }

    public AppComposite createNoteLabel(String labelName) {
        // Returns a child composite holding two stacked labels in a compact grid; for a label name
        // of "port" the labels are made from "port" and "portNote", and the second is styled as a
        // small faded note.
        final AppComposite composite = createChild();
        GridFormBuilder form = new CPGridFormBuilder(composite);
        form.layout().compact();
        form.createLabel(labelName);
        final Label lbl = form.createLabel(labelName + "Note");
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return composite;
    }

    /**
     * Opens a 100 by 130 window with three text inputs and three labels in a compact grid, for
     * checking the layout by eye.
     */
    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout().compact();

        form.createTextInput();
        form.createTextInput();
        form.createLabel("!TEST");
        form.createLabel("!TEST");
        // A label with no text, placed between the test labels and the last input.
        form.createLabel();
        form.createTextInput();

        app.getShell().setSize(100, 130);
        app.run();
    }

}
