/*
 * Binds a locale string config item to a Combo whose first entry is the localized Automatic label,
 * followed by CPConstant.SUPPORTED_LOCALES in order. Combo index i above 0 maps to supported
 * locale i - 1, and Automatic stands for a null or empty value.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.common.CPConstant;
import com.ixlatra.service.CPText;
import com.renrilin.config.ConfigItem;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.utils.LangUtils;

import java.util.Locale;

import org.eclipse.swt.widgets.Combo;

public class ConfigFormFieldLanguage extends ConfigFormField<Combo, String> {

    public ConfigFormFieldLanguage(ConfigItem<String> configItem, Combo control) {
        super(null, new Combo[] { control });

        String auto = CPText.getString("Global.Automatic", new Object[0]);
        control.add(auto);
        for (Locale l : CPConstant.SUPPORTED_LOCALES) {
            control.add(l.getDisplayName());
        }
        // Automatic is selected before the model is attached, and setModel comes last, after every
        // entry has been added.
        getControl().select(0);
        setModel(configItem);
    }

    @Override
    protected String getValueFromControl() {
        int index = getControl().getSelectionIndex();

        // If first item (Automatic)
        if (index < 1) {
            // Also taken for index -1, when nothing is selected, so both cases store null.
            return null;
        }

        // Example: combo index 2 picks SUPPORTED_LOCALES[1].
        Locale selectedLocale = CPConstant.SUPPORTED_LOCALES[index - 1];
        return selectedLocale.toString();
    }

    @Override
    protected void setValueInControl(String value) {
        if (!LangUtils.hasValue(value)) {
            getControl().select(0);
            return;
        }

        Locale locale = LocaleUtil.getLocale(value);
        int index = getLocaleIndex(locale);
        getControl().select(index);
    }

    private int getLocaleIndex(Locale locale) {
        for (int i = 0; i < CPConstant.SUPPORTED_LOCALES.length; i++) {
            if (CPConstant.SUPPORTED_LOCALES[i].equals(locale)) {
                return i + 1;
            }
        }

        // A locale not in the supported list falls back to Automatic at index 0.
        return 0;
    }

}
