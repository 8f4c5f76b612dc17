/*
 * Runs the local UI's HTTPS API against a hand-built service and calls its routes over TLS,
 * checking token rules and config writes. It also checks status and token routes, legacy v0
 * messages, a relayed answer and the event websocket. setUp gives a LorbeTecService its model,
 * config and UIController through reflection. It builds a CPService proxy and a runtime proxy,
 * then binds the proxy, key store and UI-info service in a Guice injector published through
 * DependencyInjectionBridge. Only then does it start JettyServer on a loopback port. The port and
 * token are read back from the UI-info file the service writes, and the HttpClient trusts the same
 * key store the server uses. Each test sends requests through call, with or without the token.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.peer.CPCReceiver;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.ui.http.JettyImpl;
import com.renrilin.service.ui.http.JettyServer;
import com.renrilin.service.ui.http.KeystoreService;
import com.renrilin.service.uiinfo.UIConnectionDetails;
import com.renrilin.service.uiinfo.UIInfoService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the local UI's HTTPS API (JettyServer) on a free loopback port, with its key store made
 * in a temp folder, over a live service config and model, and calls its routes as the UI does.
 */
public class UIHttpsApiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts saveConfig calls on the proxy, so tests can prove a valid PUT saves exactly once and
     * a rejected one never saves.
     */
    private final AtomicInteger configSaves = new AtomicInteger();
    private ServiceConfig config;
    private LorbeTecService service;
    private UIController ui;
    private JettyServer server;
    private HttpClient client;
    private String base;
    private String token;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("svc");
        config = new ServiceConfig(new File(dir, "service.xml"));
        ServiceModel model = ServiceModel.createTransientModel(config);
        service = serviceShell(model);
        ui = new UIController(service, config.serviceUI.getServiceLocation());
        // The ui field is private, so the controller built above is set by reflection. The
        // CPReceiver and session checks later go through this same controller.
        Field uiField = LorbeTecService.class.getDeclaredField("ui");
        uiField.setAccessible(true);
        uiField.set(service, ui);

        // A one-slot array lets the runtime lambda use the injector that is created further down.
        // It is read when a command runs, so it must be filled before the server handles any
        // request.
        Injector[] injector = new Injector[1];
        IClientRuntimeService runtime = (IClientRuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IClientRuntimeService.class }, (p, m, args) -> {
                    // Only run is supported; any other runtime call throws, so a route using more
                    // of the runtime fails the test loudly.
                    if (!m.getName().equals("run")) {
                        throw new UnsupportedOperationException(m.getName());
                    }
                    ClientCmd<?> cmd = (ClientCmd<?>) args[0];
                    // Members are injected into each command before exec, so the command's
                    // injected fields come from this test's injector.
                    injector[0].injectMembers(cmd);
                    return cmd.exec();
                });
        // The authorizer needs app, and app must return the authorizer, so this slot breaks the
        // cycle and is filled just after the proxy exists.
        HttpTokenAuthorizer[] auth = new HttpTokenAuthorizer[1];
        CPService app = (CPService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CPService.class },
                (p, m, args) -> {
                    switch (m.getName()) {
                        case "getConfig": return config;
                        case "getModel": return model;
                        case "getUI": return ui;
                        case "getRuntime": return runtime;
                        case "getHttpTokenAuthorizer": return auth[0];
                        // saveConfig only counts and returns null, so nothing is written to disk
                        // and the test reads the count instead.
                        case "saveConfig": configSaves.incrementAndGet(); return null;
                        // Any CPService method not listed throws UnsupportedOperationException,
                        // which shows which calls the HTTP routes make.
                        default: throw new UnsupportedOperationException(m.getName());
                    }
                });
        auth[0] = new HttpTokenAuthorizer(app);

        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        int port;
        // Binding port 0 on loopback lets the OS pick a free port. The socket is closed at once so
        // the Jetty server can take that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        KeystoreService keystore = new KeystoreService(dir.toPath());
        // The UI-info service is told the loopback host and chosen port and writes to .ui_info in
        // the temp folder.
        UIInfoService uiInfo = new UIInfoService(new UIConnectionDetails(loopback, port), dir.toPath().resolve(".ui_info"));
        injector[0] = Guice.createInjector(b -> {
            b.bind(CPService.class).toInstance(app);
            b.bind(KeystoreService.class).toInstance(keystore);
            b.bind(UIInfoService.class).toInstance(uiInfo);
        });
        // Publishes the injector for code that looks it up through the bridge rather than
        // receiving it by constructor. It must happen before the server starts.
        DependencyInjectionBridge.setInjector(injector[0]);

        server = new JettyServer(app, new JettyImpl());
        server.start();
        // as the service does once the API listens: the desktop reads port and token from this file
        uiInfo.writeUIInfo(auth[0]);
        // The file holds comma-separated fields. The first must equal the chosen port and the
        // second is kept as the token for every authorized call.
        String[] info = Files.readString(uiInfo.getUiInfoFile(), StandardCharsets.UTF_8).split(",");
        assertEquals(String.valueOf(port), info[0]);
        token = info[1];
        base = "https://" + loopback + ":" + port;

        // Trusting only the service's own key store lets the client accept the server's
        // certificate. No key managers are passed because the client presents none.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore.getKeystore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).connectTimeout(Duration.ofSeconds(5)).build();
    }

    /** The service object the UI controller reports to, holding the live model and config. */
    private LorbeTecService serviceShell(ServiceModel model) throws Exception {
        LorbeTecService service = new LorbeTecService();
        for (String name : new String[] { "model", "config" }) {
            Field f = LorbeTecService.class.getDeclaredField(name);
            f.setAccessible(true);
            // Each listed field gets the model or the test's config, and LorbeTecService is
            // otherwise left as its no-arg constructor made it.
            f.set(service, name.equals("model") ? model : config);
        }
        return service;
    }

    @After
    public void tearDown() throws Exception {
        // server stays null if setUp failed before it was assigned, and stop is skipped then.
        if (server != null) {
            server.stop();
        }
    }

    private HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
        // A null body sends no body at all, and any other body is sent as a string with whatever
        // HTTP method is given.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(10))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The header uses the scheme word token, and a null token sends no Authorization header so
        // the 401 cases can be tested.
        if (token != null) {
            b.header("Authorization", "token " + token);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> r) {
        // Assumes the response body is a JSON object; the parser throws on an array or on a
        // non-JSON error page.
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    public void configRouteNeedsTokenAndServesTheLiveConfig() throws Exception {
        // A missing header and an unknown token value must both be refused with 401.
        assertEquals(401, call("GET", "/v1/ServiceUIConfig", null, null).statusCode());
        assertEquals(401, call("GET", "/v1/ServiceUIConfig", "not-a-token", null).statusCode());

        HttpResponse<String> r = call("GET", "/v1/ServiceUIConfig", token, null);
        assertEquals(200, r.statusCode());
        assertEquals(config.serviceUI.servicePort.getValue().intValue(), json(r).get("servicePort").getAsInt());
        // The JSON must not contain the auto-login password hash, even though the config has that
        // item.
        assertFalse("password items stay out", json(r).has("autoLoginPasswordHash"));

        // A valid PUT answers 204 and changes the live config object. It also calls saveConfig
        // exactly once, and a later GET reflects the new value.
        assertEquals(204, call("PUT", "/v1/ServiceUIConfig", token, "{\"autoLogin\": false}").statusCode());
        assertEquals(Boolean.FALSE, config.serviceUI.autoLogin.getValue());
        assertEquals(1, configSaves.get());
        assertFalse(json(call("GET", "/v1/ServiceUIConfig", token, null)).get("autoLogin").getAsBoolean());
    }

    @Test
    public void badOrLockedConfigValuesChangeNothing() throws Exception {
        Integer port = config.serviceUI.servicePort.getValue();
        // A wrong type and an unknown item both give 400, and a locked item gives 409. None of
        // them may change the port or trigger a save.
        assertEquals(400, call("PUT", "/v1/ServiceUIConfig", token, "{\"servicePort\": \"many\"}").statusCode());
        assertEquals(400, call("PUT", "/v1/ServiceUIConfig", token, "{\"noSuchItem\": 1}").statusCode());
        config.serviceUI.serviceHost.setLocked(true);
        assertEquals(409, call("PUT", "/v1/ServiceUIConfig", token, "{\"serviceHost\": \"elsewhere\"}").statusCode());
        assertEquals(port, config.serviceUI.servicePort.getValue());
        assertEquals(0, configSaves.get());
    }

    @Test
    public void statusComesFromTheModelAndTokensCanBeGivenUp() throws Exception {
        HttpResponse<String> r = call("GET", "/v1/ApplicationStatus", token, null);
        assertEquals(200, r.statusCode());
        // The model is transient and never authorized, so the status route must report authorized
        // false.
        assertFalse(json(r).get("authorized").getAsBoolean());

        // the open route answers without a token
        assertEquals(200, call("GET", "/v1/Ping?message=hi", null, null).statusCode());

        // POST makes a second token. Deleting with the first token revokes only that one: the
        // first then gets 401 while the second still reports valid.
        HttpResponse<String> created = call("POST", "/v1/AuthToken", token, "{}");
        assertEquals(201, created.statusCode());
        String second = json(created).get("token").getAsString();
        assertEquals(204, call("DELETE", "/v1/AuthToken", token, null).statusCode());
        assertEquals(401, call("GET", "/v1/AuthToken", token, null).statusCode());
        assertTrue(call("GET", "/v1/AuthToken", second, null).body().contains("\"valid\":true"));
    }

    @Test
    public void legacyMessagesGoToTheUIControllerAndItsReplyComesBack() throws Exception {
        // v0 message routes need the token too. A known message is answered by the controller (the
        // ping echoes its text), and an unknown message name gives 400.
        assertEquals(401, call("POST", "/v0/PingRequestMessage", null, "{\"message\": \"hello\"}").statusCode());
        HttpResponse<String> r = call("POST", "/v0/PingRequestMessage", token, "{\"message\": \"hello\"}");
        assertEquals(200, r.statusCode());
        assertEquals("hello", json(r).get("message").getAsString());
        assertEquals(400, call("POST", "/v0/NoSuchMessage", token, "{}").statusCode());
    }

    @Test
    public void anAnswerRelayedLaterBySessionIdComesBack() throws Exception {
        // the shell has no peer to hand the request on (its failure is logged); this thread relays
        // the authority's answer as the service does, by the session id of the request
        Thread authority = new Thread(() -> {
            // Spins until the HTTP request below has opened a session on the controller, which
            // gives the answer a session id to carry.
            while (ui.getSessions().isEmpty()) {
                Thread.onSpinWait();
            }
            ui.sendComputerLicense(false); // a broadcast to every client on the way is no answer
            CPCChangePasswordResponseMessage answer = new CPCChangePasswordResponseMessage();
            answer.addError(7000);
            // The answer's context is the session id parsed as a Long. The receiver uses it to
            // find the waiting request instead of broadcasting.
            answer.setContext(Long.valueOf(ui.getSessions().get(0).getSessionId()));
            new CPCReceiver(service).receiveMessage(answer);
        });
        // Daemon, so a thread still spinning after a failed request cannot keep the JVM alive.
        authority.setDaemon(true);
        authority.start();
        HttpResponse<String> r = call("POST", "/v0/ChangePasswordMessage", token,
                "{\"currentPassword\": \"wrong\", \"newPassword\": \"secret456\"}");
        assertEquals(200, r.statusCode());
        // The relayed error id must appear in the HTTP reply, which proves the answer reached the
        // waiting request.
        assertTrue(r.body(), r.body().contains("\"errors\":[{\"id\":7000,"));
        // Once the exchange finishes, its session must be removed from the controller.
        assertTrue("the exchange's session is removed", ui.getSessions().isEmpty());
    }

    @Test
    public void eventSocketNeedsTokenAndStartsWithTheStatus() throws Exception {
        URI uri = URI.create(base.replace("https:", "wss:") + "/v0/wsevent");
        CompletableFuture<String> first = new CompletableFuture<>();
        // The first text frame completes the future, and later frames find it already complete and
        // change nothing.
        WebSocket.Listener listener = new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                first.complete(data.toString());
                return null;
            }
        };
        try {
            // Without the header the handshake is refused, and get wraps the
            // WebSocketHandshakeException in an ExecutionException.
            client.newWebSocketBuilder().buildAsync(uri, listener).get(10, TimeUnit.SECONDS);
            fail("connected without a token");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof WebSocketHandshakeException);
        }
        WebSocket ws = client.newWebSocketBuilder().header("Authorization", "token " + token)
                .buildAsync(uri, listener).get(10, TimeUnit.SECONDS);
        // With the token the first event must be the status, which still shows the unauthorized
        // model.
        assertTrue(first.get(10, TimeUnit.SECONDS).contains("\"authorized\":false"));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }
}
