/*
 * Downloads one HTTP resource on its own thread, optionally posting a body and extra headers, and
 * hands the result to GameCanvas2.onDownloadComplete. The owner's activeDownload field acts as a
 * cancel token. The thread checks it before each stage and between reads, aborts through an
 * exception once replaced, and reports only while still active. bytesRead and contentLength are
 * volatile so another thread can watch progress. close releases the streams and connection and
 * also runs at the end of run.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

class HttpDownloader extends Thread {

    GameCanvas2 owner;
    String url;
    String headers;
    volatile byte[] postData;
    /**
     * -1 until the response length is known, and stays -1 when no length source gives one.
     */
    volatile int contentLength;
    /**
     * Progress counter, set to -1 when the download fails.
     */
    volatile int bytesRead;
    volatile HttpConnection connection;
    volatile InputStream inputStream;
    volatile OutputStream outputStream;

    HttpDownloader() {
        contentLength = -1;
    }

    public void run() {
        // errorCode records the stage reached: -9 before the request is set up, -11 while adding
        // headers, -13 while sending the body, then the response code, or -12 for a 200. An
        // exception leaves that stage value for the callback, and only a completed read sets it to
        // the response code.
        int errorCode = -9;
        byte[] data = null;
        try {
            if (owner.activeDownload != this)
                throw new Exception();

            // Mode 3 is READ_WRITE for POST and 1 is READ for GET, with timeouts enabled.
            int flags = postData != null ? 3 : 1;
            connection = (HttpConnection) Connector.open(url, flags, true);
            connection.setRequestMethod(postData != null ? "POST" : "GET");
            errorCode = -11;
            if (postData != null)
                connection.setRequestProperty("Content-Type", "application/octet-stream");

            // headers are "key: value" lines separated by '\n'
            if (headers != null) {
                int pos = 0;
                do {
                    if (pos >= headers.length())
                        break;
                    // 58 is ':' and 10 is '\n'. A line without a colon ends parsing, and a last
                    // line without a newline runs to the end, so "A: 1\nB: 2" sets A to 1 and B to
                    // 2.
                    int sep = headers.indexOf(58, pos);
                    if (sep < 0)
                        break;
                    int nl = headers.indexOf(10, sep);
                    if (nl < 0)
                        nl = headers.length();
                    String key = headers.substring(pos, sep).trim();
                    String value = headers.substring(sep + 1, nl).trim();
                    connection.setRequestProperty(key, value);
                    pos = nl + 1;
                } while (true);
            }

            if (postData != null) {
                if (owner.activeDownload != this)
                    throw new Exception();

                errorCode = -13;
                connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                outputStream = ((OutputConnection) connection).openOutputStream();
                outputStream.write(postData);
                
                try {
                    outputStream.close();
                } catch (Throwable ignored) { }
                
                outputStream = null;
                postData = null;
            }

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
                // A connection that cannot report a status is treated as a 200.
                responseCode = 200;
            }

            int responseError = responseCode != 200 ? responseCode : -12;
            errorCode = responseError;

            inputStream = ((InputConnection) connection).openInputStream();
            contentLength = -1;
            boolean unknownLength = false;
            
            try {
                // Any non-empty encoding skips all length lookups, so the body is read until end
                // of stream.
                String encoding = ((ContentConnection) connection).getEncoding();
                if (encoding != null)
                    unknownLength = encoding.trim().length() != 0;
            } catch (Throwable ignored) {
            }
            
            if (!unknownLength) {
                try {
                    contentLength = connection.getHeaderFieldInt("Content-Length", -1);
                } catch (Throwable ignored) {
                }
                
                if (contentLength < 0) {
                    String lenHeader = connection.getHeaderField("Content-Length");
                    try {
                        // When lookup by exact name fails, the first 50 header keys are compared
                        // case-insensitively. A missing or unparsable value leaves contentLength
                        // at -1.
                        if (lenHeader == null) {
                            String lowerKey = "Content-Length".toLowerCase();
                            int idx = 0;
                            while (idx < 50) {
                                try {
                                    String headerKey = connection.getHeaderFieldKey(idx);
                                    if (headerKey != null && lowerKey.equals(headerKey.toLowerCase())) {
                                        lenHeader = connection.getHeaderField(idx);
                                        if (lenHeader != null)
                                            break;
                                    }
                                } catch (Throwable ignored) {
                                }
                                idx++;
                            }
                        }
                        if (lenHeader != null)
                            contentLength = Integer.parseInt(lenHeader.trim());
                    } catch (Throwable ignored) {
                    }
                }
                
                // The last fallback is the connection's own length, which may still be -1.
                if (contentLength < 0) {
                    try {
                        contentLength = (int) ((ContentConnection) connection).getLength();
                    } catch (Throwable ignored) {
                    }
                }
            }

            if (owner.activeDownload != this)
                throw new Exception();

            // A known length allows one preallocated buffer. Reads stop on cancel, on reaching the
            // length, or on early end of stream, which trims data to the bytes received.
            if (contentLength > 0) {
                GameCanvas2.sleep(25);
                data = new byte[contentLength];
                while (owner.activeDownload == this && bytesRead < contentLength) {
                    int available = nextReadSize();
                    int read = inputStream.read(data, bytesRead, available);
                    if (read == -1) {
                        byte[] trimmed = new byte[bytesRead];
                        System.arraycopy(data, 0, trimmed, 0, bytesRead);
                        data = trimmed;
                        break;
                    }
                    bytesRead += read;
                    GameCanvas2.sleep(25);
                }
            } else {
                bytesRead = 0;
                // Without a length, whole buffered chunks are copied into a growing array, and
                // bytesRead is set to the final size afterwards.
                ReadAheadInputStream raStream = new ReadAheadInputStream(inputStream);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                int total = 0;
                while (owner.activeDownload == this && (total = raStream.drainTo(baos)) != -1) {
                    bytesRead += total;
                    GameCanvas2.sleep(25);
                }
                
                bytesRead = baos.size();
                data = baos.toByteArray();
            }
            
            errorCode = responseCode;
        } catch (Throwable e) {
            bytesRead = -1;
        }
        
        try {
            // A download that was replaced delivers nothing. Callback exceptions are swallowed so
            // close still runs.
            if (owner.activeDownload == this)
                GameCanvas2.onDownloadComplete(owner, errorCode, data);
        } catch (Throwable ignored) {
        }
        
        close();
    }

    /**
     * Uses the stream's reported availability, or 1024 when it reports none, capped at the bytes
     * still missing. A length of 3000 with 2500 read and nothing available gives min(1024, 500) =
     * 500.
     */
    private int nextReadSize() {
        int available = 0;
        try {
            available = inputStream.available();
        } catch (Exception e) {
            available = 0;
        }
        
        if (available <= 0)
            available = 1024;

        return Math.min(available, contentLength - bytesRead);
    }

    /**
     * Synchronized. Each resource is checked for null and closed in its own try, so one failure
     * does not skip the rest.
     */
    synchronized void close() {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Throwable ignored) {
        }
        
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Throwable ignored) {
        }
        
        try {
            if (connection == null)
                return;
            ((Connection) connection).close();
            connection = null;
        } catch (Throwable ignored) {
        }
    }
}
