/*
 * Builds form-layout screens on an AppComposite with the app's own defaults: CPFormLayoutBuilder
 * for the layout, CPFormLayoutDataBuilder for per-control layout data, CPFont.DEFAULT as the font,
 * and CP skins and colors for buttons, progress bars and rules. Each create method adds a widget
 * to the builder's composite and returns it so callers can adjust it further. createForm nests a
 * child composite under a fresh CPFormBuilder, so nested forms get the same defaults.
 */
package com.ixlatra.desktop.layout;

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
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Text;

public class CPFormBuilder extends FormBuilder {

    public CPFormBuilder(AppComposite composite) {
        // Both constructors end in the two-argument one, so the layout and layout-data builders
        // are set up in one place.
        this(composite, CPFont.DEFAULT);
    }

    public CPFormBuilder(AppComposite composite, Font font) {
        super(composite, new CPFormLayoutBuilder(composite), font);
        // Installed after the super call, so layout data made later by this builder comes from the
        // CP data builder.
        setFormLayoutDataBuilder(new CPFormLayoutDataBuilder());
    }

    public FormBuilder createForm(String id, int style) {
        final AppComposite c = createChild(id, style);
        // The nested builder uses the default font, not the font this builder was given.
        final FormBuilder form = new CPFormBuilder(c);
        return form;
    }

    public Text createTextInput(int width) {
        final Text textInput = createTextInput();
        // Height is fixed at 18 and only the width varies, so createTextInput(120) gives a 120 by
        // 18 field.
        layout(textInput).size(width, 18);
        return textInput;
    }

    public Text createPasswordInput(int width) {
        final Text textInput = createPasswordInput();
        // Sized like createTextInput(int): the caller's width and a height of 18.
        layout(textInput).size(width, 18);
        return textInput;
    }

    /**
     * CP-specific horizontal rule with a fixed height.
     */
    public HorizontalRule createHorizontalRule() {
        // Made directly on the composite rather than through the superclass, with the rule color
        // and a height of 3 set here.
        final HorizontalRule hr = new HorizontalRule(getComposite());
        hr.setColor(CPColor.HORIZONTAL_RULE);
        hr.setHeight(3);
        return hr;
    }

    public SubmitForm createSubmitRow(String submitButton) {
        // The single-argument form uses UNDO as the cancel mode.
        return createSubmitRow(submitButton, SubmitForm.CancelMode.UNDO);
    }

    public SubmitForm createSubmitRow(String submitButton, SubmitForm.CancelMode cancelButton) {
        return new SubmitForm(getComposite(), submitButton, cancelButton);
    }

    public ImageButton createImageButton(String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    public ImageButton createSubmitImageButton(String skinName) {
        // Built the same way as createImageButton, with no extra setup for the submit role.
        final ImageButton button = createImageButton(CPImage.getButtonSkin(skinName));
        return button;
    }

    @Override
    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        // A null skin falls back to the "progress_active" skin, so callers may pass null for the
        // standard look.
        if (skin == null) {
            skin = CPImage.getProgressSkin("progress_active");
        }
        final ProgressBar bar = super.createProgress(skin, style);
        return bar;
    }

    public Loader createLoader(String name, Object... objects) {
        final Loader l = new Loader(getComposite());
        // Text is set only when the name has a value; otherwise the loader is returned without
        // text.
        if (LangUtils.hasValue(name)) {
            l.setText(name, objects);
        }
        return l;
    }

    public FileLink createFileLink() {
        // launchParent defaults to false.
        return createFileLink(false);
    }

    public FileLink createFileLink(boolean launchParent) {
        final FileLink link = new FileLink(getComposite(), launchParent);
        // Gives the link this builder's font, so it matches the other widgets it creates.
        link.setFont(this.getFont());
        return link;
    }
}
