package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Replaces path variables with correct directories. See the list for more details.
 */
public class PathSetVariables {
	
	/**
	 * Only fine-grained logging is used here; lookups that match nothing are recorded at FINER and
	 * otherwise pass silently.
	 */
	private static final Logger log = Logger.getLogger(PathSetVariables.class.getName());
	
	public static final String INDICATOR = ":";
	/**
	 * Inline regex flag prefixed to a variable, so replaceAll swaps every occurrence whatever its
	 * case.
	 */
	private static final String CI = "(?i)";
	
	/**
	 * The OS flags are read once when the class loads, and every directory getter branches on
	 * them.
	 */
	private static boolean win = SystemProperties.isOs(Os.Windows);
	private static boolean winVista = SystemProperties.isOsVersion(OsVersion.WindowsVista);
	private static boolean mac = SystemProperties.isOs(Os.Macintosh);
	
	public interface Variables {
		// Tokens that need to be replaced with their respected values
		String MAIN = INDICATOR + "main";
		String OS = INDICATOR + "os";
		String APPLICATIONS = INDICATOR + "applications";
		// replaces :user with the current user's home dir
		String USER = INDICATOR + "user";
		// home dir for all standard sub-folders
		String DESKTOP = INDICATOR + "desktop";
		String DOCUMENTS = INDICATOR + "documents";
		String MUSIC = INDICATOR + "music";
		String PICTURES = INDICATOR + "pictures";
		String MOVIES = INDICATOR + "movies";
		// returns all user home dirs (generally, not standard dirs inside user dirs)
		String ALL_USERS = INDICATOR + "allusers";
		String ALL_DESKTOPS = INDICATOR + "alldesktops";
		String ALL_DOCUMENTS = INDICATOR + "alldocuments";
		String ALL_MUSIC = INDICATOR + "allmusic";
		String ALL_PICTURES = INDICATOR + "allpictures";
		String ALL_MOVIES = INDICATOR + "allmovies";
	}
	
	/**
	 * Resolves variables against the home directory reported by SystemProperties.
	 */
	public static void replaceVariables(PathSet pathSet) {
		String userHome = SystemProperties.getUserHome();
		replaceVariables(pathSet, userHome);
	}
	
	/**
	 * Find the variables, replace them and add the new paths properly.
	 * 
	 * @param pathSet
	 * @param userHome
	 */
	public static void replaceVariables(PathSet pathSet, String userHome) {
		
		// A null or empty home is passed through unchanged; the per-user getters then return null,
		// so variables based on it are dropped.
		if (LangUtils.hasValue(userHome)) {
			userHome = FileUtility.fixSeparators(userHome);
		}
		List<String> userHomes = SystemProperties.getUserHomes();
		// The TreeSet collapses results the comparator treats as equal, such as the same folder
		// reached through two variables. The first one added is kept, along with its selected
		// flag.
		Collection<Path> replacedPaths = new TreeSet<Path>(new PathSet.ReversePathComparator());
		Collection<Path> paths = pathSet.getAllPaths();
		for (Path path: paths) {
			String comparePath = path.getComparePath();
			// Every entry starting with the indicator is removed, even when nothing replaces it. A
			// variable with no existing target disappears from the set.
			if (comparePath.startsWith(INDICATOR)) {
				pathSet.removeEntry(path);
				List<String> newPaths = replace(comparePath, userHome, userHomes);
				// Null means no variable resolved. An empty list means an all-users variable
				// matched but none of its targets exist. Both add nothing.
				if (newPaths != null && newPaths.size() > 0) {
					for (String newPath: newPaths) {
						// The flag is true when the result ends in a slash. On non-Windows,
						// ":main" alone becomes "/".
						Path replacedPath = new Path(newPath, newPath.endsWith("/"));
						replacedPath.setSelected(path.isSelected());
						replacedPaths.add(replacedPath);
					}
				}
			}
		}
		// new paths added in reverse order - correct for this
		List<Path> reversed = new ArrayList<Path>(replacedPaths);
		Collections.reverse(reversed);
		for (Path replacedPath : reversed) {
			pathSet.addPath(replacedPath);
		}
		// protect against pathSet becoming empty
		if (pathSet.isEmpty()) {
			// If every entry was an unresolved variable, the set is now empty and is flagged as
			// cleared instead.
			pathSet.setCleared(true);
		}
	}
	
