// Stand-in for Android's AndroidHttpClient (android.net.http, gone from the API since 23): the
// members DownloadService calls, handed on to Apache httpclient 4.5.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

public final class AndroidHttpClient {

	private final CloseableHttpClient client;

	private AndroidHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	/** A client that sends the given User-Agent. */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
		}
	}
}
