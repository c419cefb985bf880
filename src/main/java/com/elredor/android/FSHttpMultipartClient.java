/*
 * Writes a hand-built HTTP/1.1 request over one raw socket: a head with a Content-Length computed
 * once, the text fields already encoded in memory, then one file part streamed from its
 * InputStream. Headers, fields and the file must all be set before send(), because the head is
 * written first. The socket is a field so that disconnect() can reach it. A Socket connects only
 * once, so each instance carries one request, and the response getters hold values only after
 * send() returns.
 */
package com.elredor.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one multipart/form-data request over a plain socket: the headers, the fields in the order
 * they were added, then the file part; and reads back the status line and the body.
 * disconnect() from another thread breaks a send in progress with an IOException.
 */
public class FSHttpMultipartClient
{
    private static final String CRLF = "\r\n";

    private final String host;
    private final String path;
    private final int port;
    private final Socket socket = new Socket();
    /**
     * Taken from the clock when the client is made; every part delimiter and the Content-Type
     * header use this same value.
     */
    private final String boundary = "----FSBoundary" + System.currentTimeMillis();
    private String requestMethod = "POST";
    private final List<String> headers = new ArrayList<String>();
    /**
     * Field parts are encoded to UTF-8 as they are added, so fields.size() is their byte count for
     * Content-Length, not a character count.
     */
    private final ByteArrayOutputStream fields = new ByteArrayOutputStream();
    private String fileName;
    private InputStream fileStream;
    private int fileLength;
    private int responseCode;
    private String responseMessage;
    private String responseBody;

    public FSHttpMultipartClient(String host, String path, int port)
    {
        this.host = host;
        this.path = path;
        this.port = port;
    }

    public void setRequestMethod(String method)
    {
        requestMethod = method;
    }

    public void addHeader(String name, String value)
    {
        headers.add(name + ": " + value);
    }

    public void addField(String name, String value) throws IOException
    {
        fields.write(("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + value + CRLF).getBytes("UTF-8"));
    }

    public void addFile(String name, InputStream stream, int length)
    {
        // The name becomes the part's filename, while the part's form name in send() is always
        // media; length must be the number of bytes send() may read from stream.
        fileName = name;
        fileStream = stream;
        fileLength = length;
    }

    public void send() throws IOException
    {
        byte[] fileHead = ("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"media\"; filename=\""
                + fileName + "\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8");
        // The leading CRLF ends the file content, and the closing delimiter carries two trailing
        // dashes.
        byte[] tail = (CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8");
        StringBuilder head = new StringBuilder(requestMethod + " " + path + " HTTP/1.1" + CRLF + "Host: " + host + CRLF);
        for (String header : headers)
            head.append(header).append(CRLF);
        head.append("Content-Type: multipart/form-data; boundary=" + boundary + CRLF);
        // Counts everything after the blank line: for example, 300 bytes of fields, a 150-byte
        // file head, a 1000-byte file and a 40-byte tail give 1490.
        head.append("Content-Length: " + (fields.size() + fileHead.length + fileLength + tail.length) + CRLF + CRLF);

        // The only connect, so a socket already closed by disconnect() makes this throw.
        socket.connect(new InetSocketAddress(host, port));
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes("UTF-8"));
        fields.writeTo(out);
        out.write(fileHead);
        byte[] buffer = new byte[8192];
        int left = fileLength;
        while (left > 0)
        {
            // Never asks for more than is left, so at most fileLength bytes are sent even from a
            // longer stream; 20000 bytes go as 8192, 8192 and 3616.
            int read = fileStream.read(buffer, 0, Math.min(buffer.length, left));
            // The head has already promised fileLength bytes, so a short stream fails here rather
            // than sending a shorter body.
            if (read < 0)
                throw new IOException("File ended " + left + " bytes early");
            out.write(buffer, 0, read);
            left -= read;
        }
        out.write(tail);
        out.flush();
        readResponse(socket.getInputStream());
    }

    private void readResponse(InputStream in) throws IOException
    {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads until the server closes its side and keeps the whole response in memory.
        while ((read = in.read(buffer)) >= 0)
            all.write(buffer, 0, read);
        String response = all.toString("UTF-8");
        // The blank line ends the headers; without one the reply is not taken as HTTP.
        int headEnd = response.indexOf(CRLF + CRLF);
        if (headEnd < 0)
            throw new IOException("No HTTP response");
        // Uses the first line only: HTTP/1.1 200 OK splits into three parts, giving code 200 and
        // message OK; HTTP/1.1 204 gives two parts and an empty message.
        String[] status = response.substring(0, response.indexOf(CRLF)).split(" ", 3);
        responseCode = Integer.parseInt(status[1]);
        responseMessage = status.length > 2 ? status[2] : "";
        // The body is everything after the blank line, read as text, with no transfer decoding.
        responseBody = response.substring(headEnd + 4);
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    public String getResponseBody()
    {
        return responseBody;
    }

    public void disconnect() throws IOException
    {
        socket.close();
    }
}
