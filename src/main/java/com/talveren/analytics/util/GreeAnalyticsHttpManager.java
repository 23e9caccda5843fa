package com.talveren.analytics.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Runs requests on one HttpClient shared by the SDKs. The response body is read into memory, so the
 * connection goes back to the pool and the entity stays readable after execute returns.
 * The client speaks plain http only: the Android classes (Robolectric's android-all) carry older
 * org.apache.http.conn.ssl classes that keep HttpClient's own SSL socket factory from loading.
 */
public class GreeAnalyticsHttpManager {

	private static final HttpClient httpClient = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpResponse response = httpClient.execute(request);
		if (response.getEntity() != null) {
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}
}