	/**
	 * Calls the individual replace methods for each variable. Stops once one has been found.
	 * 
	 * @param path
	 * @param userHome
	 * @param userHomes
	 * @return the replaced paths, or null if no variable was replaced
	 */
	private static List<String> replace(String path, String userHome, List<String> userHomes) {
		List<String> newPaths = null;
		// The chain stops at the first non-null result, so a path holding two variables has only
		// the first one in this order replaced. A null from a match whose result does not exist
		// lets the chain continue.
		if ((newPaths = replace(path, Variables.MAIN, getMainDir())) != null) {
			// replace double slashes with single slashes
			if (!win) {
				List<String> newPathsFixed = new ArrayList<String>(newPaths.size());
				for (String newPath : newPaths) {
					// On non-Windows the main dir is "/", so ":main/etc" expands to "//etc" and is
					// collapsed here to "/etc".
					newPath = newPath.replaceAll("//", "/");
					newPathsFixed.add(newPath);
				}
				newPaths = newPathsFixed;
			}
			return newPaths;
		} else if ((newPaths = replace(path, Variables.APPLICATIONS, getApplicationsDir())) != null) {
			return newPaths;
		} else if ((newPaths = replace(path, Variables.USER, userHome)) != null) {
			return newPaths;
		} else if ((newPaths = replace(path, Variables.DESKTOP, getDesktopDir(userHome))) != null) {
			return newPaths;
		} else if ((newPaths = replace(path, Variables.DOCUMENTS, getDocumentsDir(userHome))) != null) {
			return newPaths;
		} else if ((newPaths = replace(path, Variables.MUSIC, getMusicDir(userHome))) != null) {
			return newPaths;
		} else if ((newPaths = replace(path, Variables.PICTURES, getPicturesDir(userHome))) != null) {
			return newPaths;
		} else if ((newPaths = replace(path, Variables.MOVIES, getMoviesDir(userHome))) != null) {
			return newPaths;
		} else if ((newPaths = replaceWithAll(path, Variables.ALL_USERS, userHomes)) != null) {
			return newPaths;
		} else if ((newPaths = replaceWithAll(path, Variables.ALL_DESKTOPS, getDesktopDirs(userHomes))) != null) {
			return newPaths;
		} else if ((newPaths = replaceWithAll(path, Variables.ALL_DOCUMENTS, getDocumentsDirs(userHomes))) != null) {
			return newPaths;
		} else if ((newPaths = replaceWithAll(path, Variables.ALL_MUSIC, getMusicDirs(userHomes))) != null) {
			return newPaths;
		} else if ((newPaths = replaceWithAll(path, Variables.ALL_PICTURES, getPicturesDirs(userHomes))) != null) {
			return newPaths;
		} else if ((newPaths = replaceWithAll(path, Variables.ALL_MOVIES, getMoviesDirs(userHomes))) != null) {
			return newPaths;
		}
		return newPaths;
	}
	
	private static List<String> replace(String path, String variable, String replacement) {
		// The variable constants are lower case, so lower-casing the path makes this check
		// case-insensitive.
		if (path.toLowerCase().contains(variable)) {
			if (replacement != null) {
				// The replacement is quoted for replaceAll, so a '$' or '\' in a directory is
				// copied literally.
				String result = path.replaceAll(CI + variable, Matcher.quoteReplacement(replacement));
				if (exists(result)) {
					log.finer("Found PathSet variable for path=" + path + ", result=" + result);
					// Only an existing result is returned. The list has a fixed size.
					return Arrays.asList(new String[] {result});
				}
				log.finer("Found PathSet variable but path does not exists for " + result);
			} else {
				log.finer("PathSet variable found but no replacement - variable=" + variable + ", path="
						+ path);
			}
		}
		return null;
	}
	
