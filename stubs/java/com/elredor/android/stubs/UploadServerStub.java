/*
 * Stand-in, not the real server: the app's upload server, as HTTP on 127.0.0.1:80. It reads the
 * multipart form that FSHttpMultipartClient sends (username, password, message,
 * APC_UPLOAD_PROGRESS, then the file), checks the account against stubs/accounts, stores the file
 * in its own folder and answers the XML that FSUploader reads. At /uploadAndPost it also posts the
 * message. It serves a stored file back at /media/<mediaid> and answers /progress/<id> with the
 * percent of that upload's file received so far.
 */
package com.elredor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class UploadServerStub {
    /** An upload that the server accepted. */
    public static final class Upload {
        public String message, statusId;
        public File file;
    }

    private static final class Progress {
        volatile long received;
        long expected;
    }

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<String, Progress> progress = new ConcurrentHashMap<>();
    /** The accepted uploads by mediaid. */
    public final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public UploadServerStub(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/upload", exchange -> answer(exchange, upload(exchange, false)));
        server.createContext("/uploadAndPost", exchange -> answer(exchange, upload(exchange, true)));
        server.createContext("/progress/", exchange -> {
            Progress p = progress.get(exchange.getRequestURI().getPath().substring("/progress/".length()));
            answer(exchange, p == null || p.expected <= 0 ? "" : Float.toString(100f * p.received / p.expected));
        });
        server.createContext("/media/", exchange -> {
            Upload upload = uploads.get(exchange.getRequestURI().getPath().substring("/media/".length()));
            if (upload == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, upload.file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(upload.file.toPath(), out);
            }
        });
        server.start();
    }

    private String upload(HttpExchange exchange, boolean post) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        long length = Long.parseLong(exchange.getRequestHeaders().getFirst("Content-Length"));
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        CountingInput in = new CountingInput(exchange.getRequestBody());
        if (!readLine(in).equals("--" + boundary))
            return error(400, "Not a multipart form");
        Map<String, String> fields = new HashMap<>();
        String mediaId = Integer.toString(lastId.incrementAndGet());
        Upload upload = new Upload();
        boolean more = true;
        while (more) {
            String name = null, fileName = null;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    name = parameter(header, "name");
                    fileName = parameter(header, "filename");
                }
            }
            if (fileName == null) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                more = readPart(in, delimiter, value);
                fields.put(name, value.toString("UTF-8"));
                continue;
            }
            Progress p = new Progress();
            p.expected = length - in.count - (delimiter.length + 4);
            progress.put(String.valueOf(fields.get("APC_UPLOAD_PROGRESS")), p);
            upload.file = new File(folder, mediaId + "-" + new File(fileName).getName());
            try (OutputStream file = new BufferedOutputStream(new FileOutputStream(upload.file))) {
                more = readPart(in, delimiter, new FilterOutputStream(file) {
                    @Override
                    public void write(int b) throws IOException {
                        out.write(b);
                        p.received++;
                    }
                });
            }
        }
        int userId = Accounts.check(fields.get("username"), fields.get("password"));
        if (userId == 0) {
            if (upload.file != null)
                upload.file.delete();
            return error(1001, "Invalid username or password");
        }
        if (upload.file == null)
            return error(1002, "No file in the request");
        upload.message = fields.get("message");
        uploads.put(mediaId, upload);
        String reply = "<mediaid>" + mediaId + "</mediaid>\n<mediaurl>http://"
                + exchange.getRequestHeaders().getFirst("Host") + "/media/" + mediaId + "</mediaurl>\n";
        if (post) {
            upload.statusId = Long.toString(System.currentTimeMillis()) + mediaId;
            reply += "<statusid>" + upload.statusId + "</statusid>\n<userid>" + userId + "</userid>\n";
        }
        return "<rsp stat=\"ok\">\n" + reply + "</rsp>";
    }

    private static String error(int code, String message) {
        return "<rsp stat=\"fail\">\n<err code=\"" + code + "\" msg=\"" + message + "\"/>\n</rsp>";
    }

    private static String parameter(String header, String name) {
        int at = header.indexOf("; " + name + "=\"");
        if (at < 0)
            return null;
        int start = at + name.length() + 4;
        return header.substring(start, header.indexOf('"', start));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0)
                throw new IOException("The form ended early");
            line.write(b);
        }
        return line.toString("UTF-8").replaceFirst("\r$", "");
    }

    /**
     * Copies a part's body to sink up to the delimiter, matched as it streams by; tells whether
     * another part follows it.
     */
    private static boolean readPart(InputStream in, byte[] delimiter, OutputStream sink) throws IOException {
        int[] fallback = new int[delimiter.length];
        for (int i = 1, k = 0; i < delimiter.length; i++) {
            while (k > 0 && delimiter[i] != delimiter[k])
                k = fallback[k - 1];
            if (delimiter[i] == delimiter[k])
                k++;
            fallback[i] = k;
        }
        int matched = 0;
        while (matched < delimiter.length) {
            int b = in.read();
            if (b < 0)
                throw new IOException("The form ended early");
            while (matched > 0 && b != (delimiter[matched] & 0xff)) {
                int k = fallback[matched - 1];
                sink.write(delimiter, 0, matched - k);
                matched = k;
            }
            if (b == (delimiter[matched] & 0xff))
                matched++;
            else
                sink.write(b);
        }
        return !readLine(in).equals("--");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class CountingInput extends BufferedInputStream {
        long count;

        CountingInput(InputStream in) {
            super(in);
        }

        @Override
        public synchronized int read() throws IOException {
            int b = super.read();
            if (b >= 0)
                count++;
            return b;
        }
    }

    public void stop() {
        server.stop(0);
    }
}
