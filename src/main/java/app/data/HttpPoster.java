/*
 * Posts queued byte buffers to one fixed URL on a single background thread, one request at a time.
 * enqueue appends a buffer and its TreeCache callback to two parallel vectors and wakes the
 * worker. run takes the oldest pair under the object's lock and calls sendRequest outside it, so
 * enqueue does not wait on network I/O. On success the callback gets load and then setStatus; any
 * exception along the way ends in setFailure.
 */
package app.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpPoster implements Runnable {

    private HttpConnection connection = null;
    private volatile boolean stopRequested;
    /**
     * requests and callbacks are parallel: index k of one pairs with index k of the other, so they
     * are only added and removed together under the lock.
     */
    private Vector requests;
    private Vector callbacks;
    private final String url;

    public HttpPoster(String url) {
        this.stopRequested = false;
        this.requests = new Vector();
        this.callbacks = new Vector();
        this.url = url;
        new Thread(this).start();
    }

    public void stop() {
        // The flag is set before notify so a worker waiting on an empty queue returns at once. If
        // requests remain, the worker finishes the send in progress and exits at the top of its
        // loop, leaving the rest unsent.
        this.stopRequested = true;
        synchronized (this) {
            this.notify();
        }
    }

    private void sendRequest(byte[] buf, TreeCache callback) {
        int i = 0;
        InputStream is = null;
        OutputStream out = null;
        byte[] b = null;
        String header = null;
        int code = -1;
        try {
            this.connection = (HttpConnection) Connector.open(this.url);
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type",
                    "application/octet-stream");
            this.connection.setRequestProperty("Content-Length", Integer
                    .toString(buf.length));
            out = this.connection.openOutputStream();
            out.write(buf);
            out.close();
            out = null;

            code = this.connection.getResponseCode();

            // Any status other than 200 gathers the status line and every response header into
            // header, then throws so the catch block reports them through setFailure.
            if (code != HttpConnection.HTTP_OK) {
                header = "respCode:" + code + '\n' + "respMsg:"
                        + this.connection.getResponseMessage() + '\n';

                for (int index = 0; this.connection.getHeaderFieldKey(index) != null; ++index)
                    header += this.connection.getHeaderFieldKey(index)
                            + ":" + this.connection.getHeaderField(index) + '\n';
                throw new IOException("回應碼錯誤");
            }
            is = this.connection.openInputStream();
            // getLength is -1 when no Content-Length is sent, which selects the byte-by-byte read
            // until end of stream below.
            int len = (int) this.connection.getLength();
            if (len > 0) {
                int actual = 0;
                int bytesread = 0;
                byte[] data = new byte[len];
                b = data;
                if ((data == null) || (data.length != len)) {
                    throw new Exception("Memory Low");
                }
                // read can return fewer bytes than asked, so reading resumes at bytesread: for len
                // 100 and reads of 60 then 40, bytesread goes 0, 60, 100. An early -1 ends the
                // loop and the response is rejected as incomplete.
                while ((bytesread != len) && (actual != -1)) {
                    actual = is.read(data, bytesread, len - bytesread);
                    bytesread += actual;
                }
                if (actual == -1)
                    throw new IOException("回應不完整");
                callback.load(new ByteArrayInputStream(data));

            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while ((i = is.read()) != -1) {
                    body.write(i);
                }
                callback.load(new ByteArrayInputStream(body.toByteArray()));
            }
            callback.setStatus(len, header);

        } catch (Exception e) {

            int code2 = 3;
            // The body part is the fixed-length buffer if one was allocated, possibly only partly
            // filled; header and body print as null when they were never set.
            String str2 = "header:" + header + '\n' + "body:"
                    + (b == null ? null : new String(b)) + '\n' + e.toString();

            callback.setFailure(code2, str2);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void run() {
        while (!this.stopRequested) {
            byte[] buffer;
            TreeCache callback;
            synchronized (this) {
                while ((this.requests.size() == 0)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }

                    if (this.stopRequested) {
                        return;
                    }
                }

                buffer = (byte[]) this.requests.elementAt(0);
                callback = (TreeCache) this.callbacks.elementAt(0);
                this.requests.removeElementAt(0);
                this.callbacks.removeElementAt(0);
            }
            sendRequest(buffer, callback);
        }
    }

    public synchronized void enqueue(byte[] buffer, TreeCache callback) {
        this.requests.addElement(buffer);
        this.callbacks.addElement(callback);
        notify();
    }
}
