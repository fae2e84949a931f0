/*
 * Exercises HttpUtils against real loopback servers from the JDK's built-in HTTP server, each
 * bound to a free port. Every handler is wrapped so that each exchange is recorded in arrival
 * order, which lets tests check the path, method and headers the client actually sent. Servers
 * created through start are stopped after each test. The cases cover Basic-auth encoding, GET of
 * objects and arrays, null results on 204, JSON POST and PUT, mapping of failures to plugin
 * exceptions, the read timeout, an authenticating proxy, and a self-signed TLS server.
 */
package com.ca.cdd.plugins.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.cdd.plugins.shared.common.PluginEndpointApiParameters;
import com.ca.cdd.plugins.shared.exceptions.PluginConnectionException;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpUtilsTest {

    /**
     * Gives each test a fresh directory, removed afterwards; it holds the generated keystore.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    private final List<HttpServer> servers = new ArrayList<> ();
    /**
     * Handlers run on the server's own thread while the test thread reads this list, hence a
     * concurrent list.
     */
    private final List<HttpExchange> seen = new CopyOnWriteArrayList<> ();

    /**
     * Registers the root context, which matches every path, records each exchange before
     * delegating to the handler, then starts the server. The base URL's scheme is chosen by server
     * type, and its port is the one the OS actually assigned.
     */
    private String start (HttpServer server, HttpHandler answer) {
        server.createContext ("/", exchange -> {
            seen.add (exchange);
            answer.handle (exchange);
        });
        server.start ();
        servers.add (server);
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress ().getPort ();
    }

    private String start (HttpHandler answer) throws IOException {
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        return start (HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0), answer);
    }

    private static void reply (HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes (StandardCharsets.UTF_8);
        // A length of -1 tells the JDK server to send no body, while 0 would mean a chunked body
        // of unknown size; an empty string therefore yields a bodiless reply, such as the 204
        // cases.
        exchange.sendResponseHeaders (status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody ().write (bytes);
        exchange.close ();
    }

    /**
     * Only the URL is set; the other fields stay null or 0, so no proxy, no trust override and
     * default timeouts apply.
     */
    private static PluginEndpointApiParameters parameters (String targetUrl) {
        PluginEndpointApiParameters parameters = new PluginEndpointApiParameters ();
        parameters.setTargetUrl (targetUrl);
        return parameters;
    }

    @After
    public void stopServers () {
        // A delay of 0 stops each server immediately without waiting for open exchanges.
        servers.forEach (server -> server.stop (0));
    }

    @Test
    public void encodesBasicCredentials () {
        // Pins the exact encoded text, since later tests compare Authorization headers against
        // this same method.
        assertEquals ("dXOdmcazLCVlf29zKA==", HttpUtils.getEncodedCredentials ("user", "password"));
    }

    @Test
    public void getSingleObjectSendsBasicAuthAndHeaders () throws Throwable {
        String url = start (exchange -> reply (exchange, 200, "{\"a\":1}"));

        JSONObject object = HttpUtils.executeGetSingleObject (url + "/item", "user", "password",
                Collections.singletonMap ("X-Extra", "extra"));

        // json-simple reads JSON integers as Long, hence 1L rather than 1.
        assertEquals (1L, object.get ("a"));
        assertEquals (1, seen.size ());
        assertEquals ("/item", seen.get (0).getRequestURI ().getPath ());
        assertEquals ("Basic " + HttpUtils.getEncodedCredentials ("user", "password"),
                seen.get (0).getRequestHeaders ().getFirst ("Authorization"));
        assertEquals ("extra", seen.get (0).getRequestHeaders ().getFirst ("X-Extra"));

        // An empty username means no Authorization header is sent at all, as the next assertion on
        // the second exchange checks.
        assertEquals (1L, HttpUtils.executeGetSingleObject (url, "", "password").get ("a"));
        assertNull (seen.get (1).getRequestHeaders ().getFirst ("Authorization"));
    }

    @Test
    public void getMultipleObjectsReturnsArray () throws Throwable {
        String url = start (exchange -> reply (exchange, 200, "[{\"a\":1},{\"b\":2},{\"c\":3}]"));

        // A null header map is accepted.
        JSONArray array = HttpUtils.executeGetMultipleObjects (url, "user", "password", null);

        assertEquals (3, array.size ());
        assertEquals (2L, ((JSONObject) array.get (1)).get ("b"));
    }

    @Test
    public void getWithParametersReturnsObjectFromTargetUrl () throws Throwable {
        String url = start (exchange -> {
            // Requests to /none get a 204 with no body, and every GET variant is expected to
            // return null for it.
            boolean none = exchange.getRequestURI ().getPath ().equals ("/none");
            reply (exchange, none ? 204 : 200, none ? "" : "{\"name\":\"x\"}");
        });

        JSONObject object = HttpUtils.executeGet (parameters (url + "/things/1"), null);

        assertEquals ("x", object.get ("name"));
        assertEquals ("GET", seen.get (0).getRequestMethod ());
        assertEquals ("/things/1", seen.get (0).getRequestURI ().getPath ());

        assertNull (HttpUtils.executeGet (parameters (url + "/none"), null));
        assertNull (HttpUtils.executeGetSingleObject (url + "/none", "user", "password"));
        assertNull (HttpUtils.executeGetMultipleObjects (url + "/none", "user", "password", null));
    }

    @Test
    public void postAndPutSendJsonAndReturnReadableResponse () throws Throwable {
        String url = start (exchange -> {
            boolean empty = exchange.getRequestURI ().getPath ().equals ("/empty");
            // Non-empty paths get a 201 whose body echoes the method and the request body, so the
            // test sees exactly what the client sent.
            reply (exchange, empty ? 204 : 201, empty ? "" : exchange.getRequestMethod () + " "
                    + EntityUtils.toString (new InputStreamEntity (exchange.getRequestBody ())));
        });
        String json = "{\"b\":2}";

        // Try-with-resources closes both responses, but only after their entities have been read
        // inside the block.
        try (CloseableHttpResponse post = HttpUtils.executePost (parameters (url), null, json);
             CloseableHttpResponse put = HttpUtils.executePut (parameters (url), null, json)) {
            assertEquals (201, post.getStatusLine ().getStatusCode ());
            assertEquals ("POST " + json, EntityUtils.toString (post.getEntity ()));
            assertEquals ("PUT " + json, EntityUtils.toString (put.getEntity ()));
        }
        // Checked with startsWith because a charset parameter may follow the media type.
        assertTrue (seen.get (0).getRequestHeaders ().getFirst ("Content-Type").startsWith ("application/json"));
        assertTrue (seen.get (1).getRequestHeaders ().getFirst ("Content-Type").startsWith ("application/json"));

        // Unlike GET, a POST answered with 204 still returns the response object rather than null.
        assertEquals (204, HttpUtils.executePost (parameters (url + "/empty"), null, json)
                .getStatusLine ().getStatusCode ());
    }

    @Test
    public void failuresAreReportedAsPluginOrResponseExceptions () throws Throwable {
        String url = start (exchange -> {
            // The path after the slash is the status to answer with; for example, /401 replies
            // 401.
            int status = Integer.parseInt (exchange.getRequestURI ().getPath ().substring (1));
            reply (exchange, status, "failure details");
        });

        // A 401 becomes a plugin exception tagged UNAUTHORIZED, whereas the 500 below surfaces as
        // HttpResponseException carrying both the status and the response body text.
        PluginConnectionException unauthorized = assertThrows (PluginConnectionException.class,
                () -> HttpUtils.executeGet (parameters (url + "/401"), null));
        assertTrue (unauthorized.getMessage ().contains ("UNAUTHORIZED"));

        HttpResponseException serverError = assertThrows (HttpResponseException.class,
                () -> HttpUtils.executeGet (parameters (url + "/500"), null));
        assertEquals (500, serverError.getStatusCode ());
        assertTrue (serverError.getMessage ().contains ("failure details"));

        PluginConnectionException unknownHost = assertThrows (PluginConnectionException.class,
                () -> HttpUtils.executeGetSingleObject ("http://no-such-host.invalid/", "user", "password"));
        assertTrue (unknownHost.getMessage ().contains ("UNKNOWN_HOST"));

        PluginEndpointApiParameters proxied = parameters (url + "/200");
        proxied.setUseProxy ("true");
        // A blank proxy URL counts as missing; the non-URL text set next counts as malformed.
        proxied.setProxyUrl (" ");
        assertThrows (PluginMissingInputException.class, () -> HttpUtils.executeGet (proxied, null));
        proxied.setProxyUrl ("not a url");
        assertThrows (PluginInvalidInputException.class, () -> HttpUtils.executeGet (proxied, null));
    }

    @Test
    public void readTimeoutIsApplied () throws Throwable {
        // The handler never replies, so the client blocks until its read timeout fires.
        String url = start (exchange -> { });
        PluginEndpointApiParameters parameters = parameters (url);
        parameters.setReadTimeout (1);

        long started = System.currentTimeMillis ();
        assertThrows (SocketTimeoutException.class, () -> HttpUtils.executeGet (parameters, null));
        long waited = System.currentTimeMillis () - started;
        // Setting 1 must wait at least 900 ms; the 10000 ms cap rejects a wait far beyond the
        // configured value.
        assertTrue ("waited " + waited + " ms", waited >= 900 && waited < 10000);
    }

    @Test
    public void proxyWithCredentialsIsUsed () throws Throwable {
        // The same local server plays the proxy. A request without Proxy-Authorization gets a 407
        // with a Basic challenge, and the retry carrying credentials gets the JSON reply.
        String proxyUrl = start (exchange -> {
            if (exchange.getRequestHeaders ().getFirst ("Proxy-Authorization") == null) {
                exchange.getResponseHeaders ().add ("Proxy-Authenticate", "Basic realm=\"proxy\"");
                reply (exchange, 407, "");
            } else {
                reply (exchange, 200, "{\"via\":\"proxy\"}");
            }
        });
        // The target host never resolves, so any answer proves the request went through the proxy.
        PluginEndpointApiParameters parameters = parameters ("http://target.invalid/resource");
        parameters.setUseProxy ("true");
        parameters.setProxyUrl (proxyUrl);
        parameters.setProxyUsername ("proxyUser");
        parameters.setProxyPassword ("proxyPassword");

        assertEquals ("proxy", HttpUtils.executeGet (parameters, null).get ("via"));
        // Two exchanges are expected: the challenged attempt, then the authenticated retry.
        assertEquals (2, seen.size ());
        // A client talking to a proxy sends the full absolute URL as the request target, not just
        // the path.
        assertEquals ("http://target.invalid/resource", seen.get (0).getRequestURI ().toString ());
        assertEquals ("Basic " + HttpUtils.getEncodedCredentials ("proxyUser", "proxyPassword"),
                seen.get (1).getRequestHeaders ().getFirst ("Proxy-Authorization"));
    }

    @Test
    public void trustAnySSLReachesSelfSignedServer () throws Throwable {
        File keyStore = new File (folder.getRoot (), "server.p12");
        // keytool writes a self-signed RSA key pair, valid for two days, into a PKCS12 file; an
        // exit code of 0 confirms it succeeded.
        Process keytool = new ProcessBuilder (System.getProperty ("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath (), "-storepass", "changeit")
                .inheritIO ().start ();
        assertEquals (0, keytool.waitFor ());

        KeyStore store = KeyStore.getInstance ("PKCS12");
        try (InputStream in = new FileInputStream (keyStore)) {
            store.load (in, "changeit".toCharArray ());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
        keyManagers.init (store, "changeit".toCharArray ());
        SSLContext sslContext = SSLContext.getInstance ("TLS");
        // Null trust managers and random source select the defaults; the server presents only its
        // self-signed certificate.
        sslContext.init (keyManagers.getKeyManagers (), null, null);
        HttpsServer server = HttpsServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
        server.setHttpsConfigurator (new HttpsConfigurator (sslContext));
        String url = start (server, exchange -> reply (exchange, 200, "{\"secure\":true}"));

        PluginEndpointApiParameters parameters = parameters (url);
        // With default trust the self-signed certificate is rejected during the handshake; setting
        // trustAnySSL to "true" then lets the same request succeed.
        assertThrows (SSLException.class, () -> HttpUtils.executeGet (parameters, null));

        parameters.setTrustAnySSL ("true");
        assertEquals (true, HttpUtils.executeGet (parameters, null).get ("secure"));
    }
}
