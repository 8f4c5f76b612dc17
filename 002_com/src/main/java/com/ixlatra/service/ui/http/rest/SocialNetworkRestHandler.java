/*
 * Returns the service model's social network as JSON. Without an id it returns this computer's
 * user id and guid, plus every user and computer the model lists. With an id it returns just that
 * computer, or 404. Users and computers are copied into small value classes. Only the chosen
 * fields reach the JSON, taken at the moment of the request.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The social network of this computer from the service model: its user, the users it knows and
 * their computers (GET; /v1/SocialNetwork/GUID for one computer).
 */
public class SocialNetworkRestHandler extends ARestHandler {

    private static final long serialVersionUID = -7367018652542591131L;

    private final transient Gson gson = new Gson();

    public SocialNetworkRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        SocialNetworkModel social = app.getModel().getSocial();
        // An id that is not a number is treated like an unknown guid: both give 404 with an empty
        // body.
        if (id != null) {
            Computer c;
            try {
                c = social.getComputer(Long.parseLong(id));
            } catch (NumberFormatException e) {
                c = null;
            }
            // A single computer is returned bare, without the response wrapper or its error list.
            return c == null ? new HttpResponse(404, "") : new HttpResponse(gson.toJson(new ComputerInfo(c)));
        }
        SocialNetworkResponse response = new SocialNetworkResponse();
        User me = social.getMyUser();
        // Null while the model has no user yet. With Gson's default settings, a null field is left
        // out of the JSON.
        response.myUserId = me == null ? null : me.getUserId();
        Computer mine = social.getMyComputer();
        // Likewise null, and left out, while the model knows no computer of its own.
        response.myComputerGuid = mine == null ? null : mine.getGuid();
        // Every known user is copied, in the order the model returns them.
        for (User u : social.getUsers()) {
            response.users.add(new UserInfo(u));
        }
        for (Computer c : social.getComputers()) {
            response.computers.add(new ComputerInfo(c));
        }
        return new HttpResponse(gson.toJson(response));
    }

    /**
     * A fixed copy of a user's id, email and names, taken at construction. It does not follow
     * later changes to the user.
     */
    static final class UserInfo {
        private final int userId;
        private final String email;
        private final String firstName;
        private final String lastName;

        UserInfo(User u) {
            userId = u.getUserId();
            email = u.getEmail();
            firstName = u.getFirstName();
            lastName = u.getLastName();
        }
    }

    /**
     * A fixed copy of a computer's state at construction. The name comes from the display name,
     * and the connected, source and target flags are read once.
     */
    static final class ComputerInfo {
        private final long guid;
        private final int userId;
        private final String name;
        private final boolean connected;
        private final boolean source;
        private final boolean target;

        ComputerInfo(Computer c) {
            guid = c.getGuid();
            userId = c.getUserId();
            name = c.getDisplayName();
            connected = c.isConnected();
            source = c.isSource();
            target = c.isTarget();
        }
    }

    /**
     * The two ids are boxed so that an unknown user or computer can stay null.
     */
    private static final class SocialNetworkResponse extends ARestResponse {
        private Integer myUserId;
        private Long myComputerGuid;
        private final List<UserInfo> users = new ArrayList<UserInfo>();
        private final List<ComputerInfo> computers = new ArrayList<ComputerInfo>();
    }
}
