/*
 * Creates the controls of one form inside a single composite and turns their SWT events into form
 * events. Most factory methods build a control through init, which applies the builder's font, and
 * the input kinds register the shared changeListener, whose every callback ends in fireModify;
 * single-line text and password inputs also fire a submit on default selection. Listeners are kept
 * in one list without duplicates and are called on a copy of it. Subclasses decide placement by
 * implementing setWidth and through their own layout helpers. A control gets the font and colour
 * in effect when it is created; setColor is not pushed to existing controls, and setFont changes
 * only the composite itself.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the controls of a form into one composite, in the builder's font and colour, with their
 * texts looked up by key. Every input it creates reports changes to the form's listeners as a
 * ModifyEvent (with the control as source); Enter in a text input reports a SubmitEvent.
 * Subclasses add the layout.
 */
public abstract class AbstractFormBuilder {

    /**
     * The parent of every control created here; it also supplies the text lookup and the id from
     * which child ids are built.
     */
    private final AppComposite composite;
    /**
     * May be null, in which case init leaves each control with its default font.
     */
    private Font font;
    /**
     * Null means labels, links, read-only texts and custom texts keep their default foreground.
     */
    private Color color;

    /**
     * Kept free of duplicates by addListeners, so a listener is called once per event however
     * often it was added.
     */
    private final List<FormEvent.Listener> listeners = new ArrayList<FormEvent.Listener>();

    /**
     * One instance shared by all inputs, so getChangeListener can hand the same object to other
     * controls; text, combo, spinner and password prompt use its modify callback, buttons, lists
     * and date pickers its selection callbacks.
     */
    private final ControlChangeListener changeListener = new ControlChangeListener() {
        public void modifyText(ModifyEvent e) {
            handleModify(e);
        }

        public void widgetSelected(SelectionEvent e) {
            handleModify(e);
        }

        public void widgetDefaultSelected(SelectionEvent e) {
            handleModify(e);
        }

        // Every callback, default selection included, becomes a modify event whose source is the
        // SWT widget that raised it.
        public void handleModify(TypedEvent e) {
            fireModify(e.widget);
        }
    };

    /**
     * The font goes to the composite at once; a null font leaves the composite's font untouched.
     */
    protected AbstractFormBuilder(AppComposite composite, Font font) {
        this.composite = composite;
        this.font = font;
        if (font != null) {
            composite.setFont(font);
        }
    }

