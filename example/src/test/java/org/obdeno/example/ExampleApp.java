/*
 * Shared test fixture that starts the backing services and the example web app, plus a small HTTP
 * client for driving the app. url starts everything on first use and caches the address. Browser
 * calls url in its constructor and for every relative path, so requests always go to the one
 * running server.
 */
package org.obdeno.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test set-up: starts the Redis cluster and the stubs (scripts/services.sh), then the example app in
 * embedded Jetty on a free port and on port 80, once per test JVM. Each Browser keeps its own cookies.
 */
public class ExampleApp {

    /**
     * Base address of the stubs program, used for config center calls.
     */
    public static final String Stubs = "http://127.0.0.1:18080";

    private static String url;

    /**
     * Synchronized so that parallel tests start only one server; if start-up fails, url stays null
     * and the next call tries again.
     */
    public static synchronized String url() {
        if (url == null) {
            try {
                startServices();
                // Port 0 makes the first connector take a free port, which is read back later for
                // the returned URL.
                Server server = new Server(0);
                // WeService and ServiceProxy call http://localhost + path, that is port 80
                ServerConnector port80 = new ServerConnector(server);
                port80.setPort(80);
                server.addConnector(port80);
                WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
                // Classes are looked up in the parent class loader first, so the webapp uses the
                // test class path's copies.
                webapp.setParentLoaderPriority(true);
                server.setHandler(webapp);
                server.start();
                // Jetty can start even when the webapp context failed, so its unavailable
                // exception is rethrown to stop the tests.
                if (webapp.getUnavailableException() != null) {
                    throw webapp.getUnavailableException();
                }
                url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            } catch (Throwable e) {
                throw new IllegalStateException("example app did not start", e);
            }
        }
        return url;
    }

    public static void startServices() throws Exception {
        // Runs the script with this process's console and fails on any non-zero exit; it is called
        // on url start-up and directly by ConfigCenterTest, so the script runs each time.
        Process process = new ProcessBuilder("bash", new File("../scripts/services.sh").getAbsolutePath()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("scripts/services.sh failed");
        }
    }

    /** A client with its own cookies that does not follow redirects. */
    public static class Browser {
        public final CookieStore cookies = new BasicCookieStore();
        private final CloseableHttpClient client;
        /**
         * status, location and contentType describe the last response and are overwritten by each
         * request.
         */
        public int status;
        public String location;
        public String contentType;

        public Browser() {
            url();
            // Redirects come back unfollowed, so tests see the status and Location header
            // themselves.
            client = HttpClients.custom().disableRedirectHandling().setDefaultCookieStore(cookies).build();
        }

        public String get(String path, String... headers) throws Exception {
            return send(new HttpGet(path.startsWith("http") ? path : url() + path), headers);
        }

        /**
         * form holds names and values in turn and must have even length; headers follow the same
         * layout in send.
         */
        public String post(String path, String[] form, String... headers) throws Exception {
            HttpPost post = new HttpPost(path.startsWith("http") ? path : url() + path);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (int i = 0; i < form.length; i += 2) {
                pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            return send(post, headers);
        }

        /** The session id of this browser's cookie. */
        public String sessionId() {
            for (org.apache.http.cookie.Cookie cookie : cookies.getCookies()) {
                if (cookie.getName().equals("JSESSIONID")) {
                    return cookie.getValue();
                }
            }
            // Returns null when the server has set no session cookie.
            return null;
        }

        /** Signs in as alice through the sign-in stand-in (her tgt in stubs/data/users.txt). */
        public Browser login() throws Exception {
            get("/sso/ajaxLoginByToken?token=TGT-alice-1");
            return this;
        }

        /**
         * Only status is updated here: location and contentType keep their previous values, and no
         * headers are sent.
         */
        public byte[] bytes(String path) throws Exception {
            HttpResponse response = client.execute(new HttpGet(url() + path));
            status = response.getStatusLine().getStatusCode();
            return EntityUtils.toByteArray(response.getEntity());
        }

        private String send(HttpUriRequest request, String... headers) throws Exception {
            for (int i = 0; i < headers.length; i += 2) {
                request.setHeader(headers[i], headers[i + 1]);
            }
            HttpResponse response = client.execute(request);
            status = response.getStatusLine().getStatusCode();
            location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
            contentType = response.getFirstHeader("Content-Type") == null ? null : response.getFirstHeader("Content-Type").getValue();
            // A response without a body gives an empty string rather than null.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
