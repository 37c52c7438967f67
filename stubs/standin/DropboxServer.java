/*
 * Stand-in for Dropbox's API v2 servers, which can't be reached here: an HTTP server on
 * 127.0.0.1 that keeps the account's files in a local folder. It serves the endpoints the
 * plug-in calls, answers with the SDK's own response and error classes, accepts the one
 * access token it makes at start, and lists at most pageSize entries a page (0: all).
 * It also routes the SDK's https requests for api.dropboxapi.com and
 * content.dropboxapi.com to itself as plain http.
 */
package standin;

import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.CreateFolderError;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderContinueError;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationError;
import com.dropbox.core.v2.files.RelocationResult;
import com.dropbox.core.v2.files.UploadError;
import com.dropbox.core.v2.files.UploadSessionFinishError;
import com.dropbox.core.v2.files.UploadSessionLookupError;
import com.dropbox.core.v2.files.UploadSessionOffsetError;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.UploadWriteFailed;
import com.dropbox.core.v2.files.WriteConflictError;
import com.dropbox.core.v2.files.WriteError;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class DropboxServer {
    private static final String PORT_PROPERTY = "standin.dropbox.port";
    private static boolean httpsRouted = false;

    public final String token = UUID.randomUUID().toString().replace("-", "");
    public volatile int pageSize = 0;
    private final File root;
    private final String email;
    private final HttpServer server;
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();

    public DropboxServer(File root, String email) throws IOException {
        this.root = root;
        this.email = email;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        routeHttps(server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** The SDK always asks for https://api.dropboxapi.com and content.dropboxapi.com */
    private static synchronized void routeHttps(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (httpsRouted)
            return;
        httpsRouted = true;
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                    int to = Integer.getInteger(PORT_PROPERTY);
                    return new URL("http", "127.0.0.1", to, u.getFile()).openConnection(Proxy.NO_PROXY);
                }
            });
        } catch (Error alreadySetByAnEarlierSandbox) {
            // that factory reads the same property
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().substring(3);
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            Map<String, String> arg = parse(header != null ? header : new String(body, StandardCharsets.UTF_8));
            String path = arg.get("path");
            // Paths map straight onto the local folder, so lookups are as case-sensitive as the
            // local file system, whereas Dropbox matches paths regardless of case.
            File file = path == null ? null : new File(root, path);
            switch (route) {
                case "users/get_current_account":
                    // Only the email comes from the constructor; the id, name, locale and account
                    // type are fixed, whereas Dropbox returns the signed-in user's own values.
                    send(ex, 200, new FullAccount(String.format("dbid:%-35s", "standin").replace(' ', 'x'),
                            new Name("Stand", "In", "Stand", "Stand In", "SI"), email, true, false, "en",
                            "https://www.dropbox.com/referrals/standin", false, AccountType.BASIC,
                            new UserRootInfo("1", "1")).toString());
                    return;
                // The request's recursive and limit fields are ignored, so one folder level is
                // listed and pages follow pageSize, whereas Dropbox honours both.
                case "files/list_folder":
                    if (!file.isDirectory())
                        error(ex, ListFolderError.path(file.exists() ? LookupError.NOT_FOLDER : LookupError.NOT_FOUND));
                    else
                        list(ex, path, 0);
                    return;
                case "files/list_folder/continue": {
                    String cursor = arg.get("cursor");
                    int colon = cursor.indexOf(':');
                    // The cursor is only the next index and the folder path, so continuing
                    // re-lists the folder as it is now from that index, whereas Dropbox reports
                    // the entries changed since the cursor, deleted ones included.
                    if (colon < 0 || !new File(root, cursor.substring(colon + 1)).isDirectory())
                        error(ex, ListFolderContinueError.RESET);
                    else
                        list(ex, cursor.substring(colon + 1), Integer.parseInt(cursor.substring(0, colon)));
                    return;
                }
                case "files/create_folder_v2":
                    // The autorename field is ignored here and in copy, move and upload, unlike
                    // Dropbox, which picks a free name on a conflict when it is set.
                    if (file.exists() || !file.mkdirs())
                        error(ex, CreateFolderError.path(WriteError.conflict(WriteConflictError.FOLDER)));
                    else
                        send(ex, 200, new CreateFolderResult((FolderMetadata) metadata(file, path)).toString());
                    return;
                case "files/copy_v2":
                case "files/move_v2": {
                    File from = new File(root, arg.get("from_path"));
                    File to = new File(root, arg.get("to_path"));
                    if (!from.exists())
                        error(ex, RelocationError.fromLookup(LookupError.NOT_FOUND));
                    else if (to.exists())
                        error(ex, RelocationError.to(WriteError.conflict(WriteConflictError.FILE)));
                    else {
                        to.getParentFile().mkdirs();
                        if (route.equals("files/move_v2"))
                            Files.move(from.toPath(), to.toPath());
                        else
                            copy(from, to);
                        send(ex, 200, new RelocationResult(metadata(to, arg.get("to_path"))).toString());
                    }
                    return;
                }
                case "files/delete_v2":
                    if (!file.exists())
                        error(ex, DeleteError.pathLookup(LookupError.NOT_FOUND));
                    else {
                        Metadata gone = metadata(file, path);
                        delete(file);
                        send(ex, 200, new DeleteResult(gone).toString());
                    }
                    return;
                case "files/download":
                    download(ex, file, path);
                    return;
                case "files/upload":
                    // Any mode other than overwrite conflicts with an existing file, update
                    // included, whereas Dropbox's update mode replaces the file when the given rev
                    // matches the current one.
                    if (file.exists() && !"overwrite".equals(arg.getOrDefault("mode", arg.get("mode..tag"))))
                        error(ex, UploadError.path(new UploadWriteFailed(WriteError.conflict(WriteConflictError.FILE), "")));
                    else
                        send(ex, 200, store(file, path, body, arg.get("client_modified")).toString());
                    return;
                case "files/upload_session/start": {
                    String id = UUID.randomUUID().toString();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(body);
                    sessions.put(id, data);
                    send(ex, 200, new UploadSessionStartResult(id).toString());
                    return;
                }
                case "files/upload_session/append_v2":
                case "files/upload_session/finish": {
                    boolean finish = route.endsWith("finish");
                    // The close flag is ignored and sessions never expire, whereas Dropbox refuses
                    // appends to a closed session and drops old sessions.
                    ByteArrayOutputStream data = sessions.get(arg.get("cursor.session_id"));
                    UploadSessionLookupError lookup = data == null ? UploadSessionLookupError.NOT_FOUND
                            : Long.parseLong(arg.get("cursor.offset")) != data.size()
                            ? UploadSessionLookupError.incorrectOffset(new UploadSessionOffsetError(data.size())) : null;
                    if (lookup != null) {
                        if (finish)
                            error(ex, UploadSessionFinishError.lookupFailed(lookup));
                        else
                            error(ex, lookup);
                        return;
                    }
                    data.write(body);
                    if (!finish) {
                        send(ex, 200, "null");
                        return;
                    }
                    String target = arg.get("commit.path");
                    File out = new File(root, target);
                    String mode = arg.getOrDefault("commit.mode", arg.get("commit.mode..tag"));
                    if (out.exists() && !"overwrite".equals(mode))
                        error(ex, UploadSessionFinishError.path(WriteError.conflict(WriteConflictError.FILE)));
                    else {
                        sessions.remove(arg.get("cursor.session_id"));
                        send(ex, 200, store(out, target, data.toByteArray(), arg.get("commit.client_modified")).toString());
                    }
                    return;
                }
                default:
                    send(ex, 404, "unknown route " + route);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private void list(HttpExchange ex, String path, int from) throws IOException {
        File[] children = new File(root, path).listFiles();
        Arrays.sort(children, Comparator.comparing(File::getName));
        int to = pageSize > 0 ? Math.min(children.length, from + pageSize) : children.length;
        List<Metadata> entries = new ArrayList<>();
        String dir = path.endsWith("/") ? path : path + "/";
        for (int i = from; i < to; i++)
            entries.add(metadata(children[i], dir + children[i].getName()));
        send(ex, 200, new ListFolderResult(entries, to + ":" + path, to < children.length).toString());
    }

    private void download(HttpExchange ex, File file, String path) throws IOException {
        if (!file.isFile()) {
            error(ex, DownloadError.path(file.exists() ? LookupError.NOT_FILE : LookupError.NOT_FOUND));
            return;
        }
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes="))
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        String result = metadata(file, path).toString();
        StringBuilder ascii = new StringBuilder();
        for (char c : result.toCharArray())
            ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        ex.getResponseHeaders().set("Dropbox-API-Result", ascii.toString());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            in.transferTo(out);
        }
    }

    private FileMetadata store(File file, String path, byte[] data, String clientModified) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        if (clientModified != null)
            file.setLastModified(dateFormat().parse(clientModified).getTime());
        return (FileMetadata) metadata(file, path);
    }

    private Metadata metadata(File file, String path) {
        // The id is a hash of the lower-case path, so it changes on a move or rename, whereas a
        // Dropbox id stays with the file.
        String id = "id:" + Integer.toHexString(path.toLowerCase().hashCode());
        if (file.isDirectory())
            return FolderMetadata.newBuilder(file.getName(), id).withPathLower(path.toLowerCase()).withPathDisplay(path).build();
        // server_modified gets the same time as client_modified and no content_hash is given,
        // whereas Dropbox records the upload time and returns the content hash.
        Date modified = new Date(file.lastModified() / 1000 * 1000);
        return FileMetadata.newBuilder(file.getName(), id, modified, modified, String.format("%09x", file.lastModified()), file.length())
                .withPathLower(path.toLowerCase()).withPathDisplay(path).build();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles())
                copy(child, new File(to, child.getName()));
        } else
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** A route error in Dropbox's form; the SDK reads it with the route's error class */
    private static void error(HttpExchange ex, Object error) throws IOException {
        send(ex, 409, "{\"error_summary\":\"" + error.toString().replace("\"", "'") + "\",\"error\":" + error + "}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The request's JSON as a flat map: nested fields as "outer.inner" */
    private static Map<String, String> parse(String json) throws IOException {
        Map<String, String> map = new HashMap<>();
        JsonParser p = new JsonFactory().createParser(json);
        if (p.nextToken() == JsonToken.START_OBJECT)
            read(p, "", map);
        return map;
    }

    private static void read(JsonParser p, String prefix, Map<String, String> map) throws IOException {
        while (p.nextToken() == JsonToken.FIELD_NAME) {
            String key = prefix + p.getCurrentName();
            JsonToken value = p.nextToken();
            if (value == JsonToken.START_OBJECT)
                read(p, key + ".", map);
            else if (value == JsonToken.START_ARRAY)
                p.skipChildren();
            else
                map.put(key, p.getText());
        }
    }
}
