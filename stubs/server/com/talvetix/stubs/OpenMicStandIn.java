package com.talvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the station's open mic upload, which can't be reached from here (part of
 * StandInServer). It reads the multipart body, keeps the "audio" file part in the folder named by
 * the system property stubs.uploads (a temporary folder by default), and answers as the app
 * expects: {"save_open_mic":{"success":true}}, or {"error":{"message":...}} for an empty file or a
 * contact that lacks its service, contact or name (a clip with none of the three is taken).
 */
final class OpenMicStandIn implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            error(exchange, "not a multipart upload");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the file part keeps its bytes.
        String body = new String(TwitterStandIn.readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        for (String part : body.split("--" + java.util.regex.Pattern.quote(type.substring(at + "boundary=".length())))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int fileAt = part.indexOf("filename=\"");
            if (fileAt >= 0 && fileAt < headerEnd) {
                fileName = part.substring(fileAt + 10, part.indexOf('"', fileAt + 10));
            }
            fields.put(name, value);
        }
        String audio = fields.get("audio");
        if (audio == null || audio.isEmpty()) {
            error(exchange, "the audio file is missing or empty");
            return;
        }
        // A clip may come with no contact at all; one that gives a contact gives all three fields.
        int given = 0;
        for (String field : new String[] {"service", "contact", "name"}) {
            if (fields.get(field) != null && !fields.get(field).isEmpty()) given++;
        }
        if (given > 0 && given < 3) {
            error(exchange, "a contact needs its service, contact and name");
            return;
        }
        File folder = new File(System.getProperty("stubs.uploads", System.getProperty("java.io.tmpdir") + "/stand-in-uploads"));
        folder.mkdirs();
        Files.write(new File(folder, System.currentTimeMillis() + "-" + new File(fileName).getName()).toPath(),
                audio.getBytes(StandardCharsets.ISO_8859_1));
        StandInServer.send(exchange, 200, "application/json; charset=utf-8",
                "{\"save_open_mic\":{\"success\":true}}".getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, String message) throws IOException {
        StandInServer.send(exchange, 200, "application/json; charset=utf-8",
                ("{\"error\":{\"message\":" + org.json.JSONObject.quote(message) + "}}").getBytes(StandardCharsets.UTF_8));
    }
}
