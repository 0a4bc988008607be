/*
 * Describes one HTTP request: a URL plus a process-wide ID from a counter starting at 1. The base
 * class is a GET with no body; subclasses override the method code and the entity.
 */
package com.valnetec.network;

import org.apache.http.HttpEntity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * http请求：默认GET，没有请求体；子类给出其他方法和请求体
 */
public class HttpRequest {
	private static final AtomicInteger nextRequestId = new AtomicInteger(1);

	private final int requestId = nextRequestId.getAndIncrement();

	private final String url;

	public HttpRequest(String url) {
		this.url = url;
	}

	public final int getRequestId() {
		return requestId;
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * 1 is GET, 2 is POST (the codes HttpThread reads).
	 */
	public int getMethod() {
		return 1;
	}

	public HttpEntity getEntity() {
		return null;
	}
}