	/**
	 * Takes in all instances of the variable text and returns a correction aggregate list of paths. This method is used
	 * to match the possible user home variables.
	 * 
	 * @param path
	 * @param variable
	 * @param replacements
	 * @return the existing replaced paths, or null if the variable is absent or has no replacements
	 */
	private static List<String> replaceWithAll(String path, String variable, List<String> replacements) {
		if (path.toLowerCase().contains(variable)) {
			if (replacements != null && replacements.size() > 0) {
				List<String> results = new ArrayList<String>();
				for (String replacement : replacements) {
					// Each home yields one candidate, and only candidates that exist on disk are
					// kept.
					String result = path.replaceAll(CI + variable, Matcher.quoteReplacement(replacement));
					if (exists(result)) {
						log.finer("Found PathSet variable for path=" + path + ", result=" + result);
						results.add(result);
					} else {
						log.finer("Found PathSet variable but path does not exists for " + result);
					}
				}
				return results;
			} else {
				log.finer("PathSet variable found but no replacement - variable=" + variable + ", path="
						+ path);
			}
		}
		return null;
	}
	
	/**
	 * Checks if path is non-null and exists, returns false otherwise.
	 * 
	 * @param path
	 * @return true if the path has a value and exists
	 */
	private static boolean exists(String path) {
		// Null or empty strings are rejected before a File is built.
		return LangUtils.hasValue(path) ? new File(path).exists() : false;
	}
	
	public static String getMainDir() {
		return (win) ? SystemProperties.getWinOSRoot() + "/" : "/";
	}
	
	public static String getApplicationsDir() {
		if (win) {
			return SystemProperties.getWinOSRoot() + "/Program Files";
		} else if (mac) {
			return "/Applications";
		}
		// Only Windows and Mac have an applications dir. Elsewhere ":applications" finds no
		// replacement and is dropped.
		return null;
	}
	
	public static String getDesktopDir(String userHome) {
		if (!isValidHome(userHome)) {
			return null;
		}
		if (win) {
			return userHome + "/Desktop";
		} else if (mac) {
			return userHome + "/Desktop";
		} else {
			return userHome + "/Desktop";
		}
	}
	
	public static String getDocumentsDir(String userHome) {
		if (!isValidHome(userHome)) {
			return null;
		}
		if (win) {
			return userHome + (winVista ? "/Documents" : "/My Documents");
		} else if (mac) {
			return userHome + "/Documents";
		} else {
			return userHome + "/Documents";
		}
	}
	
	public static String getMusicDir(String userHome) {
		if (!isValidHome(userHome)) {
			return null;
		}
		if (win) {
			// Before the Vista layout, music sits inside "My Documents".
			return userHome + (winVista ? "/Music" : "/My Documents/My Music");
		} else if (mac) {
			return userHome + "/Music";
		} else {
			return userHome + "/Music"; // on the same level as Desktop
		}
	}
	
	public static String getPicturesDir(String userHome) {
		if (!isValidHome(userHome)) {
			return null;
		}
		if (win) {
			return userHome + (winVista ? "/Pictures" : "/My Documents/My Pictures");
		} else if (mac) {
			return userHome + "/Pictures";
		} else {
			return userHome + "/Pictures"; // on the same level as Desktop
		}
	}
	
	public static String getMoviesDir(String userHome) {
		if (!isValidHome(userHome)) {
			return null;
		}
		if (win) {
			return winVista ? userHome + "/Videos" : null;
		} else if (mac) {
			return userHome + "/Movies";
		} else {
			return userHome + "/Movies"; // on the same level as Desktop
		}
	}
	
	public static List<String> getDesktopDirs(List<String> userHomes) {
		// A null list stays null so replaceWithAll treats it as having no replacements. Homes
		// without a value are skipped, so the result may be shorter than the input.
		if (userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getDesktopDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
	
	public static List<String> getDocumentsDirs(List<String> userHomes) {
		if (userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getDocumentsDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
	
	public static List<String> getMusicDirs(List<String> userHomes) {
		if (userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getMusicDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
	
	public static List<String> getPicturesDirs(List<String> userHomes) {
		if (userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getPicturesDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
	
	public static List<String> getMoviesDirs(List<String> userHomes) {
		if (userHomes == null) return null;
		List<String> results = new ArrayList<String>(userHomes.size());
		for (String userHome : userHomes) {
			String result = getMoviesDir(userHome);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
	
	private static boolean isValidHome(String userHome) {
		return LangUtils.hasValue(userHome);
	}
	
}
