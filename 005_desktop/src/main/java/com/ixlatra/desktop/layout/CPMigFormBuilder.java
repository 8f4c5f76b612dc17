/*
 * Builds MigLayout-based forms with the app's defaults: CPFont.DEFAULT as the font, a CPMigLayout
 * by default, and CP skins, fonts and colors for the widgets it creates. Each create method adds
 * its widget to this builder's composite and returns it. Layouts can be passed as an IMigLayout or
 * as layout, column and row constraint strings. Note labels are built inside a nested
 * CPGridFormBuilder, so they use a grid layout even within a Mig form.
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
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.IMigLayout;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Label;

public class CPMigFormBuilder extends MigFormBuilder {

    public CPMigFormBuilder(AppComposite composite) {
        // Without a layout argument the builder uses the free-form layout, whose column and row
        // constraints are empty.
        super(composite, CPMigLayout.createFreeForm(), CPFont.DEFAULT);
    }

    public CPMigFormBuilder(AppComposite composite, IMigLayout layout) {
        super(composite, layout, CPFont.DEFAULT);
    }

    public CPMigFormBuilder(AppComposite composite, String layout, String columns, String rows) {
        super(composite, layout, columns, rows, CPFont.DEFAULT);
    }

    /**
     * Sets the default top margin on the layout.
     */
    public void addDefaultMargins() {
        // Only the top margin is set, to "15"; the other three sides are passed as null.
        layout().margin("15", null, null, null);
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
        // Only a name with a value is set as the loader's text.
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
        if (skin == null) {
            // A null skin falls back to the "progress_active" skin.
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
        // Returns a child composite with the two labels in a compact grid: for a label name of
        // "port", labels from "port" and "portNote", the second in a small faded font.
        final AppComposite composite = createChild();
        GridFormBuilder form = new CPGridFormBuilder(composite);
        form.layout().compact();
        form.createLabel(labelName);
        final Label lbl = form.createLabel(labelName + "Note");
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return composite;
    }

    @Override
    public HorizontalRule createHorizontalRule() {
        // The superclass builds and sizes the rule; only its color is set here.
        final HorizontalRule hr = super.createHorizontalRule();
        hr.setColor(CPColor.HORIZONTAL_RULE);
        return hr;
    }

    @Override
    public HorizontalRule createHorizontalRule(int span) {
        // Like the no-argument version, but the superclass makes the rule span the given number of
        // cells.
        final HorizontalRule hr = super.createHorizontalRule(span);
        hr.setColor(CPColor.HORIZONTAL_RULE);
        return hr;
    }
}
