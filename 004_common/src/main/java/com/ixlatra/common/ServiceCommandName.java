/*
 * Defines the text names of service commands as string constants, plus the subset offered for
 * auto-completion and the characters that trigger it. As interface fields, every constant is
 * implicitly public, static and final.
 */
package com.ixlatra.common;

public interface ServiceCommandName {

    String ALERT_ADD = "alert.add";
    String ALERT_REMOVE = "alert.remove";
    String AUTO_IDLE = "auto.idle";

    String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";
    String BACKUP_ENTITY_CHECK = "backup.entityCheck";
    String BACKUP_FLUSH_PENDING = "backup.flushPending";
    String BACKUP_NOT_READY = "backup.notReady";
    String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";
    String BACKUP_READY = "backup.ready";
    String BACKUP_SCAN = "backup.scan";
    String BACKUP_VALIDATE = "backup.validate";
    String BACKUP_REPLACE = "backup.replace";
    String BACKUP_RESET_PROPS = "backup.resetProps";
    String BACKUP_MAINT = "backup.maint";
    String BACKUP_MAINT_START = "backup.maint.start";
    String BACKUP_MAINT_STOP = "backup.maint.stop";
    String BACKUP_STATUS = "backup.status";

    String BACKUP_DIAGNOSE_BLOCK_MANIFEST = "backup.diagnoseBlockManifest";
    String BACKUP_VERIFY_BLOCK_MANIFEST = "backup.verifyBlockManifest";
    String BACKUP_REPAIR_FILE_MANIFEST = "backup.repairFileManifest";
    String BACKUP_CLEAR_FILE_MANIFEST = "backup.clearFileManifest";
    String BACKUP_PRUNE_FILE_HISTORIES = "backup.pruneFileHistories";

    String BACKUP_DISCONNECT = "backup.disconnect";
    String BACKUP_SELECT = "backup.select";
    String BACKUP_RESET_WORK_QUEUES = "backup.resetWorkQueues";

    String CLEAN = "clean";
    /**
     * Unlike the dotted names, this value holds a space, so it matches only when the whole
     * two-word text is compared as one string.
     */
    String CLEAN_ALL = "clean all";
    String DEAUTHORIZE = "deauthorize";

    String DUMP = "dump";
    String DUMP_ALL = "dump all";
    /**
     * Same words as DUMP_ALL but joined with a dot instead of a space; both are kept as separate
     * values.
     */
    String DUMP_ALL_LEGACY = "dump.all";

    String EXIT = "exit";
    String FAKE_UPGRADE = "fake.upgrade";
    String FORCE_IDLE = "force.idle";
    String GARBAGE_COLLECT = "gc";
    String GUID = "guid";
    String LOG = "log";
    String PAUSE = "pause";
    String PAUSE_SYSTEM = "pause.system";
    String DISCONNECT = "disconnect";
    String RECONNECT = "reconnect";
    String REAUTHORIZE = "reauthorize";
    String RESTART = "restart";
    String RESUME = "resume";
    String RESUME_SYSTEM = "resume.system";
    String SEND_LOG = "send.log";
    String SHOW_STATS = "show.stats";
    String SLEEP = "sleep";
    String STOP = "stop";
    String WINDOW_SIZE = "window.size";

    /**
     * Only part of the names above appear here, not in declaration order (BACKUP_SELECT sits near
     * the end). STOP, SLEEP, CLEAN_ALL, DUMP_ALL, FAKE_UPGRADE and most backup maintenance names
     * are left out, so a new command is offered for completion only if it is also added to this
     * array.
     */
    String[] AUTO_COMPLETE_COMMANDS = { ALERT_ADD, ALERT_REMOVE, AUTO_IDLE, BACKUP_CLEAR_MANIFEST,
            BACKUP_ENTITY_CHECK, BACKUP_FLUSH_PENDING, BACKUP_SCAN, BACKUP_STATUS, CLEAN, DEAUTHORIZE, DUMP, EXIT,
            FORCE_IDLE, GARBAGE_COLLECT, GUID, LOG, PAUSE, PAUSE_SYSTEM, DISCONNECT, RECONNECT, REAUTHORIZE, RESTART,
            RESUME, RESUME_SYSTEM, BACKUP_SELECT, SEND_LOG, SHOW_STATS, WINDOW_SIZE };

    /**
     * Empty, so no character is set to start auto-completion by itself.
     */
    char[] AUTO_ACTIVATION_CHARS = new char[] {};

}
