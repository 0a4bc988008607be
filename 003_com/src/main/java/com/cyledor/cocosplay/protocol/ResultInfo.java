/*
 * Holds a server answer's result code, success flag and message as plain fields; the flag is set
 * on its own and is not derived from the code.
 */
package com.cyledor.cocosplay.protocol;

/**
 * Result part of a server answer: its code (0 = success) and message.
 */
public class ResultInfo {
	private int mResultCode;
	private boolean mSuccessed;
	private String mMsg;

	public void setResultCode(int resultCode) {
		mResultCode = resultCode;
	}

	public boolean isSuccessed() {
		return mSuccessed;
	}

	public void setSuccessed(boolean successed) {
		mSuccessed = successed;
	}

	public void setMsg(String msg) {
		mMsg = msg;
	}
}
