/*
 * Parses a comma-separated list of space-separated commands and applies each to the running
 * desktop app: changing logger levels, dumping diagnostics, re-notifying models, overriding the
 * clock, resizing the main window or loading a license file. runAll splits the list, run
 * dispatches on the command name ignoring case, and the entries for which run returns true are
 * joined back into one string for the caller.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.model.LocalLicenseModel;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class DesktopCommand {
	private static final Logger log = Logger.getLogger(DesktopCommand.class.getName());

	public interface Name {
		String REFRESH = "refresh"; // $NON-NLS-1$

		String TIME = "time"; // $NON-NLS-1$
	}

	/**
	 * Returns null for a null or empty input and an empty string when nothing is forwarded.
	 * Example: "refresh config,dump threads" runs both; refresh returns false, so the result is
	 * "dump threads".
	 */
	public static String runAll(final String flat) {
		if (!LangUtils.hasValue(flat))
			return null;

		final StringBuilder serviceCommands = new StringBuilder();
		// Each entry is split on spaces into a name and its arguments; an entry with no space
		// keeps the whole text as the name with an empty argument array, so run never receives
		// null args.
		final String[] commands = LangUtils.split(flat, ',');
		for (final String fullCmd : commands) {
			final String[] allArgs = LangUtils.split(fullCmd, ' ');
			String cmd = fullCmd;
			String[] args = new String[0];
			if (allArgs.length > 1) {
				cmd = allArgs[0];
				args = new String[allArgs.length - 1];
				for (int j = 0; j < args.length; j++) {
					args[j] = allArgs[j + 1];
				}
			}
			// The whole entry text, arguments included, is appended in input order.
			final boolean forward = run(cmd, args);
			if (forward) {
				if (serviceCommands.length() > 0) {
					serviceCommands.append(",");
				}
				serviceCommands.append(fullCmd);
			}
		}

		return serviceCommands.toString();
	}

	/**
	 * Returns true to forward the command, unrecognised names included; an empty name, refresh, a
	 * bare time query and a failed time parse return false.
	 */
	private static boolean run(String cmd, final String[] args) {
		if (!LangUtils.hasValue(cmd)) {
			return false;
		}
		cmd = cmd.trim();

		final AppModel appModel = AppModel.getInstance();
		log.info("RUN COMMAND: " + cmd);
		// One argument sets the root logger's level; with two, the first names the logger.
		// Level.parse throws IllegalArgumentException on an unknown name, which leaves runAll and
		// skips later commands.
		if (cmd.equalsIgnoreCase("log") && (args != null && args.length >= 1)) {
			Level l = Level.OFF;
			Logger logger = Logger.getLogger("");
			if (args.length == 1) {
				l = Level.parse(args[0].trim().toUpperCase());
			} else if (args.length >= 2) {
				logger = Logger.getLogger(args[0].trim());
				l = Level.parse(args[1].trim().toUpperCase());
			}
			// The level is only changed, and recorded at CONFIG on the root logger as
			// log.<name>.level=<level>, when it differs from the logger's current explicit level.
			if (logger != null && (logger.getLevel() == null || !logger.getLevel().equals(l))) {
				logger.setLevel(l);
				Logger.getLogger("").config(
						"log." + logger.getName() + ".level=" + l.toString());
			}
		} else if (cmd.equalsIgnoreCase("show.stats")) {
			// Defaults to FINER; one level is applied to both the backup and scan statistics
			// loggers.
			Level l = Level.FINER;
			if (args.length == 1) {
				l = Level.parse(args[0].trim().toUpperCase());
			}
			Logger logger = Logger.getLogger(BackupStats.class.getName());
			logger.setLevel(l);
			Logger.getLogger("").config(
					"log." + logger.getName() + ".level=" + l.toString());
			logger = Logger.getLogger(ScanStats.class.getName());
			logger.setLevel(l);
			Logger.getLogger("").config(
					"log." + logger.getName() + ".level=" + l.toString());
		} else if (cmd.equalsIgnoreCase("dump")) {
			dump(args);
		} else if (cmd.equalsIgnoreCase("dump.all")) {
			dump("all");
		} else if (cmd.equalsIgnoreCase(Name.REFRESH)) {
			// Refresh re-fires the update notification on the chosen model and is never forwarded;
			// an id that Long.parseLong rejects throws NumberFormatException out of runAll.
			if (args.length == 0) {
				return false;
			}
			if (args[0].equalsIgnoreCase("computer") && args.length > 1) {
				final long guid = Long.parseLong(args[1]);
				final ComputerModel model = appModel.getSocial().getComputers()
						.getComputer(guid);
				notify(model);
			} else if (args[0].equalsIgnoreCase("user") && args.length > 1) {
				final long id = Long.parseLong(args[1]);
				// The id is narrowed to int for the user lookup; on a miss the full value is tried
				// as a computer guid and that computer's user is notified instead.
				UserModel u = appModel.getSocial().getUsers().getUser((int) id);
				if (u == null) { // the uid is actually a guid
					ComputerModel c = appModel.getSocial().getComputers().getComputer(id);
					if (c != null) {
						u = appModel.getSocial().getUsers().getUser(c.getUserId());
					}
				}
				notify(u);
			} else if (args[0].equalsIgnoreCase("config")) {
				notify(appModel.getConfigModel());
			} else if (args[0].equalsIgnoreCase("stats") && args.length > 1) {
				final long guid = Long.parseLong(args[1]);
				final BackupStatsModel ss = appModel.getBackupStats().getSourceBackupStats(guid);
				notify(ss);
				final BackupStatsModel ts = appModel.getBackupStats().getTargetBackupStats(guid);
				notify(ts);

			} else if (args[0].equalsIgnoreCase("license")) {
				notify(appModel.getLicenseModel());
			} else if (args[0].equalsIgnoreCase("system")) {
				notify(appModel.getSystem());
			} else if (args[0].equalsIgnoreCase("scan")) {
				notify(appModel.getScanStats());
			} else if (args[0].equalsIgnoreCase("computers")) {
				notify(appModel.getSocial().getComputers());
			} else if (args[0].equalsIgnoreCase("users")) {
				notify(appModel.getSocial().getUsers());
			} else if (args[0].equalsIgnoreCase("social")) {
				notify(appModel.getSocial());
			}
			return false;
		} else if (cmd.equalsIgnoreCase(Name.TIME)) {
			// One argument is parsed as yyyy/MM/dd; two are joined with a space and parsed as
			// yyyy/MM/dd HH:mm, so the second must be the time of day.
			date: {
				String format = "yyyy/MM/dd";
				if (args.length > 0) {
					String newTime = args[0];
					if (args.length > 1) {
						newTime += " " + args[1];
						format = "yyyy/MM/dd HH:mm";
					}

					// The word now passes null to Time.setNow instead of parsing a date.
					if ("now".equalsIgnoreCase(newTime)) {
						Time.setNow(null);
					} else {
						try {
							final Date date = Time.parseDateFromString(format, newTime);
							Time.setNow(date);
						} catch (final Throwable e) {
							final Shell shell = MainWindow.getInstance().getShell();
							final CPMessageBox mb = new CPMessageBox(shell);
							mb.setTitle(format)
									.setMessage(format)
									.setButtonStyle(MessageBox.ButtonStyle.OK);
							mb.open();
							return false;
						}
					}
				}

				final String time = CPFormatter.formatDateTime(Time.getNow());
				final Shell shell = MainWindow.getInstance().getShell();
				final CPMessageBox mb = new CPMessageBox(shell);
				mb.setTitle(time)
						.setMessage(time)
						.setButtonStyle(MessageBox.ButtonStyle.OK);
				mb.open();
				// Only a command that set the time is forwarded; a bare query is not.
				return args.length > 0;
			} // end: date
		} else if (cmd.equalsIgnoreCase("window.size")) {
			// Falls back to CPLayout.WINDOW_SIZE when there are not exactly two arguments or
			// either fails to parse.
			Point size = CPLayout.WINDOW_SIZE;
			if (args.length == 2) {
				try {
					final int x = Integer.parseInt(args[0]);
					final int y = Integer.parseInt(args[1]);
					size = new Point(x, y);
				} catch (final NumberFormatException e) {
					log.log(Level.WARNING,
							"Unable to parse 'window.size' command." + e.getMessage(), e);
				}
			}
			MainWindow.getInstance().getShell().setSize(size);
		} else if (cmd.equalsIgnoreCase("target")) {
			// Loads a license file from a path relative to the working directory and applies it
			// through LicenseModel.
			LocalLicenseModel model = LocalLicenseModel
					.load("../com.ixlatra.service/conf/license/target.license");
			LicenseModel.getInstance().setLicense(model.getLicense(), true, "asdfasdf");
		} else if (cmd.equalsIgnoreCase("source")) {
			LocalLicenseModel model = LocalLicenseModel
					.load("../com.ixlatra.service/conf/license/super.license");
			LicenseModel.getInstance().setLicense(model.getLicense(), true, "asdfasdf");
		}
		return true;
	}

	private static void dump(final String... args) {
		final AppModel appModel = AppModel.getInstance();
		// No argument means all; an unrecognised parameter matches no section and dumps nothing.
		final String param = args.length > 0 ? args[0] : "all";
		final boolean all = "all".equalsIgnoreCase(param);
		if (param.equalsIgnoreCase("app") || all) {
			log.info("*************************************************************");
			log.info("*************************************************************");
			log.config("LorbeTecService.version = " + CPVersion.asString());
			appModel.getDesktopProperties().log();
			SystemProperties.dumpProperties(log, Level.CONFIG);
			log.info("*************************************************************");
		}
		if (param.equalsIgnoreCase("threads") || all) {
			ThreadUtils.logThreadsAndStackTraces();
		}
		if (param.equalsIgnoreCase("memory") || all) {
			SystemProperties.logMemory("ServiceCommand", Level.INFO);
		}
	}

	/**
	 * Skips null so refresh lookups that find nothing do nothing.
	 */
	private static void notify(final Model model) {
		if (model != null) {
			model.notifyUpdate();
			log.info("REFRESH " + model);
		}
	}
}
