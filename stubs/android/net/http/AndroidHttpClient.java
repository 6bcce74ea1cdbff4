package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Replacement for the HTTP client that left the Android SDK: hands each request on to Apache
 * HttpClient 4.5. TLS goes through the JDK's socket factory with host name checks, since the
 * Android classes loaded first shadow parts of HttpClient's own TLS setup.
 */
public final class AndroidHttpClient {

    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        public Socket createSocket(HttpContext context) throws IOException {
            return verifying(SSLSocketFactory.getDefault().createSocket());
        }

        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            if (local != null)
                socket.bind(local);
            socket.connect(remote, timeout);
            ((SSLSocket) socket).startHandshake();
            return socket;
        }

        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            Socket tls = verifying(((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true));
            ((SSLSocket) tls).startHandshake();
            return tls;
        }

        private Socket verifying(Socket socket) {
            SSLParameters params = ((SSLSocket) socket).getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(params);
            return socket;
        }
    };

    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        // Built on the library's defaults, so unlike Android's class this client follows redirects
        // and sets no 60-second socket timeouts.
        client = HttpClients.custom().setUserAgent(userAgent).setSSLSocketFactory(TLS).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
