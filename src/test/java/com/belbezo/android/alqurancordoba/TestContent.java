package com.belbezo.android.alqurancordoba;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import com.belbezo.android.alqurancordoba.stub.ContentServer;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The one content server of the JVM. ApplicationConstants reads "cordoba.server" once, so the server
 * is started before any app class loads (call folder() or start() from @BeforeClass) and stays up;
 * System properties carry its folder across Robolectric's class loaders.
 * It also sets http.proxyHost/http.proxyPort, so the reciter URLs (everyayah.com) reach it by path.
 */
public final class TestContent {

    private TestContent() {
    }

    /** The folder that the server serves; tests put their files there. Starts the server over a temp folder if none runs. */
    public static File folder() {
        String dir = System.getProperty("cordoba.content");
        if (dir != null) {
            return new File(dir);
        }
        try {
            return start(Files.createTempDirectory("cordoba-content").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the server over the given folder on a free port, unless one runs already. */
    public static synchronized File start(File folder) {
        if (System.getProperty("cordoba.content") != null) {
            return new File(System.getProperty("cordoba.content"));
        }
        try {
            ContentServer server = new ContentServer();
            server.start(folder, 0);
            System.setProperty("cordoba.server", "http://localhost:" + server.getPort() + "/");
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            System.setProperty("cordoba.content", folder.getAbsolutePath());
            return folder;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes a folder with all it holds (external storage outlives each test in the JVM). */
    public static void deleteTree(String path) {
        File[] children = new File(path).listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i].getPath());
        }
        new File(path).delete();
    }

    /** Writes a file under the served folder (parents made) and returns it. */
    public static File put(String path, byte[] data) {
        File file = new File(folder(), path);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** A zip whose entries hold their own names. */
    public static byte[] zip(String... names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Puts (empty) page images [first, end) in the Quran folder, as a finished juz download leaves them. */
    public static void pagesOnDisk(int first, int end) {
        File dir = new File(QuranUtils.getQuranDirectory());
        dir.mkdirs();
        try {
            for (int p = first; p < end; p++) {
                new File(dir, QuranUtils.getFormatFileName(p, null)).createNewFile();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Connected by Wi-Fi, by mobile data only, or (null) offline. */
    public static void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean onWifi = Integer.valueOf(ConnectivityManager.TYPE_WIFI).equals(type);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(onWifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, onWifi ? State.CONNECTED : State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED));
    }

    /** The services' handler threads ("ServiceStartArguments") alive now that are not in before. */
    public static Set<Thread> serviceThreadsSince(Set<Thread> before) {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !t.getName().equals("ServiceStartArguments") || before.contains(t));
        return threads;
    }

    public static void until(BooleanSupplier done) {
        until(done, 0);
    }

    /**
     * Runs the main looper (its clock moved on by stepMs a round) with short sleeps while background work posts
     * to it, until done holds (fails after 30 s); then lets what that work posted last run.
     */
    public static void until(BooleanSupplier done, long stepMs) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
