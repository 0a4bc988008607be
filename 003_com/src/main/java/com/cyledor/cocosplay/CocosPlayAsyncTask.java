/*
 * Runs a listener's work on a background thread behind a modal spinner dialog. onPreExecute builds
 * and shows a non-cancelable ProgressDialog from the given context. doInBackground calls the
 * listener's doInBackground on the worker thread. onPostExecute calls onFinished on the UI thread
 * and then closes the dialog.
 */
package com.cyledor.cocosplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class CocosPlayAsyncTask extends AsyncTask<String, String, String> {
    public interface Listener {
        public void doInBackground();

        public void onFinished();
    }

    private Listener mListener = null;
    private String mMsg = null;
    private Context mContext = null;

    private ProgressDialog mProgressDialog = null;

    /**
     * The listener must be non-null, because both callbacks call it without a check.
     */
    CocosPlayAsyncTask(Context context, String msg, Listener listener) {
        this.mMsg = msg;
        this.mListener = listener;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        mListener.doInBackground();
        // The result is always null, and onPostExecute ignores it.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        // onFinished runs before dismiss, so the spinner is still showing while onFinished
        // executes.
        mListener.onFinished();
        mProgressDialog.dismiss();
    }
}
