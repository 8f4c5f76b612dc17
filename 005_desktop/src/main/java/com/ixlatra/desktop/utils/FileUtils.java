/*
 * Chooses SWT icons and display names for files and folders. getIcon gathers the directory and
 * alias flags from a Path and treats bundle directories as files. It then routes to getFolderIcon,
 * which matches volumes and well-known folder names, or to getFileIcon, which asks the platform
 * for the program registered for the file's extension and caches the resulting image per
 * extension. The two name helpers reduce a path to its last element or, for a volume, to its
 * volume name.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * This class contains useful methods for dealing with files and file names.
 *
 */
public class FileUtils {
    /**
     * Shared by all callers and guarded by synchronizing on itself. Keys include the leading dot
     * and keep their case, so ".PDF" and ".pdf" are cached separately, and images put here stay
     * for the life of the class.
     */
    private static final HashMap<String, Image> fileIconCache = new HashMap<String, Image>();

    public static Image getIcon(Path file) {
        // Only a RemotePath can be an alias; any other Path is treated as a plain file or folder.
        boolean alias = file instanceof RemotePath ? ((RemotePath) file).isAlias() : false;
        boolean dir = file.isDirectory();
        String safePath = file.getSafePath();
        return getIcon(safePath, dir, alias);
    }

    /**
     * Returns the icon for a file or directory.
     *
     * @param safePath
     */
    public static Image getIcon(final String safePath, final boolean directory, final boolean alias) {
        String comparePath = Path.getComparePath(safePath, directory);

        // A directory that FileUtility reports as a bundle gets a file icon rather than a folder
        // icon.
        boolean pkg = FileUtility.isBundle(comparePath);
        if (directory && !pkg) {
            return getFolderIcon(safePath, alias);
        }

        return getFileIcon(safePath, alias);
    }

    public static Image getFileIcon(String fileName, boolean alias) {
        if (alias) {
            return CPImage.getImage("icon_file_link");
        }
        // Stripping a trailing slash keeps a path ending in "/" from yielding an extension that
        // ends in "/".
        if (fileName.endsWith("/")) {
            fileName = fileName.substring(0, fileName.length() - 1);
        }
        if (fileName.indexOf('.') > -1) {
            int lastDot = fileName.lastIndexOf('.');
            // The extension runs from the last dot to the end, dot included: "notes.tar.gz" gives
            // ".gz".
            String extension = fileName.substring(lastDot);
            synchronized (fileIconCache) {
                Image icon = fileIconCache.get(extension);
                if (icon != null) {
                    return icon;
                }

                Program p = Program.findProgram(extension);
                if (p != null) {
                    ImageData data = p.getImageData();
                    if (data != null) {
                        // Display.getCurrent() is non-null only on an SWT UI thread; the image is
                        // created only on a cache miss and is then reused for every later file
                        // with the same extension.
                        icon = new Image(Display.getCurrent(), data);
                        fileIconCache.put(extension, icon);
                        return icon;
                    }
                }
            }
        }

        // Reached when the name has no dot, when no program is registered for the extension, or
        // when the program has no image data; this generic icon is not cached.
        return CPImage.getImage("icon_file");
    }

    public static Image getFolderIcon(final String originalPath, boolean alias) {
        File file = new File(originalPath);

        // Upper-casing makes the folder-name checks case-insensitive. All of them expect the
        // trailing "/", so "/home/user/Music/" matches MUSIC/ but "/home/user/Music" does not.
        String path = originalPath.toUpperCase();
        Os os = SystemProperties.getOs();
        // The volume test comes first, so a drive root gets the drive icon even when it is an
        // alias.
        if (FileUtility.isSafePathAVolume(originalPath, os)) {
            return CPImage.getImage("icon_folder_drive");
        } else if (alias) {
            return CPImage.getImage("icon_folder_link");
        } else if (path.endsWith("MUSIC/")) {
            return CPImage.getImage("icon_folder_music");
        } else if (path.endsWith("PICTURES/")) {
            return CPImage.getImage("icon_folder_pictures");
        } else if (path.endsWith("VIDEOS/") || path.endsWith("MOVIES/")) {
            return CPImage.getImage("icon_folder_videos");
        } else if (path.endsWith("DOCUMENTS/")) {
            return CPImage.getImage("icon_folder_documents");
        } else if (path.endsWith("DESKTOP/")) {
            return CPImage.getImage("icon_folder_desktop");
        } else {
            if (!SystemProperties.isOs(Os.Windows)) {
                // The home and Library checks run only off Windows. The home directory is
                // upper-cased and given a trailing slash so it can be compared with path.
                String home = SystemProperties.getUserHome().toUpperCase() + "/";
                if (path.endsWith("/LIBRARY/") && SystemProperties.isOs(Os.Macintosh)) {
                    return CPImage.getImage("icon_folder_library");
                } else if (path.equals(home)) {
                    return CPImage.getImage("icon_folder_home");
                }
            }
            return CPImage.getImage("icon_folder");
        }
    }

    public static String getFileName(String fullPath) {
        File file = new File(fullPath);
        String name = file.getName();
        // File.getName() is empty for a root such as "/", so the absolute path is returned
        // instead.
        return name.length() > 0 ? name : file.getAbsolutePath();
    }

    public static String getAbbreviatedPath(String path) {
        File file = new File(path);
        Os os = SystemProperties.getOs();
        // A volume shows its volume name, and a blank name or an IOException both give the fixed
        // label "System Disk"; any other path shows only its last element.
        if (FileUtility.isVolume(file, os)) {
            try {
                String volumeName = FileUtility.getVolumeName(path);
                if (!LangUtils.hasValue(volumeName)) {
                    return "System Disk";
                } else {
                    return volumeName;
                }
            } catch (IOException e) {
                return "System Disk";
            }
        } else {
            return file.getName();
        }
    }

    public static void main(String[] args) {
        System.out.println(getAbbreviatedPath("/Users/someuser/Desktop/"));
    }
}
