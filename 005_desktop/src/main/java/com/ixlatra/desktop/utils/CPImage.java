/*
 * Loads the application's images from the classpath on first use into one shared JFace
 * ImageRegistry, alongside a map of animated GIF loaders and a cache of progress skins, and hands
 * them out by string key. getImage and getAnimatedGif first trigger one of two load groups: the
 * small splash group when the key is listed in splashImages, otherwise the full group. Each group
 * runs under repositoryMonitor and is skipped once its sentinel key is already in the registry.
 * Every key becomes a file name by appending an extension, which getUrl then looks for in custom,
 * OS-specific and base locations. Button skins are assembled from per-state left, middle and right
 * pieces, falling back to one-piece images.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.AppTimer;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;

public class CPImage {

    /**
     * Written to by getUrl when a requested image cannot be found and warnings are enabled.
     */
    private static final Logger log = Logger.getLogger(CPImage.class.getName());

    /**
     * Maps each key to an ImageDescriptor; the Image is created from the descriptor on the first
     * get, and get returns null for a key that was never registered.
     */
    private static final ImageRegistry registry = new ImageRegistry();
    /**
     * Keyed by Animation constants; each ImageLoader holds every frame of its GIF, which
     * getAnimatedGif returns as-is.
     */
    private static final HashMap<String, ImageLoader> animatedGifs = new HashMap<String, ImageLoader>();
    /**
     * Filled only by getProgressSkin, so each style name is built once and the same instance is
     * returned afterwards.
     */
    private static final Map<String, ImageSkin.ProgressSkin> skins = new HashMap<String, ImageSkin.ProgressSkin>();
    /**
     * Shared lock for both load groups, so a splash load and a full load never register keys at
     * the same time.
     */
    private static final Object[] repositoryMonitor = new Object[] {};

    /**
     * Top-level folder searched before all others, letting a resource there override the
     * OS-specific and base images of the same name.
     */
    private static final String CUSTOM = "custom";

    public static final String WELCOME = "welcome";
    public static final String VAULT = "vault";

    public static String ROUNDED_DS_TOP_LEFT = "box_upper_right_ds";
    public static String ROUNDED_DS_TOP = "box_top_ds";
    public static String TAB_DS = "destination_ds";
    
    /**
     * Requesting any of these keys loads only the splash group; any other key, such as LOGO_MAIN,
     * loads the full group. LOADER is listed so that getAnimatedGif(LOADER) finds its GIF.
     */
    private static List<String> splashImages = Arrays.asList(Skin.LOGO_SPLASH, Skin.SPLASH, Skin.SPLASH_DEFAULT, Animation.LOADER);

    /**
     * These keys are registered through addSkin, so their files are looked up without the images/
     * prefix.
     */
    public interface Skin {
        public static final String LOGO_MAIN = "logo_main";
        public static final String LOGO_SPLASH = "logo_splash";
        public static final String SPLASH = "splash";
        public static final String SPLASH_DEFAULT = "splash_default";
        public static final String WINDOW_BG = "window_bg";

        public static final String APP_16 = "icon_app_16x16";
        public static final String APP_32 = "icon_app_32x32";
        public static final String APP_64 = "icon_app_64x64";
        public static final String APP_128 = "icon_app_128x128";
    }

    public interface FolderIcon {
        public static final String FOLDER = "icon_folder";
        public static final String FOLDER_LINK = "icon_folder_link";
        public static final String DRIVE = "icon_folder_drive";
        public static final String REMOVABLE_DRIVE = "icon_folder_removable_drive";
        public static final String DESKTOP = "icon_folder_desktop";
        public static final String COMPUTER = "icon_folder_computer";
        public static final String DOCUMENTS = "icon_folder_documents";
        public static final String MUSIC = "icon_folder_music";
        public static final String PICTURES = "icon_folder_pictures";
        public static final String VIDEOS = "icon_folder_videos";
        public static final String LIBRARY = "icon_folder_library";
        public static final String USER_HOME = "icon_folder_home";
    }

    public interface FileIcon {
        public static final String FILE = "icon_file";
        public static final String FILE_LINK = "icon_file_link";
        public static final String NON_SELECTABLE_SYSTEM_FILE = "icon_non_selectable_system_file";
        public static final String NON_SELECTABLE_FILE = "icon_non_selectable_user_file";
        public static final String DELETED_FILE = "icon_deleted_file";
    }

    public interface Icon {
        public static final String ARROW = "arrow";
        public static final String STATUS_OK = "icon_status_ok";
        public static final String STATUS_WARNING = "icon_status_warning";
        public static final String STATUS_SEVERE = "icon_status_severe";
        public static final String SEARCH_SMALL = "icon_search_small";
        public static final String VERSION = "icon_version";
        public static final String HOUSE_YELLOW = "icon_house_yellow";
        public static final String HOUSE_RED = "icon_house_red";
        public static final String GUY = "guy";
        public static final String COMPUTER = "computer";
        public static final String BACKUP_CODE = "icon_backup_code";
        public static final String DISABLE = "icon_disable";
        public static final String FRIEND = "icon_friend";
        public static final String DOWN = "icon_down";
    }

    public static interface Animation {
        public static final String LOADER = "loader";
        public static final String ELLIPSES = "ellipses";
    }

    public interface AddDestination {
        public static final String FRIEND = "add_destination_friend";
        public static final String COMPUTER = "add_destination_computer";
        public static final String ONLINE = "add_destination_online";
        public static final String EXTERNAL_DRIVE = "add_destination_external_drive";
    }

    public interface ProgressStyle {
        public static final String ACTIVE = "progress_active";
        public static final String INACTIVE = "progress_inactive";
    }

    public interface TaskTab {
        public static final String BACKUP = "button_task_backup";
        public static final String RESTORE = "button_task_restore";
        public static final String FRIEND = "button_task_friends";
        public static final String HISTORY = "button_task_history";
        public static final String SETTINGS = "button_task_settings";
        public static final String DESTINATIONS = "button_task_destinations";
    }

    public interface Tab {
        public static final String LINE = "tab_line";

        public interface Active {
            public static final String LEFT = "tab_active_left";
            public static final String MIDDLE = "tab_active_middle";
            public static final String RIGHT = "tab_active_right";
        }

        public interface Inactive {
            public static final String LEFT = "tab_inactive_left";
            public static final String MIDDLE = "tab_inactive_middle";
            public static final String RIGHT = "tab_inactive_right";
        }
    }

    public interface ComputerState {
        public static final String DOT = "computer_dot";
        public static final String GREEN = "computer_dot_green";
        public static final String YELLOW = "computer_dot_yellow";
        public static final String RED = "computer_dot_red";
        public static final String GRAY = "computer_dot_gray";
        public static final String COMPLETE = "computer_dot_green_complete";
    }

    /**
     * Appended to a key to form its file name, e.g. FolderIcon.FOLDER + GIF gives icon_folder.gif.
     */
    public interface Ext {
        public static final String PNG = ".png";
        public static final String JPEG = ".jpg";
        public static final String GIF = ".gif";
        public static final String DEFAULT = PNG;

    }

    public static interface ButtonStyle {
        public static final String DEFAULT = "button";

        public static final String CLOSE_GRAY = "button_close_gray";
        public static final String CLOSE_BEIGE = "button_close_beige";
        public static final String CLOSE_BLUE = "button_close_blue";
        public static final String SELECT_DATE = "button_select_date";
        public static final String SEARCH = "button_search";
        public static final String BROWSE = "button_browse";
        public static final String STOP = "button_stop";
        public static final String PAUSE = "button_pause";
        public static final String PLAY = "button_play";
        public static final String INFO_SELECTED = "button_detailsMore";
        public static final String INFO = "button_detailsLess";
        public static final String PLUS = "button_plus";
        public static final String MINUS = "button_minus";
    }

    /**
     * Suffixes are joined state first, then position: "button" + HOVER + LEFT gives the key
     * button_hover_left.
     */
    private static interface ButtonElements {
        public static final String ENABLED = "_enabled";
        public static final String DISABLED = "_disabled";
        public static final String HOVER = "_hover";
        public static final String DOWN = "_down";
        public static final String LEFT = "_left";
        public static final String MIDDLE = "_middle";
        public static final String RIGHT = "_right";
    }

    /**
     * Registers the splash skins and the loader animation, leaving the full image set unloaded so
     * the splash can appear quickly.
     */
    private static void loadSplashImages() {
        synchronized (repositoryMonitor) {
            // SPLASH acts as the sentinel; if its file was not found, it never enters the registry
            // and the whole group is attempted again on the next call.
            if (registry.get(Skin.SPLASH) != null) {
                // already loaded
                return;
            }
            AppTimer.begin("LoadSplashImages");

            // Skins
            addSkin(Skin.LOGO_SPLASH);
            addSkin(Skin.SPLASH);
            addSkin(Skin.SPLASH_DEFAULT, Ext.PNG);

            // Animated
            try {
                // Unlike the splash skins, the animation is looked up under images/ via
                // getImageUrl.
                final URL url = getImageUrl("loader.gif", true);
                final ImageLoader loader = new ImageLoader();
                final InputStream in = url.openStream();
                try {
                    loader.load(in);
                } finally {
                    // Closed in finally so the stream is released even when load throws on a
                    // corrupt GIF.
                    in.close();
                }
                animatedGifs.put(Animation.LOADER, loader);
            } catch (IOException ioe) {
                // After a read failure the key is never put, so getAnimatedGif returns null for
                // it.
                ioe.printStackTrace();
            }
        }
        // The early return inside the lock leaves before this point, so end only pairs with a
        // begin that actually ran.
        AppTimer.end("LoadSplashImages");
    }
    
    private static void loadImages() {
        synchronized (repositoryMonitor) {
            // LOGO_MAIN is this group's sentinel, checked under the same lock the splash group
            // uses.
            if (registry.get(Skin.LOGO_MAIN) != null) {
                // already loaded
                return;
            }
            AppTimer.begin("LoadImages");

            // Skins
            addSkin(Skin.LOGO_MAIN);
            // The window background is stored as a JPEG; the other skins use the PNG default.
            addSkin(Skin.WINDOW_BG, Ext.JPEG);
            addSkin(Skin.APP_16);
            addSkin(Skin.APP_32);
            addSkin(Skin.APP_64);
            addSkin(Skin.APP_128);

            // DS
            add(TAB_DS);
            
            // Tabs
            add(WELCOME);
            // Plain add resolves under images/ and warns when the file is missing.
            add(VAULT);

            // Select my files icons
            // Folders
            add(FolderIcon.FOLDER, Ext.GIF);
            add(FolderIcon.FOLDER_LINK, Ext.GIF);
            add(FolderIcon.DRIVE, Ext.GIF);
            add(FolderIcon.REMOVABLE_DRIVE, Ext.GIF);
            add(FolderIcon.DESKTOP, Ext.GIF);
            add(FolderIcon.COMPUTER, Ext.GIF);
            add(FolderIcon.DOCUMENTS, Ext.GIF);
            add(FolderIcon.PICTURES, Ext.GIF);
            add(FolderIcon.MUSIC, Ext.GIF);
            add(FolderIcon.VIDEOS, Ext.GIF);
            add(FolderIcon.LIBRARY, Ext.GIF);
            add(FolderIcon.USER_HOME, Ext.GIF);

            // Files
            add(FileIcon.FILE, Ext.GIF);
            add(FileIcon.FILE_LINK, Ext.GIF);

            // These two use PNG, while the other file icons are GIFs.
            add(FileIcon.NON_SELECTABLE_SYSTEM_FILE);
            add(FileIcon.NON_SELECTABLE_FILE);
            add(FileIcon.DELETED_FILE, Ext.GIF);

            // General icons
            add(Icon.SEARCH_SMALL, Ext.GIF);
            add(Icon.VERSION);
            add(Icon.ARROW);
            add(Icon.GUY);
            add(Icon.COMPUTER, Ext.GIF);
            add(Icon.HOUSE_RED, Ext.GIF);
            add(Icon.HOUSE_YELLOW, Ext.GIF);
            add(Icon.DISABLE);
            add(Icon.FRIEND);
            add(Icon.BACKUP_CODE);
            add(Icon.DOWN);

            // Buttons
            addButton(ButtonStyle.DEFAULT);
            // Each style registers up to sixteen keys; pieces without a file are skipped silently
            // because addButton passes warn=false.
            addButton(ButtonStyle.CLOSE_GRAY);
            addButton(ButtonStyle.CLOSE_BEIGE);
            addButton(ButtonStyle.CLOSE_BLUE);
            addButton(ButtonStyle.SEARCH);
            addButton(ButtonStyle.BROWSE);
            addButton(ButtonStyle.SELECT_DATE);
            addButton(ButtonStyle.PAUSE);
            addButton(ButtonStyle.PLAY);
            addButton(ButtonStyle.STOP);
            addButton(ButtonStyle.INFO_SELECTED);
            addButton(ButtonStyle.INFO);

            // Task tabs reuse the button piece scheme, so getButtonSkin can build their skins too.
            addButton(TaskTab.BACKUP);
            addButton(TaskTab.FRIEND);
            addButton(TaskTab.HISTORY);
            addButton(TaskTab.SETTINGS);
            addButton(TaskTab.DESTINATIONS);
            addButton(TaskTab.RESTORE);

            addButton(ButtonStyle.PLUS);
            addButton(ButtonStyle.MINUS);

            // Tabs for connect
            add(Tab.Active.LEFT);
            add(Tab.Active.MIDDLE);
            add(Tab.Active.RIGHT);
            add(Tab.Inactive.LEFT);
            add(Tab.Inactive.MIDDLE);
            add(Tab.Inactive.RIGHT);
            add(Tab.LINE);

            // Device dots
            add(ComputerState.DOT);
            add(ComputerState.GREEN);
            add(ComputerState.YELLOW);
            add(ComputerState.RED);
            add(ComputerState.GRAY);
            add(ComputerState.COMPLETE);

            add(Icon.STATUS_OK);
            add(Icon.STATUS_WARNING);
            add(Icon.STATUS_SEVERE);

            // Add Destination dialog
            add(AddDestination.FRIEND);
            add(AddDestination.COMPUTER);
            add(AddDestination.ONLINE);
            add(AddDestination.EXTERNAL_DRIVE);

            // Rounded drop shadow first
            add(ROUNDED_DS_TOP_LEFT);
            add(ROUNDED_DS_TOP);
            // Progress bars
            add(ProgressStyle.ACTIVE);
            // Each progress style needs three keys, the bare name plus _indeterminate and
            // _background, matching the lookups in getProgressSkin.
            add(ProgressStyle.ACTIVE + "_indeterminate");
            add(ProgressStyle.ACTIVE + "_background");
            add(ProgressStyle.INACTIVE);
            add(ProgressStyle.INACTIVE + "_indeterminate");
            add(ProgressStyle.INACTIVE + "_background");

            // Animated gifs
            try {
                final URL url = getImageUrl("ellipses.gif", true);
                final ImageLoader loader = new ImageLoader();
                final InputStream in = url.openStream();
                try {
                    loader.load(in);
                } finally {
                    in.close();
                }
                // Only the full group puts ELLIPSES, so getAnimatedGif(ELLIPSES) triggers
                // loadImages.
                animatedGifs.put(Animation.ELLIPSES, loader);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        AppTimer.end("LoadImages");
    }

    private static void add(final String id) {
        add(id, Ext.DEFAULT, true);
    }

    private static void add(final String id, final String ext) {
        add(id, ext, true);
    }

    /**
     * Resolves id+ext under images/ and registers it under the bare id only when a URL is found;
     * otherwise the key stays absent and getImage returns null for it. ImageRegistry.put rejects a
     * key that is already in use, so each key is added only once.
     */
    private static void add(final String id, final String ext, final boolean warn) {
        URL url = getImageUrl(id + ext, warn);
        if (url != null) {
            final ImageDescriptor image = ImageDescriptor.createFromURL(url);
            if (image != null) {
                registry.put(id, image);
            }
        }
    }

    /**
     * Uses the PNG default extension.
     */
    private static void addSkin(final String id) {
        addSkin(id, Ext.DEFAULT);
    }

    /**
     * Differs from add in two ways: the name is searched without the images/ prefix, and a missing
     * file is always logged.
     */
    private static void addSkin(final String id, final String ext) {
        URL url = getUrl(id + ext, true);
        if (url != null) {
            final ImageDescriptor image = ImageDescriptor.createFromURL(url);
            if (image != null) {
                registry.put(id, image);
            }
        }
    }

    private static void addButton(final String id) {
        addButton(id, Ext.DEFAULT);
    }

    /**
     * Example: addButton("button_play") looks for images/button_play_enabled_left.png,
     * images/button_play.png, images/button_play_enabled.png, and so on through the four states
     * and their three positions.
     */
    private static void addButton(final String id, final String ext) {
        // Maintaining base so that there is backward compatibility with
        // 1-piece buttons.
        add(id + ButtonElements.ENABLED + ButtonElements.LEFT, ext, false);
        // The bare id is kept so a one-piece image can serve as the enabled middle fallback in
        // getButtonSkin.
        add(id, ext, false);
        add(id + ButtonElements.ENABLED, ext, false);
        add(id + ButtonElements.ENABLED + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.ENABLED + ButtonElements.RIGHT, ext, false);

        add(id + ButtonElements.DISABLED + ButtonElements.LEFT, ext, false);
        add(id + ButtonElements.DISABLED, ext, false);
        add(id + ButtonElements.DISABLED + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.DISABLED + ButtonElements.RIGHT, ext, false);

        add(id + ButtonElements.DOWN + ButtonElements.LEFT, ext, false);
        add(id + ButtonElements.DOWN, ext, false);
        add(id + ButtonElements.DOWN + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.DOWN + ButtonElements.RIGHT, ext, false);

        add(id + ButtonElements.HOVER + ButtonElements.LEFT, ext, false);
        add(id + ButtonElements.HOVER, ext, false);
        add(id + ButtonElements.HOVER + ButtonElements.MIDDLE, ext, false);
        add(id + ButtonElements.HOVER + ButtonElements.RIGHT, ext, false);
    }

    /**
     * Ordered from 16 to 128 pixels; any size whose file is missing is a null entry. The APP keys
     * are outside splashImages, so this call loads the full group.
     */
    public static Image[] getApplicationImages() {
        final Image[] images = new Image[] { getImage(Skin.APP_16), getImage(Skin.APP_32), getImage(Skin.APP_64),
                getImage(Skin.APP_128) };
        return images;
    }

    /**
     * Loads the relevant group before the lookup, so callers never need to preload; an unknown or
     * unresolved key returns null.
     */
    public static Image getImage(final String descriptor) {
        if (splashImages.contains(descriptor)) {
            loadSplashImages();
        } else {
            loadImages();
        }
        return registry.get(descriptor);
    }

    /**
     * Only LOADER and ELLIPSES are ever stored; any other key loads the full group and returns
     * null.
     */
    public static ImageLoader getAnimatedGif(final String descriptor) {
        if (splashImages.contains(descriptor)) {
            loadSplashImages();
        } else {
            loadImages();
        }
        return animatedGifs.get(descriptor);
    }

    public static ImageSkin.ButtonSkin getButtonSkin() {
        return null;
    }

    /**
     * A new skin is built on every call rather than cached. Each state's middle falls back to the
     * state-only image, and the enabled middle falls back further to the bare style name. Example:
     * with only button.png present, enabled.middle is that image and every other slot is null.
     */
    public static ImageSkin.ButtonSkin getButtonSkin(final String styleName) {
        final ImageSkin.ButtonSkin skin = new ImageSkin.ButtonSkin();

        skin.enabled.left = getImage(styleName + ButtonElements.ENABLED + ButtonElements.LEFT);
        skin.enabled.middle = getImage(styleName + ButtonElements.ENABLED + ButtonElements.MIDDLE);
        if (skin.enabled.middle == null) {
            skin.enabled.middle = getImage(styleName + ButtonElements.ENABLED);
        }
        if (skin.enabled.middle == null) {
            skin.enabled.middle = getImage(styleName);
        }
        skin.enabled.right = getImage(styleName + ButtonElements.ENABLED + ButtonElements.RIGHT);

        skin.disabled.left = getImage(styleName + ButtonElements.DISABLED + ButtonElements.LEFT);
        skin.disabled.middle = getImage(styleName + ButtonElements.DISABLED + ButtonElements.MIDDLE);
        if (skin.disabled.middle == null) {
            skin.disabled.middle = getImage(styleName + ButtonElements.DISABLED);
        }
        skin.disabled.right = getImage(styleName + ButtonElements.DISABLED + ButtonElements.RIGHT);

        skin.hover.left = getImage(styleName + ButtonElements.HOVER + ButtonElements.LEFT);
        skin.hover.middle = getImage(styleName + ButtonElements.HOVER + ButtonElements.MIDDLE);
        if (skin.hover.middle == null) {
            skin.hover.middle = getImage(styleName + ButtonElements.HOVER);
        }
        skin.hover.right = getImage(styleName + ButtonElements.HOVER + ButtonElements.RIGHT);

        skin.down.left = getImage(styleName + ButtonElements.DOWN + ButtonElements.LEFT);
        skin.down.middle = getImage(styleName + ButtonElements.DOWN + ButtonElements.MIDDLE);
        if (skin.down.middle == null) {
            skin.down.middle = getImage(styleName + ButtonElements.DOWN);
        }
        skin.down.right = getImage(styleName + ButtonElements.DOWN + ButtonElements.RIGHT);

        return skin;
    }

    /**
     * Windows XP gets SPLASH and all other systems get SPLASH_DEFAULT; both are in the splash
     * group, so only the small set loads.
     */
    public static Image getSplashImage() {
        if (SystemProperties.isOsVersion(OsVersion.WindowsXp)) {
            return getImage(Skin.SPLASH);
        } else {
            return getImage(Skin.SPLASH_DEFAULT);
        }
    }

    /**
     * Example: ProgressStyle.ACTIVE builds from progress_active, progress_active_background and
     * progress_active_indeterminate. Later calls return the cached skin without consulting the
     * registry.
     */
    public static ImageSkin.ProgressSkin getProgressSkin(final String styleName) {
        ImageSkin.ProgressSkin skin = skins.get(styleName);
        if (skin == null) {
            skin = new ImageSkin.ProgressSkin(getImage(styleName), getImage(styleName + "_background"), getImage(styleName
                    + "_indeterminate"), false);
            skins.put(styleName, skin);
        }
        return skin;
    }

    /**
     * Only add and the two animation loaders go through this prefix; addSkin calls getUrl
     * directly.
     */
    private static URL getImageUrl(final String name, final boolean warn) {
        return getUrl("images/" + name, warn);
    }

    /**
     * Tries four locations in order and returns the first hit. Example on a Mac for
     * images/arrow.png: custom/mac/images/arrow.png, custom/images/arrow.png,
     * mac/images/arrow.png, images/arrow.png. Returns null when none match.
     */
    private static URL getUrl(final String name, final boolean warn) {
        URL url = null;
        final ClassLoader cl = CPImage.class.getClassLoader();
        final String oscode = SystemProperties.isOs(Os.Windows) ? "win" : SystemProperties.isOs(Os.Macintosh) ? "mac"
                : SystemProperties.isOs(Os.Linux) ? "linux" : null;
        url = cl.getResource(CUSTOM + "/" + oscode + "/" + name);
        if (url == null) {
            url = cl.getResource(CUSTOM + "/" + name);
            if (url == null) {
                url = cl.getResource(oscode + "/" + name);
                if (url == null) {
                    url = cl.getResource(name);
                    if (url == null && warn) {
                        // The warning carries an exception so the log shows the stack that
                        // requested the image; the method still returns null rather than throwing.
                        final DebugException de = new DebugException("Unable to load image '" + name + "'");
                        log.log(Level.WARNING, de.getMessage(), de);
                    }
                }
            }
        }
        return url;
    }

}
