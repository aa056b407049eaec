/*
 * Builds one multipart/form-data POST body, part by part, on a single HttpURLConnection. The
 * constructor sets the headers and opens the request body. addFormField and addFilePart then
 * append parts in the order they are called, each starting with a boundary line. finish must come
 * last: it writes the closing boundary, ends the body, and only then reads the status and reply.
 * Part headers go through mWriter in the chosen charset, while file bytes go straight to
 * mOutputStream. For that reason each method flushes the writer before raw bytes are written, so
 * the bytes sent match the order of the calls.
 */
package com.ixvimex.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection: the constructor opens the request, form fields
 * and files are written as parts, finish() closes the body and returns the reply lines.
 */
public class MultipartUtility {

    /**
     * Multipart framing needs CRLF line ends, not a bare "\n".
     */
    private static final String LINE_FEED = "\r\n";
    private final String mBoundary;
    private final HttpURLConnection mConnection;
    private final String mCharset;
    private final OutputStream mOutputStream;
    private final PrintWriter mWriter;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        mCharset = charset;
        // Every part is split on this string, so it must not appear inside any field value or
        // file. It is three equals signs, the clock in milliseconds, then three more.
        mBoundary = "===" + System.currentTimeMillis() + "===";
        mConnection = (HttpURLConnection) new URL(requestURL).openConnection();
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // Opening the output stream connects, so every request property must be set above this
        // line; changing them afterwards throws IllegalStateException.
        mOutputStream = mConnection.getOutputStream();
        // Auto-flush acts only on println, printf and format, not on append, so the methods below
        // call flush themselves.
        mWriter = new PrintWriter(new OutputStreamWriter(mOutputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        mWriter.append("Content-Type: text/plain; charset=").append(mCharset).append(LINE_FEED);
        // The empty line ends the part headers; the CRLF after the value ends it before the next
        // boundary.
        mWriter.append(LINE_FEED).append(value).append(LINE_FEED);
        mWriter.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        // Guessed from the file extension; an unknown extension gives null, which falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        mWriter.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE_FEED);
        mWriter.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        mWriter.append(LINE_FEED);
        // Without this flush the headers could still sit in the writer's buffer while the file
        // bytes reach the stream ahead of them.
        mWriter.flush();
        try (InputStream in = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                mOutputStream.write(buffer, 0, read);
        }
        mOutputStream.flush();
        // Puts the next boundary, or the closing one, on its own line after the file bytes.
        mWriter.append(LINE_FEED);
        mWriter.flush();
    }

    /** Ends the body and reads the reply; a status other than 200 throws IOException. */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        // The trailing "--" marks the last boundary.
        mWriter.append("--").append(mBoundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the output stream and ends the request body, so no part
        // can be added after this.
        mWriter.close();
        // Sends the request and waits for the status line.
        int status = mConnection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            mConnection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        // The reply is decoded in the same charset as the form fields; readLine drops the line
        // ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), mCharset))) {
            String line;
            while ((line = reader.readLine()) != null)
                response.add(line);
        } finally {
            mConnection.disconnect();
        }
        return response;
    }
}
