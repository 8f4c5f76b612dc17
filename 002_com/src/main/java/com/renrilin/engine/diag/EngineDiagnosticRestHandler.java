/*
 * Answers GET requests by building plain objects and turning them into JSON with one shared Gson.
 * The id picks the branch: "threads" lists the threads, null reads the JVM and the service model,
 * and any other id gets an empty 404 before the model is read.
 */
package com.renrilin.engine.diag;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.google.gson.Gson;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostics of the running engine: GET /diag gives version, uptime, memory, thread count and
 * the service model's queues; GET /diag/threads gives a dump of the threads.
 */
public class EngineDiagnosticRestHandler extends ARestHandler {

    private static final long serialVersionUID = -3062407712331853046L;

    private final transient Gson gson = new Gson();

    public EngineDiagnosticRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        if ("threads".equals(id)) {
            List<String> threads = new ArrayList<String>();
            // dumpAllThreads(false, false) leaves out locked monitors and synchronizers, so each
            // entry is ThreadInfo's own text for one thread with its state and stack.
            for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                threads.add(t.toString());
            }
            return new HttpResponse(gson.toJson(threads));
        } else if (id != null) {
            return new HttpResponse(404, "");
        }
        Runtime rt = Runtime.getRuntime();
        ServiceModel model = app.getModel();
        Diagnostics d = new Diagnostics();
        d.version = CPVersion.asString();
        d.uptimeMillis = ManagementFactory.getRuntimeMXBean().getUptime();
        // Used heap is what the JVM has reserved minus what is free in it, e.g. 512 MB total and
        // 200 MB free gives 312 MB; maxMemory is Long.MAX_VALUE when the heap has no limit.
        d.heapUsedBytes = rt.totalMemory() - rt.freeMemory();
        d.heapMaxBytes = rt.maxMemory();
        d.processors = rt.availableProcessors();
        d.threads = ManagementFactory.getThreadMXBean().getThreadCount();
        d.authorized = model.isAuthorized();
        // The counts are the sizes of the lists that the restore queue and the alerts return at
        // this moment.
        d.restoreJobs = model.getRestoreQueue().list().size();
        d.alerts = model.getAlerts().list().size();
        return new HttpResponse(gson.toJson(d));
    }

    /**
     * Gson writes these private fields under their own names, so renaming one changes the JSON key
     * that clients read.
     */
    private static final class Diagnostics {
        private String version;
        private long uptimeMillis;
        private long heapUsedBytes;
        private long heapMaxBytes;
        private int processors;
        private int threads;
        private boolean authorized;
        private int restoreJobs;
        private int alerts;
    }
}