    public AppComposite getComposite() {
        return composite;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Unlike the constructor, this passes null through to the composite too. Controls already
     * created keep their fonts; only later ones get the new font through init.
     */
    public void setFont(Font font) {
        this.font = font;
        composite.setFont(font);
    }

    public Color getColor() {
        return color;
    }

    /**
     * Foreground colour of the labels created from now on.
     */
    public void setColor(Color color) {
        // Read only when a control is created, so labels made earlier keep their colour.
        this.color = color;
    }

    public void setVisible(boolean visible) {
        composite.setVisible(visible);
    }

    public String getString(String key, Object... objects) {
        return composite.getString(key, objects);
    }

    /**
     * Skips a listener already registered (compared with equals), so repeated calls don't make it
     * fire twice.
     */
    public void addListeners(FormEvent.Listener... l) {
        for (FormEvent.Listener listener : l) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removing the one registration is enough, since duplicates are never stored.
     */
    public void removeListener(FormEvent.Listener l) {
        listeners.remove(l);
    }

    /**
     * The listener this form puts on its inputs; add it to other controls to make their changes
     * count as form changes.
     */
    public ControlChangeListener getChangeListener() {
        return changeListener;
    }

    protected void fireSubmit(Object source) {
        // Iterates over a copy so that a listener may add or remove listeners while handling the
        // event; each listener receives its own new event object.
        for (FormEvent.Listener l : new ArrayList<FormEvent.Listener>(listeners)) {
            l.handleEvent(new FormEvent.SubmitEvent(source));
        }
    }

    protected void fireModify(Object source) {
        for (FormEvent.Listener l : new ArrayList<FormEvent.Listener>(listeners)) {
            l.handleEvent(new FormEvent.ModifyEvent(source));
        }
    }

    /**
     * Protected, so only subclasses or classes in this package can fire it; no control made in
     * this class triggers it.
     */
    protected void fireCancel(Object source) {
        for (FormEvent.Listener l : new ArrayList<FormEvent.Listener>(listeners)) {
            l.handleEvent(new FormEvent.CancelEvent(source));
        }
    }

    /**
     * Gives the control a fixed width in this form's layout.
     */
    protected abstract void setWidth(Control control, int width);

    /**
     * Applies the builder's font to a new control.
     */
    protected <T extends Control> T init(T control) {
        // Returns the same control so that a constructor call can be wrapped, as in init(new
        // Label(...)).
        if (font != null) {
            control.setFont(font);
        }
        return control;
    }

    public AppComposite createChild() {
        return createChild(null, SWT.NONE);
    }

    public AppComposite createChild(String id) {
        return createChild(id, SWT.NONE);
    }

    /**
     * A child composite; its text id is this form's id extended by the given one, or this form's id
     * when none is given.
     */
    public AppComposite createChild(String id, int style) {
        // Example: parent id "main" and id "login" give "main.login"; with no parent id, just
        // "login"; with no id, the child shares "main".
        final String parentId = composite.getId();
        String childId = parentId;
        if (LangUtils.hasValue(id)) {
            childId = LangUtils.hasValue(parentId) ? parentId + "." + id : id;
        }
        return init(new AppComposite(composite, childId, style));
    }

    public Label createLabel() {
        return createLabel(null);
    }

    /**
     * @param key text key, "!text" for literal text, or null for an empty label
     */
    public Label createLabel(String key, Object... objects) {
        // SWT.WRAP lets a long text break over lines when the layout limits the width.
        final Label label = init(new Label(composite, SWT.WRAP));
        if (color != null) {
            label.setForeground(color);
        }
        if (key != null) {
            label.setText(getString(key, objects));
        }
        return label;
    }

    /**
     * An empty cell.
     */
    public Label skip() {
        return createLabel();
    }

    public Link createLink() {
        return createLink(null);
    }

    public Link createLink(String key, Object... objects) {
        final Link link = init(new Link(composite, SWT.WRAP));
        if (color != null) {
            link.setForeground(color);
        }
        if (key != null) {
            link.setText(getString(key, objects));
        }
        return link;
    }

    public Text createTextInput() {
        return text(SWT.SINGLE | SWT.BORDER);
    }

    public Text createTextInput(int width) {
        final Text text = createTextInput();
        // How the width is applied is left to the subclass's layout data.
        setWidth(text, width);
        return text;
    }

    public Text createTextInputReadOnly() {
        // Gets neither the change listener nor the Enter handler, so it never fires form events;
        // it does take the label colour.
        final Text text = init(new Text(composite, SWT.SINGLE | SWT.READ_ONLY));
        if (color != null) {
            text.setForeground(color);
        }
        return text;
    }

    public Text createPasswordInput() {
        return text(SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
    }

    public Text createPasswordInput(int width) {
        final Text text = createPasswordInput();
        setWidth(text, width);
        return text;
    }

    /**
     * Shared by text and password inputs: every edit fires a modify event, and Enter (the default
     * selection of a single-line text) fires a submit with the text as source.
     */
    private Text text(int style) {
        final Text text = init(new Text(composite, style));
        text.addModifyListener(changeListener);
        text.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                fireSubmit(e.widget);
            }
        });
        return text;
    }

    public Button createButton(String key) {
        final Button button = init(new Button(composite, SWT.PUSH));
        // A push button gets no form listener; the caller attaches its own action.
        button.setText(getString(key));
        return button;
    }

    public Button createCheckbox() {
        return button(SWT.CHECK);
    }

    public Button createRadioButton() {
        return button(SWT.RADIO);
    }

    /**
     * @param noRadioGroup true when the button is grouped by hand (ButtonGroup), not with its
     *            sibling radio buttons
     */
    public Button createRadioButton(boolean noRadioGroup) {
        // With NO_RADIO_GROUP, SWT doesn't clear the other radio buttons of the same parent when
        // this one is selected, so exclusivity has to come from elsewhere.
        return button(SWT.RADIO | (noRadioGroup ? SWT.NO_RADIO_GROUP : SWT.NONE));
    }

    private Button button(int style) {
        final Button button = init(new Button(composite, style));
        // Check and radio buttons report each selection change as a form modify.
        button.addSelectionListener(changeListener);
        return button;
    }

