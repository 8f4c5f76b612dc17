/*
 * Sends commands to the service from the command line. main() drops the host from the arguments,
 * joins the rest into one command string and falls back to the service's configured UI port when
 * none is given. The constructor connects at once. connected() sends the whole string as one
 * CommandMessage and exits. disconnected() logs the failure and exits. The shutdown hook that
 * main() registers stops the client, waits 2 s and halts the JVM.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ConsoleApp is a command line interface to LorbeTecService
 *
 */
public class ConsoleApp extends UIClient implements IClientReceiver {

    private static final Logger log = Logger.getLogger(ConsoleApp.class.getName());

    private final String commands;

    /**
     * commands is assigned before connect() so it is already set when connected() sends it.
     */
    public ConsoleApp(String commands, ILocation location) throws IOException {
        super(ConsoleApp.class.getSimpleName(), null, location);
        this.commands = commands;
        addLogCategory(ConsoleApp.class.getName());
        connect(IServiceMessage.class);
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        // args[0] is the host and the remaining arguments form the command string. Each argument
        // is one command; quote a command with arguments, e.g. "dump memory".
        if (args.length < 2) {
            System.out.println("Usage: java " + ConsoleApp.class.getName()
                    + " <host>[:<port>] <command> [<command>...]");
            System.exit(1);
        }
        final String host = args[0];
        // For args {"myhost", "dump memory"}, removing index 0 leaves ["dump memory"], which
        // LangUtils.toString turns into the command string.
        List commandList = LangUtils.arrayToList(args);
        commandList.remove(0);
        final String commands = LangUtils.toString(commandList);

        Format42.start(Level.FINE);
        Location loc = new Location(host);
        // Without a port, the service's default UI port
        if (loc.getPort() == 0) {
            loc.setPort(new ServiceUIConfig().servicePort.getValue());
        }
        log.info("*** " + ConsoleApp.class.getSimpleName() + " STARTED ***");
        log.info("Connecting to LorbeTecService on " + loc.getFullAddress());
        try {
            final ConsoleApp app = new ConsoleApp(commands, loc);
            // The hook stops the client and sleeps 2 s before halt(0) ends the JVM without waiting
            // for other hooks; an interrupt only cuts the sleep short.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        app.stop();
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    Runtime.getRuntime().halt(0);
                }
            });
        } catch (Exception e) {
            // A failed connect in the constructor is only printed; main then returns.
            e.printStackTrace();
        }
    }

    public void stopApp() {
        log.info("*** " + ConsoleApp.class.getSimpleName() + " STOPPED ***");
        System.exit(0);
    }

    /**
     * The command is passed to sendMessage before stopApp() calls System.exit, which starts the
     * shutdown hook and its 2 s wait.
     */
    public void connected() {
        sendCommand(commands);
        stopApp();
    }

    private void sendCommand(String cmd) {
        log.info("Sent '" + cmd + "' to LorbeTecService.");
        sendMessage(new CommandMessage(cmd));
    }

    public void disconnected() {
        log.warning("FAILED to connect to " + getLocation().getFullAddress());
        stopApp();
    }

    /**
     * Replies from the service are ignored.
     */
    public void receiveMessage(Message message) {
    }

}
