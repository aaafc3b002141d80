/*
 * Tests HttpUtil against a JDK HttpServer on a free loopback port. The handler echoes one line,
 * "METHOD URI Content-type Authorization body", so each assertion can read off the method, query
 * string, headers and body that HttpUtil sent. The wrapping calls return a JSONObject with
 * success, httpStatus and data, while the raw helpers return the body string.
 */
package org.obdeno.taurus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** HttpUtil against a local server that echoes each request; /missing answers 404. */
public class HttpUtilTest {

    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void start() throws IOException {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // no delayed-ack wait on small answers
        // Port 0 lets the system pick a free port, which is read back below to build url; 10 is
        // the backlog of pending connections.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The "\A" delimiter turns the whole body into one token; an empty body has no
                // token and echoes as "".
                Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                // A header the client didn't send prints as "null", which later assertions use to
                // see that no Authorization was sent.
                String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("Content-type") + " "
                        + exchange.getRequestHeaders().getFirst("Authorization") + " " + (scanner.hasNext() ? scanner.next() : "");
                byte[] bytes = echo.getBytes("UTF-8");
                // The length has to be given before the body is written; /missing gets 404 and
                // every other path gets 200.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static JSONObject params() {
        JSONObject params = new JSONObject();
        params.put("q", "a b");
        return params;
    }

    @Test
    public void getAndCallPutParamsOnTheQueryString() {
        JSONObject answer = HttpUtil.get(url + "/find", params());
        assertTrue(answer.getBooleanValue("success"));
        assertEquals(200, answer.getIntValue("httpStatus"));
        // Params go on the query string URL-encoded, with a space as "+" and each pair ending in
        // "&", so {"q":"a b"} becomes "?q=a+b&".
        assertTrue(answer.getString("data").startsWith("GET /find?q=a+b&"));
        // call with POST still puts params in the query string, sends a JSON content type and
        // passes its last argument as the Authorization header.
        assertTrue(HttpUtil.call(url + "/find", params(), HttpUtil.HttpMethodPost, "Bearer t").getString("data")
                .startsWith("POST /find?q=a+b& application/json; charset=utf-8 Bearer t"));
        JSONObject missing = HttpUtil.get(url + "/missing", params());
        assertFalse(missing.getBooleanValue("success"));
        assertEquals(404, missing.getIntValue("httpStatus"));
        // Nothing listens on port 1, so the refused connection yields success false rather than an
        // exception.
        assertFalse(HttpUtil.get("http://127.0.0.1:1/x", params()).getBooleanValue("success"));
    }

    @Test
    public void jsonAndFormBodies() {
        JSONObject json = HttpUtil.post(url + "/save", params(), "tok");
        assertTrue(json.getBooleanValue("success"));
        // post sends the params as a JSON body and puts the token in Authorization exactly as
        // given.
        assertEquals("POST /save application/json; charset=utf-8 tok {\"q\":\"a b\"}", json.getString("data"));
        assertFalse(HttpUtil.postJSON(url + "/missing", params()).getBooleanValue("success"));

        JSONObject form = HttpUtil.postForm(url + "/save", params());
        // Form posts carry no Authorization header, which is why "null" appears before the body.
        assertTrue(form.getString("data").endsWith("application/x-www-form-urlencoded; charset=UTF-8 null q=a+b"));
        assertFalse(HttpUtil.postForm(url + "/missing", params()).getBooleanValue("success"));
    }

    @Test
    public void rawBodies() throws IOException {
        JSONObject params = params();
        params.put("empty", "");
        // The empty-valued param is left out of the query string and the body is empty, so the
        // echo ends in a space.
        assertEquals("POST /raw?q=a+b& application/json; charset=utf-8 null ", HttpUtil.postWithoutWrapping(url + "/raw", params));
        // postWithoutWrapping returns null on a non-200 status, while postTextBody throws an
        // IOException that names the status.
        assertNull(HttpUtil.postWithoutWrapping(url + "/missing", params));
        assertTrue(HttpUtil.postTextBody(url + "/text", "plain words").endsWith(" plain words"));
        try {
            HttpUtil.postTextBody(url + "/missing", "x");
            fail();
        } catch (IOException e) {
            assertEquals("StatusCode is not OK:404", e.getMessage());
        }
    }

    /** More error answers than one route's 200 pooled connections: each must give its connection back. */
    @Test(timeout = 20000)
    public void errorAnswersGiveTheirConnectionsBack() throws IOException {
        // 201 rounds of each error call go past the pool size, so a connection left unreturned
        // would block a later request until the timeout fails the test.
        for (int i = 0; i < 201; i++) {
            assertNull(HttpUtil.postWithoutWrapping(url + "/missing", params()));
            assertFalse(HttpUtil.postForm(url + "/missing", params()).getBooleanValue("success"));
            try {
                HttpUtil.postTextBody(url + "/missing", "x");
                fail();
            } catch (IOException e) {
                assertEquals("StatusCode is not OK:404", e.getMessage());
            }
        }
    }
}
