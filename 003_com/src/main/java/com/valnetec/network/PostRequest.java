/*
 * Supplies a request body and the POST method code that HttpThread dispatches on.
 */
package com.valnetec.network;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * POST请求
 */
public final class PostRequest extends HttpRequest {
	private byte[] postData = null;

	public PostRequest(String url, byte[] postData) {
		super(url);
		this.postData = postData;
	}

	@Override
	public final int getMethod() {
		// The code 2 selects HttpThread's HttpPost branch.
		return 2;
	}

	@Override
	public final HttpEntity getEntity() {
		// Without data, no entity is set, so the POST is sent with no body.
		if(postData == null){
			return null;
		}
		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(postData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

}
