/*
 * Lists and controls the restore jobs in the service model's restore queue. GET reads jobs
 * straight from the queue and wraps each one in a BasicRestoreJob snapshot. PUT and DELETE both go
 * through control, which checks that the job exists and then dispatches a ControlRestoreMessage to
 * the UI. restoreId turns the path id into a number and is shared by all three methods.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.messaging.MessageReceiverProxy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The restore jobs of the service model's restore queue: GET lists them (GET /ID one); PUT /ID
 * {"action": "START"|"STOP"} and DELETE /ID control one through the UI controller.
 */
public class BasicRestoreJobRestHandler extends ARestHandler {

    private static final long serialVersionUID = -1519236120004004738L;

    private final transient Gson gson = new Gson();

    public BasicRestoreJobRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        if (id != null) {
            RestoreJob job = app.getModel().getRestoreQueue().get(restoreId(id));
            // An id that parses but matches no job gives 404. A missing or non-numeric id gives
            // 400 from restoreId.
            return job == null ? new HttpResponse(404, "") : new HttpResponse(gson.toJson(new BasicRestoreJob(job)));
        }
        List<BasicRestoreJob> jobs = new ArrayList<BasicRestoreJob>();
        for (RestoreJob job : app.getModel().getRestoreQueue().list()) {
            jobs.add(new BasicRestoreJob(job));
        }
        return new HttpResponse(gson.toJson(jobs));
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        ControlRestoreMessage.Action action;
        try {
            // The action is upper-cased first, so "start" maps to START. An unknown name throws
            // IllegalArgumentException, which becomes a 400. A missing action already fails in
            // getString with "action is required".
            action = ControlRestoreMessage.Action.valueOf(params.getString("action").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("action must be START or STOP", e);
        }
        // REMOVE is a valid enum name, so it passes valueOf and has to be rejected here. This
        // keeps removal reachable only through DELETE.
        if (action == ControlRestoreMessage.Action.REMOVE) {
            throw new BadRequestException("action must be START or STOP");
        }
        return control(id, action);
    }

    @Override
    public HttpResponse delete(String id, QueryParams params) {
        return control(id, ControlRestoreMessage.Action.REMOVE);
    }

    /**
     * The queue lookup runs first, so an unknown id answers 404 and no message is sent.
     */
    private HttpResponse control(String id, ControlRestoreMessage.Action action) {
        long restoreId = restoreId(id);
        if (app.getModel().getRestoreQueue().get(restoreId) == null) {
            return new HttpResponse(404, "");
        }
        // The UI controller carries out the action. This handler only dispatches the message.
        MessageReceiverProxy.dispatch(app.getUI(), new ControlRestoreMessage(restoreId, action));
        return success();
    }

    /**
     * Required for GET of a single job, PUT and DELETE. For example, "12" gives 12, while null or
     * "x" throws a 400.
     */
    private static long restoreId(String id) {
        if (id == null) {
            throw new BadRequestException("A restore id is required");
        }
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new BadRequestException("The restore id must be a number", e);
        }
    }

    /**
     * A flat copy of the job's fields taken at request time. It does not extend ARestResponse, so
     * it has no errors field.
     */
    private static final class BasicRestoreJob {
        private final long restoreId;
        private final int userId;
        private final long sourceId;
        private final long targetId;
        private final String restorePath;
        private final int numFilesToRestore;
        private final long numBytesToRestore;
        private final int numFilesRestored;
        private final long numBytesRestored;
        private final boolean canceled;

        BasicRestoreJob(RestoreJob job) {
            restoreId = job.getRestoreId();
            userId = job.getUserId();
            sourceId = job.getSourceId();
            targetId = job.getTargetId();
            restorePath = job.getRestorePath();
            numFilesToRestore = job.getNumFilesToRestore();
            numBytesToRestore = job.getNumBytesToRestore();
            numFilesRestored = job.getNumFilesRestored();
            numBytesRestored = job.getNumBytesRestored();
            canceled = job.isCanceled();
        }
    }
}
