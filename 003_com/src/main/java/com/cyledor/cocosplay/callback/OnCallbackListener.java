/*
 * A generic callback with one method; T is whatever type of result the caller delivers.
 */
package com.cyledor.cocosplay.callback;

/**
 * Receives the result of an operation that finishes later.
 */
public interface OnCallbackListener<T> {
	void onCallBack(T object);
}
