/*
 * Request callback: a typed result on success, a ResultInfo on failure.
 */
package com.cyledor.cocosplay.protocol;

/**
 * 请求回调接口
 */
public interface ProtocolCallback<T> {
	public void onSuccessed(T result);

	public void onFailed(ResultInfo result);
}
