/*
 * Runs one HTTP request on a worker thread and reports the outcome to a Handler as a Message.
 * doInBackground opens the URL passed as the first parameter, reads the whole body with toString,
 * and stores any Throwable in mException instead of throwing. onPostExecute then runs on the main
 * thread and fills the message's Bundle: the body goes under "response" and the exception message
 * under "error", with the unused key set to the empty string.
 */
package com.dorvorio.mailtrash.provider;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a http request as an async task
 * to send a message to the mainthread's handler after it has finished 
 *
 */
public class AsyncHttpRequest extends AsyncTask<String, Void, String>{
    private static final String ENCODING = "UTF-8";
    
    private Handler mHandler;
    
    /**
     * Set by doInBackground and read by onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private Throwable mException;
    
    public AsyncHttpRequest(Handler handler) {
        mHandler = handler;
    }

    @Override
    protected void onPostExecute(String response) {
        // Without a handler the result is dropped.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            if (mException == null){
                b.putString("response", response);
                b.putString("error", "");
            }else{
                b.putString("response", "");
                b.putString("error", mException.getMessage());
            }
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String response = "";
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
          
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.connect();
          response = toString(conn.getInputStream());
          conn.disconnect();
        }catch (Throwable throwable){
            // Any failure, including a bad URL or a missing params[0], is kept for onPostExecute
            // rather than thrown.
            mException = throwable;
            response = "";
        }
        return response;
    }
    
    /**
     * Read the content if a inputstream and return
     * it as a string
     *
     * @param inputStream
     * @return content of a inputStream
     * 
     * @throws IOException
     */
    public static String toString(InputStream inputStream) throws IOException {
        StringBuilder outputBuilder = new StringBuilder();
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));
            String string;
            // readLine strips line endings, so each line gets '\n' added back: a body a\r\nb
            // yields a\nb\n.
            while (null != (string = reader.readLine())) {
                outputBuilder.append(string).append('\n');
            }
        }
        return outputBuilder.toString();
    }  
}
