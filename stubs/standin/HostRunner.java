/*
 * The host example: plays the file manager under Robolectric. It starts the Dropbox stand-in over
 * the folder -Dfolder (default target/account), binds the plug-in and runs the command file
 * -Dcommands, one host call a line, printing each call, its result and what came back.
 * Commands (paths as the host gives them, /connection/path):
 *   answer [text]            next dialog answer (none: cancel)
 *   new | open NAME          new connection (name from the answer) | open a connection
 *   list PATH                listItems; "list 1/PATH" fetches the next page
 *   mkdir PATH | delete PATH | rmdir PATH            makeDir | deleteFile | removeDir
 *   put LOCAL REMOTE [FLAGS] | put-stream LOCAL REMOTE [FLAGS]   uploadFile | uploadStream
 *   get REMOTE LOCAL [FLAGS] | read-stream REMOTE [OFFSET]       downloadFile | openCallback
 *   copy OLD NEW | move OLD NEW | overwrite OLD NEW  copyFile (also connections: /a /b)
 *   abort PATH | disconnect PATH | option PATH VALUE OPTION | thumbnail PATH
 *   settings                 opens the settings screen and prints About and Licenses
 *   startserver PATH | http PATH [RANGE] | stopserver
 *   pagesize N               the stand-in's page size
 */
package standin;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.android.tcplugins.FileSystem.IRemoteCopyCallback;
import com.android.tcplugins.FileSystem.MainPreferenceActivity;
import com.android.tcplugins.FileSystem.PluginItem;
import com.ghisler.tcplugins.totaldrip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    private Host host;
    private String serverUrl = null;

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("folder", "target/account"));
        folder.mkdirs();
        DropboxServer server = new DropboxServer(folder, "me@example.com");
        host = new Host();
        host.echo = true;
        host.signIn.token = server.token;
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                System.out.println("> " + line);
                String[] a = line.trim().split("\\s+");
                if (a[0].equals("pagesize"))
                    server.pageSize = Integer.parseInt(a[1]);
                else
                    System.out.println("  " + run(a));
            }
        } finally {
            server.stop();
        }
    }

    private static int flags(String[] a, int i) {
        return a.length > i ? Integer.parseInt(a[i]) : 0;
    }

    private String run(String[] a) throws Exception {
        switch (a[0]) {
            case "answer":
                if (a.length > 1)
                    host.answers.add(String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
                return "queued";
            case "new":
                return Arrays.toString(host.command("/" + RuntimeEnvironment.getApplication().getString(R.string.newItem), "open"));
            case "open":
                return Arrays.toString(host.command("/" + a[1], "open"));
            case "list": {
                List<PluginItem> items = host.list(a[1]);
                if (items == null)
                    return "null";
                StringBuilder sb = new StringBuilder(items.size() + " items");
                for (PluginItem item : items)
                    sb.append("\n    ").append(item.isDirectory ? "<dir> " : "").append(item.name).append("  ")
                            .append(item.size).append("  ").append(item.lastModified).append(item.info != null ? "  " + item.info : "");
                return sb.toString();
            }
            case "mkdir":
                return "makeDir: " + host.ask(5, a[1]);
            case "delete":
                return "deleteFile: " + host.ask(3, a[1]);
            case "rmdir":
                return "removeDir: " + host.ask(4, a[1]);
            case "put":
                return "uploadFile: " + host.upload(a[1], a[2], flags(a, 3));
            case "put-stream": {
                File local = new File(a[1]);
                return "uploadStream: " + host.uploadStream(new Host.FileSource(local), a[2], flags(a, 3), local.length(), local.lastModified());
            }
            case "get":
                return "downloadFile: " + host.download(a[1], a[2], flags(a, 3), 0, 0);
            case "read-stream": {
                IRemoteCopyCallback remote = host.openCallback(a[1]);
                if (remote == null || !remote.shouldContinue(flags(a, 2)))
                    return "not readable";
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int n; (n = remote.transferBytes(buffer, buffer.length)) > 0; )
                    total += n;
                remote.finish();
                return "read " + total + " bytes";
            }
            case "copy":
            case "move":
            case "overwrite":
                return "copyFile: " + host.copyFile(a[1], a[2], a[0].equals("move"), a[0].equals("overwrite"));
            case "abort":
                host.setStopped(a[1], true);
                return "aborted";
            case "disconnect":
                return "disconnect: " + host.disconnect(a[1]);
            case "option":
                host.setOption(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                return "setOption done";
            case "thumbnail": {
                Bitmap b = host.thumbnail(a[1]);
                return b == null ? "no thumbnail" : "bitmap " + b.getWidth() + "x" + b.getHeight();
            }
            case "settings":
                return settings();
            case "startserver": {
                String[] r = host.command(a[1], "startserver");
                serverUrl = r[1];
                return Arrays.toString(r);
            }
            case "stopserver":
                return Arrays.toString(host.command("/", "stopserver"));
            case "http": {
                HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + a[1]).openConnection();
                if (a.length > 2)
                    c.setRequestProperty("Range", "bytes=" + a[2]);
                int code = c.getResponseCode();
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                byte[] body = in.readAllBytes();
                return code + " " + (c.getHeaderField("Content-Range") != null ? c.getHeaderField("Content-Range") + " " : "") + body.length + " bytes";
            }
            default:
                return "unknown command";
        }
    }

    private String settings() {
        MainPreferenceActivity screen = host.openSettings();
        if (screen == null)
            return "no settings screen";
        StringBuilder sb = new StringBuilder("settings screen");
        for (String key : new String[]{"version_info", "licenses"}) {
            AlertDialog dialog = Host.clickSetting(screen, key);
            TextView message = dialog.findViewById(android.R.id.message);
            sb.append("\n    ").append(shadowOf(dialog).getTitle())
                    .append(": ").append(message.getText().toString().split("\n")[0]);
            dialog.dismiss();
        }
        return sb.toString();
    }
}
