package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.renrilin.core.CommandException;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.NoAuthRequired;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

/**
 * Runs a service command by its name for the console. Like the service's other console commands it
 * runs whether or not the computer is authorized; what needs the authority finds it not connected.
 */
@NoAuthRequired
public class ServiceCommandCmd extends ClientCmd<CommandResult> {

    private final String name;
    private final String[] args;

    @Inject
    Map<String, Provider<AServiceCommand>> commands;

    public ServiceCommandCmd(String name, String... args) {
        this.name = name;
        this.args = args;
    }

    @Override
    public CommandResult exec() throws CommandException {
        Provider<AServiceCommand> command = commands.get(name.toLowerCase());
        if (command == null) {
            throw new CommandException("Unknown service command " + name + ", known: " + commands.keySet());
        }
        CommandResult result = new CommandResult();
        try {
            command.get().execute(result, args);
        } catch (CommandUsageException e) {
            throw new CommandException(name + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new CommandException(name + " failed: " + e, e);
        }
        return result;
    }
}
