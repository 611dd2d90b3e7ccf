package com.belbezo.android.alqurancordoba;

import com.belbezo.android.alqurancordoba.stub.ContentServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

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
}
