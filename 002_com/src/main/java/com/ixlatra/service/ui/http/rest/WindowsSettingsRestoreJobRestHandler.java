/*
 * Runs a Windows settings restore in the background and reports on it. POST starts a USMT import
 * through the runtime and keeps its Future. GET reads that Future for the running state, the exit
 * code or the failure. Both methods are synchronized on the handler. That makes POST's check for a
 * running job and its replacement one step, so two POSTs cannot start two jobs.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.migration.RunMigrationCmd;
import com.ixlatra.service.migration.USMT;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Restores the stored Windows settings onto this computer: POST {"userProfileLoadStateArgs": ...}
 * starts the USMT import in the client runtime (202; 409 while one runs); GET tells whether it
 * runs and, once done, the tool's exit code or the failure.
 */
public class WindowsSettingsRestoreJobRestHandler extends ARestHandler {

    private static final long serialVersionUID = 5262512016359926394L;

    private final transient Gson gson = new Gson();

    /**
     * Null until the first POST. After that it always holds the latest job, even once done, so GET
     * keeps reporting its result until another POST replaces it.
     */
    private transient Future<Integer> job;

    public WindowsSettingsRestoreJobRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public synchronized HttpResponse get(String id, QueryParams params) {
        if (job == null) {
            // No POST has been made yet, so there is no job to describe.
            return new HttpResponse(404, "");
        }
        RestoreJobStatus status = new RestoreJobStatus();
        status.running = !job.isDone();
        if (job.isDone()) {
            try {
                // The job is done here, so get() returns without waiting.
                status.exitCode = job.get();
            } catch (ExecutionException e) {
                // The failure is the cause's message. A cause without a message gives the text
                // "null".
                status.failure = String.valueOf(e.getCause().getMessage());
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag before reporting.
                Thread.currentThread().interrupt();
                status.failure = "interrupted";
            }
        }
        return new HttpResponse(gson.toJson(status));
    }

    @Override
    public synchronized HttpResponse post(BodyParams params) {
        if (job != null && !job.isDone()) {
            // A job still runs, so it is kept and nothing new starts.
            return new HttpResponse(409, "");
        }
        // The load state arguments are optional and may be null. A finished earlier job is dropped
        // here.
        job = runtime.runAsync(new RunMigrationCmd(USMT.JobType.Import, params.getStringOptional("userProfileLoadStateArgs")));
        return new HttpResponse(202, "");
    }

    private static final class RestoreJobStatus extends ARestResponse {
        private boolean running;
        private Integer exitCode;
        private String failure;
    }
}
