// Stand-in for the myjavatools multipart client, which no registry serves: only the members fsp
// calls. It sends a real multipart/form-data POST through the JDK's HttpURLConnection.
package com.myjavatools.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientHttpRequest
{
    private static final String BOUNDARY = "fsp" + Long.toHexString(System.nanoTime());
    private final HttpURLConnection connection;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public ClientHttpRequest(String url) throws IOException
    {
        connection = (HttpURLConnection) new URL(url).openConnection();
    }

    public void setParameter(String name, String value) throws IOException
    {
        writeHeader(name, "");
        body.write((value + "\r\n").getBytes("UTF-8"));
    }

    // The stream is read here, so the caller may reuse its buffer at once.
    public void setParameter(String name, String fileName, InputStream in) throws IOException
    {
        writeHeader(name, "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream");
        in.transferTo(body);
        body.write("\r\n".getBytes("UTF-8"));
    }

    private void writeHeader(String name, String extra) throws IOException
    {
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                    + extra + "\r\n\r\n").getBytes("UTF-8"));
    }

    public InputStream post() throws IOException
    {
        body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        connection.getOutputStream().write(body.toByteArray());
        return connection.getInputStream();
    }
}
