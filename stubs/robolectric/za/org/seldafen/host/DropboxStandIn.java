/*
 * The constructor starts an HTTP server on a free local port, stores that port in a system
 * property that the https routing reads, and installs that routing. stop() clears the property,
 * the sign-in result and the server. Both handlers go through readAll, which answers 401 and
 * throws for a call without the signed-in token before its body is parsed.
 */
package za.org.seldafen.host;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for Dropbox, which can't be had here: its API server and its sign-in.
 * The server answers the two v2 calls the Dropbox Core SDK makes for the app, files/search (by file name) and
 * files/download, in the SDK's JSON wire format, over a local folder, on 127.0.0.1. The SDK's https calls to
 * api.dropboxapi.com and content.dropboxapi.com are routed to it by a URL stream handler installed once per JVM;
 * every other https address keeps the JDK's own handler.
 * The sign-in is not rebuilt: signIn() leaves AuthActivity's result as the SDK's AuthActivity does after a
 * successful sign-in, which is where Auth.getOAuth2Token() reads the token from.
 */
public class DropboxStandIn
{
    public static final String TOKEN = "stand-in-token";
    private static final String ADDRESS = "dropbox.standin.address";

    private final HttpServer server;
    private final File folder;

    public DropboxStandIn(File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/search", this::search);
        server.createContext("/2/files/download", this::download);
        server.start();
        System.setProperty(ADDRESS, "127.0.0.1:" + server.getAddress().getPort());
        route();
    }

    /** Ends the server and the sign-in, as a new run of the app starts without them. */
    public void stop()
    {
        AuthActivity.result = null;
        System.clearProperty(ADDRESS);
        server.stop(0);
    }

    public static void signIn()
    {
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, TOKEN).putExtra(AuthActivity.EXTRA_UID, "1");
    }

    /** files/search: files whose name holds every word of the query, from "start", at most "max_results". */
    private void search(HttpExchange exchange) throws IOException
    {
        try
        {
            JSONObject arg = new JSONObject(new String(readAll(exchange), StandardCharsets.UTF_8));
            String[] words = arg.getString("query").toLowerCase().trim().split("\\s+");
            List<File> found;
            try (Stream<java.nio.file.Path> walk = Files.walk(new File(folder, arg.optString("path")).toPath()))
            {
                // Only regular files are listed, and they come in path order; Dropbox's search
                // also returns matching folders and ranks matches by relevance.
                found = walk.map(java.nio.file.Path::toFile).filter(File::isFile)
                        .filter(f -> Stream.of(words).allMatch(f.getName().toLowerCase()::contains))
                        .sorted().collect(Collectors.toList());
            }
            int start = Math.min(arg.optInt("start", 0), found.size());
            int end = Math.min(start + arg.optInt("max_results", 100), found.size());
            JSONArray matches = new JSONArray();
            for (File file : found.subList(start, end))
                matches.put(new JSONObject().put("match_type", new JSONObject().put(".tag", "filename"))
                        .put("metadata", metadata(file)));
            JSONObject result = new JSONObject().put("matches", matches).put("more", end < found.size()).put("start", end);
            reply(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            reply(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** files/download: the file named by the Dropbox-API-Arg header; its metadata goes in Dropbox-API-Result. */
    private void download(HttpExchange exchange) throws IOException
    {
        try
        {
            readAll(exchange);
            // The path is looked up on the local disk as written, with the disk's own case rules
            // and no "id:" form; Dropbox paths are case-insensitive and may be given as ids.
            File file = new File(folder, new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path"));
            if (!file.isFile())
            {
                reply(exchange, 409, "application/json", ("{\"error_summary\": \"path/not_found/\", "
                        + "\"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file).toString());
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
        catch (JSONException e)
        {
            reply(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject metadata(File file) throws JSONException
    {
        String path = file.getAbsolutePath().substring(folder.getAbsolutePath().length()).replace('\\', '/');
        // Times and revision are fixed and the same for every file; Dropbox reports each file's
        // own.
        return new JSONObject().put(".tag", "file").put("name", file.getName()).put("id", "id:" + path)
                .put("client_modified", "2020-01-01T00:00:00Z").put("server_modified", "2020-01-01T00:00:00Z")
                .put("rev", "0123456789abcdef").put("size", file.length())
                .put("path_lower", path.toLowerCase()).put("path_display", path);
    }

    /** Reads the request; a call without the signed-in token is answered 401, as Dropbox does. */
    private static byte[] readAll(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            reply(exchange, 401, "application/json", ("{\"error_summary\": \"invalid_access_token/\", "
                    + "\"error\": {\".tag\": \"invalid_access_token\"}}").getBytes(StandardCharsets.UTF_8));
            throw new IOException("not signed in");
        }
        return body;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** The factory can be set once per JVM, and each Robolectric sandbox has its own copy of this class. */
    private static synchronized void route() throws IOException
    {
        if (System.getProperty(ADDRESS + ".routed") != null)
            return;
        final URL jdkHttps = new URL("https://localhost/"); // made before the factory: keeps the JDK's handler
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url) throws IOException
            {
                return openConnection(url, null);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
            {
                String address = System.getProperty(ADDRESS);
                URL to = address != null && url.getHost().endsWith(".dropboxapi.com")
                        ? new URL("http://" + address + url.getFile()) : new URL(jdkHttps, url.toExternalForm());
                return proxy == null ? to.openConnection() : to.openConnection(proxy);
            }
        });
        System.setProperty(ADDRESS + ".routed", "true");
    }
}
