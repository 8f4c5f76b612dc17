/*
 * Keeps a delimited string of HelpNovice names and an EnumSet parsed from it in step. Every
 * setValue call reparses the whole string. add appends a name and then goes through setValue. As
 * long as changes go through these two methods, is() reflects the stored string.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.LangUtils;

import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A config item holding a delimited list of HelpNovice names, kept parsed as a set.
 */
public class HelpNoviceConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 5966609120803871026L;
    private static final Logger log = Logger.getLogger(HelpNoviceConfigItem.class.getName());
    /**
     * Used as a regex character class in split, so any of |, comma, semicolon or colon separates
     * names.
     */
    private static final String DELIMS = "[|,;:]";

    private EnumSet<HelpNovice> helpNovice = EnumSet.noneOf(HelpNovice.class);

    @Override
    public ConfigItem<String> setValue(String value) {
        super.setValue(value);
        readValue();
        return this;
    }

    public boolean is(HelpNovice help) {
        return helpNovice.contains(help);
    }

    public void add(HelpNovice help) {
        String value = getValue();
        // Example: a current value "A" plus help B gives "A,B"; with no current value the result
        // is just "B". A name already present is appended again, but the set does not change.
        if (LangUtils.hasValue(value)) {
            value += ",";
        } else {
            value = "";
        }
        value += help.name();
        setValue(value);
    }

    private void readValue() {
        // The set is rebuilt from scratch, so names removed from the string drop out of it.
        helpNovice = EnumSet.noneOf(HelpNovice.class);
        if (LangUtils.hasValue(getValue())) {
            String[] values = getValue().split(DELIMS);
            for (String value : values) {
                try {
                    // Each piece is trimmed and upper-cased before lookup, so " foo " matches a
                    // constant FOO. An unknown name throws IllegalArgumentException, which is
                    // logged and skipped so the remaining names still load.
                    HelpNovice help = HelpNovice.valueOf(value.trim().toUpperCase());
                    if (help != null) {
                        helpNovice.add(help);
                    }
                } catch (IllegalArgumentException ie) {
                    log.log(Level.WARNING, "Unable to read HelpNovice config. value=" + value);
                }
            }
        }
    }

}
