/*
 * Returns the last lines of one of the service's four log files as JSON. get clamps the requested
 * line count and maps the log name to a file through logFile. tail then reads at most MAX_BYTES
 * from the end of that file and keeps the last lines. A file that cannot be opened or read gives
 * 404, and an unknown log name gives 400.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The end of a log of the service: GET /v1/Log/NAME?lines=N, NAME one of service, history,
 * backup_files, restore_files (default service); at most MAX_LINES lines.
 */
public class LogRestHandler extends ARestHandler {

    private static final long serialVersionUID = 1774400557916213569L;

    static final int DEFAULT_LINES = 100;
    static final int MAX_LINES = 5000;
    /**
     * 1 MiB, the most tail reads from a file no matter how many lines are asked for.
     */
    private static final int MAX_BYTES = 1 << 20;

    private final transient Gson gson = new Gson();

    public LogRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        Integer lines = params.getIntegerOptional("lines");
        // Clamped to the range 1 to 5000. For example, lines=0 gives 1, 9000 gives 5000 and no
        // parameter gives 100.
        int count = Math.max(1, Math.min(MAX_LINES, lines == null ? DEFAULT_LINES : lines));
        Path file = logFile(id == null ? "service" : id);
        LogResponse response = new LogResponse();
        response.name = file.getFileName().toString();
        try {
            response.lines = tail(file, count);
        } catch (IOException e) {
            // A log file that does not exist yet fails to open with a FileNotFoundException, so it
            // also answers 404.
            return new HttpResponse(404, "");
        }
        return new HttpResponse(gson.toJson(response));
    }

    private Path logFile(String name) {
        ServiceConfig config = app.getConfig();
        FileHandlerConfigItem item;
        switch (name) {
            case "service":
                item = config.serviceLog;
                break;
            case "history":
                item = config.historyLog;
                break;
            case "backup_files":
                item = config.serviceBackup.backupFilesLog;
                break;
            case "restore_files":
                item = config.serviceBackup.restoreFilesLog;
                break;
            default:
                throw new BadRequestException("No such log: " + name);
        }
        // a rotating handler writes its newest file as PATTERN.0
        Path path = Paths.get(item.getPattern());
        // The .0 file is used if it exists, or if the plain file is missing too. The plain pattern
        // file is used only when it exists and .0 does not.
        Path first = Paths.get(item.getPattern() + ".0");
        return Files.exists(first) || !Files.exists(path) ? first : path;
    }

    static List<String> tail(Path file, int count) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            long length = raf.length();
            // For example, a 3 MiB file gives size 1 MiB and a seek to 2 MiB, so only the last
            // megabyte is decoded.
            int size = (int) Math.min(length, MAX_BYTES);
            byte[] bytes = new byte[size];
            raf.seek(length - size);
            raf.readFully(bytes);
            // Decoded as UTF-8 and split on LF or CRLF. String.split drops trailing empty strings,
            // so a final newline adds no empty line.
            List<String> all = new ArrayList<String>(Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\r?\n")));
            // When the read started partway into the file, the first line is most likely partial
            // and is dropped.
            if (size < length && !all.isEmpty()) {
                all.remove(0); // cut in the middle
            }
            // Keeps the last count lines. For example, 250 lines with count 100 keep entries 150
            // to 249, and fewer lines than count are all returned.
            return all.subList(Math.max(0, all.size() - count), all.size());
        }
    }

    private static final class LogResponse extends ARestResponse {
        private String name;
        private List<String> lines;
    }
}
