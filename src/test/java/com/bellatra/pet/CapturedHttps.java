/*
 * Answers every HTTPS connection the app opens during a test. install routes https URLs to new
 * CapturedHttps objects, and the app writes its request body into an in-memory buffer. Reading the
 * response code records the request, with a snapshot of its headers, in the shared static list,
 * which tests read through await. Every reply has status 201, a body of an empty JSON object and
 * no header fields.
 */
package com.bellatra.pet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** Plays Twilio's and Sprint's servers: records each HTTPS request the app sends and answers it. */
class CapturedHttps extends HttpsURLConnection {
    /**
     * Synchronized because requests can be added from threads other than the test thread while
     * await is polling the list's size.
     */
    static final List<CapturedHttps> requests = Collections.synchronizedList(new ArrayList<>());

    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    Map<String, List<String>> headers;

    static void install() {
        requests.clear();
        try {
            // A JVM accepts only one stream handler factory, so any later call throws and is
            // caught. Returning null for other protocols leaves them to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new CapturedHttps(url);
                }
            });
        } catch (Error alreadyInstalled) {
            // once per JVM
        }
    }

    /** Waits, pumping the main looper, until count requests have arrived. */
    static List<CapturedHttps> await(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, and runs main-looper tasks
        // between sleeps so that work the app posts there can send its requests.
        for (int i = 0; i < 100 && requests.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra wait lets any surplus requests arrive, so a test that asserts an exact count
        // can also catch extra sends.
        Thread.sleep(200);
        return new ArrayList<>(requests);
    }

    CapturedHttps(URL url) {
        super(url);
    }

    String header(String name) {
        return headers.containsKey(name) ? headers.get(name).get(0) : null;
    }

    String body() {
        return body.toString();
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    @Override
    public int getResponseCode() {
        // Only the first call records the request, so reading the code again adds no duplicate. A
        // request whose code is never read is never recorded.
        if (headers == null) {
            headers = new HashMap<>(getRequestProperties());
            requests.add(this);
        }
        return 201;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream("{}".getBytes());
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return Collections.emptyMap();
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public String getCipherSuite() {
        return null;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return null;
    }

    @Override
    public Certificate[] getServerCertificates() {
        return null;
    }
}
