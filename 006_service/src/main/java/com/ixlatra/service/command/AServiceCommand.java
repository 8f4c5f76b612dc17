package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * A service command of the newer pieces: it reads its options from the arguments and puts its
 * answer into the result. A missing or unknown option is a CommandUsageException.
 */
public abstract class AServiceCommand {

    public abstract void execute(CommandResult result, String... args) throws Exception;

    /**
     * @return true when one of the arguments is the option, case ignored, with or without leading
     *         dashes ("status", "-status", "--status")
     */
    protected boolean isOption(String option, String... args) {
        for (String arg : args) {
            if (arg != null && arg.replaceFirst("^-+", "").equalsIgnoreCase(option)) {
                return true;
            }
        }
        return false;
    }
}
