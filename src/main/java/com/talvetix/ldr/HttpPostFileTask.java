/*
 * Uploads one file, plus optional text fields, to a web address as a multipart/form-data POST on
 * an AsyncTask background thread. doInBackground writes the parts and streams the file in
 * 1024-byte chunks, publishing a percentage whenever it changes. onProgressUpdate and
 * onPostExecute pass those steps on to the listener on the UI thread. Every failure ends in a null
 * result, which onPostExecute turns into onError, while any server body, even an empty one, goes
 * to onComplete.
 */
package com.talvetix.ldr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class HttpPostFileTask extends AsyncTask<Void, Integer, String> {

    public interface HttpPostFileTaskListener {
        public void onProgress(HttpPostFileTask task, int progressPercent);
        public void onComplete(HttpPostFileTask task, String response);
        public void onError(HttpPostFileTask task);
    }

    private static final String TAG = HttpPostFileTask.class.getSimpleName();

    /**
     * May be null, in which case progress and results are dropped silently.
     */
    private HttpPostFileTaskListener _listener;
    private String _webAddress;
    private String _filePath;
    private String _fileParameterName;
    private String _fileContentType;
    /**
     * Keys become form field names and values become part bodies; null skips the text parts.
     */
    private HashMap<String, String> _formData;

    public HttpPostFileTask(String webAddress, String fileParameterName, String fileContentType,
                            String filePath, HashMap<String, String> formData,
                            HttpPostFileTaskListener listener) {
        _webAddress = webAddress;
        _fileParameterName = fileParameterName;
        _fileContentType = fileContentType;
        _filePath = filePath;
        _formData = formData;
        _listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        String serverResponseMessage = null;

        File file = new File(_filePath);

        HttpURLConnection conn = null;
        FileInputStream fileInputStream = null;
        DataOutputStream dos = null;
        URL url;

        // setup connection
        try {
            // Both the address and the file are checked before any connection is opened, so a bad
            // path or URL fails without network traffic.
            url = new URL(_webAddress);
            fileInputStream = new FileInputStream(file);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException with web address: " + _webAddress, e);
            return null;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException with input file: " + _filePath, e);
            return null;
        }

        // post file
        final String boundary = "*****";
        try {
            // Open a HTTP connection to the URL
            conn = (HttpURLConnection) url.openConnection();
            // Allow Inputs
            conn.setDoInput(true);
            // Allow Outputs
            conn.setDoOutput(true);
            // Don't use a cached copy.
            conn.setUseCaches(false);
            // Use a post method.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                "multipart/form-data;boundary="+boundary);

            // write form data
            dos = new DataOutputStream(conn.getOutputStream());
            // The opening boundary is written even without form data, so the file part always
            // follows exactly one boundary line.
            dos.writeBytes("--" + boundary + "\r\n");
            if (_formData != null) {
                Set<String> keys = _formData.keySet();
                for (String key : keys) {
                    dos.writeBytes("Content-Disposition: form-data; name=\""+key +"\"" + "\r\n");
                    dos.writeBytes("\r\n");
                    // Values are sent as UTF-8, so any character arrives whole.
                    dos.write(_formData.get(key).getBytes("UTF-8"));
                    dos.writeBytes("\r\n");
                    // Each text part is closed by the next boundary, which also opens the
                    // following part.
                    dos.writeBytes("--" + boundary + "\r\n");
                }
            }

            // write file
            dos.writeBytes("Content-Disposition: form-data; name=\"" +
                _fileParameterName + "\";filename=\"" +
                file.getName() +"\"" + "\r\n");
            dos.writeBytes("Content-Type: " + _fileContentType + "\r\n");
            dos.writeBytes("Content-Transfer-Encoding: binary\r\n");

            dos.writeBytes("\r\n");
            long length = file.length();
            Log.d(TAG, "File: " + file.getName() + ", Size: " + length);
            byte[] buffer = new byte[1024];
            long totalRead = 0;
            int progress = 0;
            for (int cnt; (cnt = fileInputStream.read(buffer, 0, buffer.length)) != -1; ) {
                dos.write(buffer, 0, cnt);
                totalRead += cnt;
                // Example: for a 2048-byte file the first 1024-byte chunk gives 1024*100/2048 = 50
                // and the second gives 100; an empty file never enters the loop.
                int newProgress = (int)(totalRead * 100 / length);
                if (newProgress != progress) {
                    progress = newProgress;
                    publishProgress(progress);
                }
            }
            dos.writeBytes("\r\n");

            // end boundary
            dos.writeBytes("--" + boundary + "--\r\n");

            // close input
            fileInputStream.close();
            // Nulled so the finally block does not close the stream a second time.
            fileInputStream = null;

            // flush and get response
            dos.flush();
            // getResponseCode sends the request and waits for the status; for a status of 400 or
            // more, HttpURLConnection.getInputStream below throws IOException, which ends in
            // onError.
            int serverResponseCode = conn.getResponseCode();
            Log.d(TAG, "Sent file. Response code: " + serverResponseCode);

            // read response content
            StringBuilder builder = new StringBuilder ();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // readLine strips line breaks, so a multi-line response is joined into a single line.
            for (String line; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }
            serverResponseMessage = builder.toString();
            Log.d(TAG, "Received response: " + builder.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException while posting file: " + e.getMessage(), e);
            return null;
        }
        finally {
            // Runs on every exit, including the early return from the catch, so the connection is
            // released either way.
            if (conn != null) {
                conn.disconnect();
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing input file.", e);
                }
            }
        }

        return serverResponseMessage;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (_listener != null) {
            _listener.onProgress(HttpPostFileTask.this, values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (_listener != null) {
            // A null result stands for any failure in doInBackground; an empty string still counts
            // as success.
            if (result == null) {
                _listener.onError(this);
            } else {
                _listener.onComplete(this, result);
            }
        }
    }
}