    public Combo createCombo() {
        final Combo combo = init(new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY));
        combo.addModifyListener(changeListener);
        return combo;
    }

    /**
     * @param key text key of the comma-separated entries
     */
    public Combo createCombo(String key) {
        final Combo combo = createCombo();
        // Example: the text "Low, Medium ,High" gives the three entries Low, Medium and High; a
        // text without value leaves the combo empty.
        final String values = getString(key);
        if (LangUtils.hasValue(values)) {
            for (String v : values.split(",")) {
                combo.add(v.trim());
            }
        }
        return combo;
    }

    public org.eclipse.swt.widgets.List createList() {
        // Single selection with a vertical scroll bar; selecting an item fires a modify.
        final org.eclipse.swt.widgets.List list = init(new org.eclipse.swt.widgets.List(composite, SWT.SINGLE
                | SWT.BORDER | SWT.V_SCROLL));
        list.addSelectionListener(changeListener);
        return list;
    }

    /**
     * Arguments as in Spinner.setValues.
     */
    public Spinner createSpinner(int selection, int minimum, int maximum, int digits, int increment, int pageIncrement) {
        final Spinner spinner = init(new Spinner(composite, SWT.BORDER));
        spinner.setValues(selection, minimum, maximum, digits, increment, pageIncrement);
        // The change listener is added after setValues, so setting the initial values fires no
        // modify event.
        spinner.addModifyListener(changeListener);
        return spinner;
    }

    public DateTime createDateTime(int style) {
        final DateTime dateTime = init(new DateTime(composite, style));
        dateTime.addSelectionListener(changeListener);
        return dateTime;
    }

    public ImageWidget createImage(Image image) {
        return createImage(image, SWT.NONE);
    }

    public ImageWidget createImage(Image image, int style) {
        // Made without init or a change listener: no font is applied and it reports no form
        // events; the same holds for image buttons and horizontal rules below.
        return new ImageWidget(composite, image, style);
    }

    public ImageButton createImageButton(ImageSkin.ButtonSkin skin) {
        return new ImageButton(composite, skin);
    }

    public ProgressBar createProgress() {
        return createProgress(null, SWT.NONE);
    }

    public ProgressBar createProgress(ImageSkin.ProgressSkin skin) {
        return createProgress(skin, SWT.NONE);
    }

    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        // Goes through init so the progress bar gets the builder's font; a null skin is passed on
        // as it is.
        return init(new ProgressBar(composite, skin, style));
    }

    public HorizontalRule createHorizontalRule() {
        return new HorizontalRule(composite);
    }

    public StyleableGroup createStyleableGroup(String id) {
        final String parentId = composite.getId();
        // Unlike createChild, the id is always appended: parent "main" and id "tabs" give
        // "main.tabs", and with no parent id just "tabs".
        final String groupId = LangUtils.hasValue(parentId) ? parentId + "." + id : id;
        return init(new StyleableGroup(composite, groupId, SWT.NONE));
    }

    public TextComposite createTextComposite(String text, Object... textParams) {
        // Only the normal font is set, to the builder's own; the bold and italic fonts are passed
        // as null.
        return createTextComposite(text, font, null, null, null, textParams);
    }

    /**
     * @param text text key of the marked-up text, or null to start empty
     */
    public TextComposite createTextComposite(String text, Font normal, Font bold, Font italic, Font boldItalic,
                                             Object... textParams) {
        // Not passed through init, so the builder's font reaches it only as the normal font
        // argument.
        final TextComposite tc = new TextComposite(composite, normal, bold, italic, boldItalic);
        if (text != null) {
            tc.setText(getString(text, textParams));
        }
        return tc;
    }

    public LabeledText createLabeledText(String labelText) {
        // The change listener goes on the inner text control, so the event source is that Text,
        // not the LabeledText.
        final LabeledText text = init(new LabeledText(composite, labelText));
        text.getTextControl().addModifyListener(changeListener);
        return text;
    }

    public PasswordPrompt createPasswordPrompt() {
        final PasswordPrompt prompt = init(new PasswordPrompt(composite));
        prompt.addModifyListener(changeListener);
        return prompt;
    }

    public CustomText createCustomText() {
        final CustomText text = init(new CustomText(composite));
        // Gets the label colour but no change listener, so its edits don't count as form changes.
        if (color != null) {
            text.setForeground(color);
        }
        return text;
    }
}
