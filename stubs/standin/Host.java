/*
 * Stand-in for the file manager that loads the plug-in (the host program isn't served): under
 * Robolectric it binds PluginService as the host does, calls IPluginFunctions through Binder
 * transactions with the codes of IPluginFunctions.Stub, passes a progress and a dialog callback,
 * answers dialogs from a queue (an empty queue cancels), and serves the activities the plug-in
 * starts: HelpActivity goes to the sign-in stand-in, the others are kept in "started".
 */
package standin;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.tcplugins.FileSystem.HelpActivity;
import com.android.tcplugins.FileSystem.IRemoteCopyCallback;
import com.android.tcplugins.FileSystem.IRemoteDialogCallback;
import com.android.tcplugins.FileSystem.IRemoteProgressCallback;
import com.android.tcplugins.FileSystem.MainPreferenceActivity;
import com.android.tcplugins.FileSystem.PluginItem;
import com.android.tcplugins.FileSystem.PluginService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Calls the plug-in's binder interface as its host would: the constructor binds PluginService and
 * at once sends both callbacks (code 13), and each helper writes its arguments behind the
 * interface token and reads the reply. From the main thread, call() runs the transaction on a
 * worker and idles the main looper every 100 ms meanwhile, so work the plug-in posts there, such
 * as PluginService.registerActivity's polling, can finish; between turns HelpActivity intents go
 * to signIn and the others to started. Transport failures are rethrown as RuntimeException, and an
 * exception written in the reply is raised by readException.
 */
public class Host {
    private static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

    public final IBinder plugin;
    public final SignIn signIn = new SignIn();
    public final ConcurrentLinkedDeque<String> answers = new ConcurrentLinkedDeque<>();
    public final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    public final List<Intent> started = new ArrayList<>();
    /** What the host does on each progress report, e.g. abort */
    public volatile Runnable onProgress = null;
    public boolean echo = false;

    public Host() {
        plugin = Robolectric.buildService(PluginService.class).create().get().onBind(new Intent());
        setCallbacks();
    }

    private final IRemoteProgressCallback.Stub progressCallback = new IRemoteProgressCallback.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void updateProgress(int value) {
            progress.add(value);
            Runnable r = onProgress;
            if (r != null)
                r.run();
        }

        @Override
        public void updateCurrentFile(String inputFileName, String outputFileName) {
        }

        @Override
        public void updateProgressMessage(int value, String message) {
            messages.add(message);
            if (echo)
                System.out.println("   . " + message);
        }
    };

    private final IRemoteDialogCallback.Stub dialogCallback = new IRemoteDialogCallback.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String requestInput(int inputType, String message, String currentInput) {
            dialogs.add(inputType + " " + message);
            return answers.poll();
        }
    };

    /**
     * One transaction. On the main thread it runs on a worker while the main looper turns, as
     * the host's binder thread would; from a callback it is made directly.
     */
    public Parcel call(int code, Consumer<Parcel> args) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        args.accept(data);
        RuntimeException[] failure = new RuntimeException[1];
        Runnable transact = () -> {
            try {
                plugin.transact(code, data, reply, 0);
            } catch (RemoteException | RuntimeException e) {
                failure[0] = new RuntimeException(e);
            }
        };
        if (Looper.myLooper() != Looper.getMainLooper())
            transact.run();
        else {
            Thread worker = new Thread(transact);
            worker.start();
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                serveActivities();
                try {
                    worker.join(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            serveActivities();
        }
        if (failure[0] != null)
            throw failure[0];
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    private void serveActivities() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(HelpActivity.class.getName()))
                signIn.serve(intent);
            else
                started.add(intent);
        }
    }

    public int status() {
        return call(1, d -> { }).readInt();
    }

    public void setCallbacks() {
        call(13, d -> {
            d.writeStrongBinder(progressCallback);
            d.writeStrongBinder(dialogCallback);
        });
    }

    public List<PluginItem> list(String path) {
        return call(2, d -> d.writeString(path)).createTypedArrayList(PluginItem.CREATOR);
    }

    /** deleteFile (3), removeDir (4), makeDir (5) */
    public boolean ask(int code, String path) {
        return call(code, d -> d.writeString(path)).readInt() != 0;
    }

    public int download(String remote, String local, int flags, long size, long time) {
        return call(6, d -> {
            d.writeString(remote);
            d.writeStringArray(new String[]{local});
            d.writeInt(flags);
            d.writeLong(size);
            d.writeLong(time);
        }).readInt();
    }

    public int upload(String local, String remote, int flags) {
        return call(7, d -> {
            d.writeString(local);
            d.writeString(remote);
            d.writeInt(flags);
        }).readInt();
    }

    public int copyFile(String from, String to, boolean move, boolean overwrite) {
        return call(8, d -> {
            d.writeString(from);
            d.writeString(to);
            d.writeInt(move ? 1 : 0);
            d.writeInt(overwrite ? 1 : 0);
            d.writeLong(0);
            d.writeLong(0);
        }).readInt();
    }

    /** executeCommand (9): the result, then the names as the plug-in handed them back */
    public String[] command(String name, String command) {
        Parcel reply = call(9, d -> {
            d.writeStringArray(new String[]{name});
            d.writeString(command);
        });
        int result = reply.readInt();
        return new String[]{String.valueOf(result), reply.createStringArray()[0]};
    }

    /** executeCommand(["/"], "properties"), then the settings screen the plug-in started; null if none */
    public MainPreferenceActivity openSettings() {
        started.clear();
        command("/", "properties");
        return started.isEmpty() ? null : Robolectric.buildActivity(MainPreferenceActivity.class, started.get(0)).setup().get();
    }

    /** The user taps a setting; the dialog it opens */
    public static AlertDialog clickSetting(MainPreferenceActivity screen, String key) {
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference(key));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public Bitmap thumbnail(String path) {
        Parcel reply = call(10, d -> d.writeString(path));
        return reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
    }

    public void setStopped(String path, boolean stopped) {
        call(12, d -> {
            d.writeString(path);
            d.writeInt(stopped ? 1 : 0);
        });
    }

    public String disconnect(String path) {
        return call(14, d -> d.writeString(path)).readString();
    }

    public void setOption(String path, int value, int option) {
        call(15, d -> {
            d.writeString(path);
            d.writeInt(value);
            d.writeInt(option);
        });
    }

    public IRemoteCopyCallback openCallback(String path) {
        return IRemoteCopyCallback.Stub.asInterface(call(16, d -> d.writeString(path)).readStrongBinder());
    }

    /** uploadStream (17) */
    public int uploadStream(IRemoteCopyCallback source, String path, int flags, long size, long time) {
        return call(17, d -> {
            d.writeStrongBinder(source.asBinder());
            d.writeString(path);
            d.writeInt(flags);
            d.writeLong(size);
            d.writeLong(time);
        }).readInt();
    }

    /** The host's side of a streamed upload: it hands the plug-in a local file */
    public static class FileSource extends IRemoteCopyCallback.Stub {
        private final File file;
        private InputStream in;

        public FileSource(File file) {
            this.file = file;
        }

        @Override
        public boolean shouldContinue(long offset) {
            try {
                in = new FileInputStream(file);
                in.skipNBytes(offset);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int transferBytes(byte[] buffer, int length) {
            try {
                return in.read(buffer, 0, length);
            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        public void finish() {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
