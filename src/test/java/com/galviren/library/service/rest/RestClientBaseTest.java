/*
 * Tests RestClientBase and two subclasses against a JDK HTTP server on a free loopback port, which
 * is started before each test and stopped after it. The server handler saves the method,
 * Authorization header, Content-Type header and body of the latest request in the shared field
 * seen, and each test checks that field after ExecuteCall. The /missing path returns 404 with a
 * plain-text body, and every other path returns 200 with a small JSON object.
 */
package com.galviren.library.service.rest;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RestClientBaseTest {

    private HttpServer server;
    private String seen;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the OS choose a free port, which base() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // A missing header becomes the text null in the concatenation, and the form test's
            // exact match depends on that.
            seen = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Authorization") + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body.toString("UTF-8");
            byte[] reply = (exchange.getRequestURI().getPath().equals("/missing") ? "nope" : "{\"ok\":true}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length passed here must equal reply.length, because sendResponseHeaders fixes
            // the body length in advance.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void jsonPostSendsBodyAndBearer() {
        RestClientSalesForce client = new RestClientSalesForce();
        client.url = base() + "/services/apexrest/Login";
        client.methodCallType = RestClientBase.CallType.POST;
        client.addHeader("Authorization", "Bearer abc");
        client.data = "{\"user\":\"ana\"}";
        client.isJSONPush = true;

        assertEquals("{\"ok\":true}", client.ExecuteCall());
        assertTrue(client.isSuccessCall);
        assertTrue(seen.startsWith("POST|Bearer abc|application/json"));
        assertTrue(seen.endsWith("|{\"user\":\"ana\"}"));
    }

    @Test
    public void formPostEncodesPairsOnce() {
        RestClientSession client = new RestClientSession();
        client.url = base() + "/services/oauth2/token";
        client.methodCallType = RestClientBase.CallType.POST;
        client.addValuePair("grant_type", "password");
        client.addValuePair("password", "a b&c");

        client.ExecuteCall();
        assertTrue(client.isSuccessCall);
        // Each pair is URL-encoded once: in a b&c the space becomes + and the & becomes %26, so
        // the password cannot split into an extra pair.
        assertEquals("POST|null|application/x-www-form-urlencoded; charset=UTF-8|grant_type=password&password=a+b%26c", seen);
    }

    @Test
    public void errorsNeverThrow() {
        RestClientBase notFound = new RestClientBase();
        notFound.url = base() + "/missing";
        notFound.methodCallType = RestClientBase.CallType.GET;
        // A 404 still returns the response body, here nope, and isSuccessCall is false.
        assertEquals("nope", notFound.ExecuteCall());
        assertFalse(notFound.isSuccessCall);

        RestClientBase noUrl = new RestClientBase();
        noUrl.url = "";
        noUrl.methodCallType = RestClientBase.CallType.POST;
        // With an empty URL the call must return an empty string and report failure, not throw.
        assertEquals("", noUrl.ExecuteCall());
        assertFalse(noUrl.isSuccessCall);
    }
}
