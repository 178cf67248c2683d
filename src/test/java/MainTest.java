import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Process standIn;
    int port;

    // Starts stubs/server.js on a free port; its first byte of output comes once it is ready.
    void startStandIn(String... rulesFile) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js", "" + port);
        // With no rules file given, the varargs array is empty and nothing is added.
        builder.command().addAll(List.of(rulesFile));
        standIn = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertTrue("stand-in did not start", standIn.getInputStream().read() != -1);
    }

    @After
    public void stopStandIn() {
        standIn.destroy();
    }

    Process startMain(File workingDirectory, String... args) throws IOException {
        // Uses the test JVM's own java binary and class path, so Main is found.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "Main");
        builder.command().addAll(List.of(args));
        builder.environment().put("GOOGLE_APPLICATION_CREDENTIALS", new File("stubs/service-account.json").getAbsolutePath());
        builder.environment().put("FIREBASE_DATABASE_URL", "http://localhost:" + port);
        // The working directory matters: relative paths such as "missing" and the chooser's
        // starting folder are resolved against it.
        return builder.directory(workingDirectory).inheritIO().start();
    }

    static void assertExitsZero(Process main) throws InterruptedException {
        // The 60-second bound makes a hung Main fail the test instead of blocking it.
        assertTrue("Main did not exit", main.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, main.exitValue());
    }

    // Waits for the window, clicks into it (with no window manager keys reach it only then), types the key.
    static void answer(String window, String key) throws Exception {
        // The anchored pattern matches only the exact title, head takes the first match, and
        // timeout limits how long --sync waits.
        assertEquals(0, new ProcessBuilder("sh", "-c", "xdotool mousemove --window $(timeout 60 xdotool search --sync --name '^"
                + window + "$' | head -1) 100 100 click 1 sleep 0.5 key " + key).inheritIO().start().waitFor());
    }

    String readFiles() throws IOException {
        return new String(new URL("http://localhost:" + port + "/files.json").openStream().readAllBytes());
    }

    static File write(File root, String path) throws IOException {
        File file = new File(root, path);
        // Creates parent folders for nested paths; each file's text includes its path, so the
        // contents checks can tell the files apart.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "text of " + path);
        return file;
    }

    static void assertUpload(JSONObject value, String filename, String className, File file) throws IOException {
        assertEquals(filename, value.getString("filename"));
        assertEquals(Files.readString(file.toPath()), value.getString("contents"));
        assertEquals(className, value.getString("className"));
        assertEquals(file.lastModified(), value.getLong("dateModified"));
    }

    @Test
    public void uploadsEveryMarkdownFileOfTheFolder() throws Exception {
        File root = temp.newFolder("root");
        File readme = write(root, "readme.md"), guide = write(root, "docs/guide.md"), intro = write(root, "docs/api/intro.md");
        File dotted = write(root, "v1.2/a.b.md");
        write(root, "docs/notes.MD");
        write(root, "docs/pic.png");
        startStandIn();

        assertExitsZero(startMain(root, root.getPath()));

        JSONObject files = new JSONObject(readFiles());
        // Keys follow the expected mapping: "docs/guide.md" becomes "docs - guide", a root file
        // gets an empty class name (" - readme"), deeper files nest under their first folder, and
        // dots become %2E. Only lowercase ".md" files count.
        assertEquals(Set.of(" - readme", "docs - guide", "docs", "v1%2E2 - a%2Eb"), files.keySet());
        assertUpload(files.getJSONObject("v1%2E2 - a%2Eb"), "a.b", "v1.2", dotted);
        assertUpload(files.getJSONObject(" - readme"), "readme", "", readme);
        assertUpload(files.getJSONObject("docs - guide"), "guide", "docs", guide);
        JSONObject docs = files.getJSONObject("docs");
        assertEquals(Set.of("api - intro"), docs.keySet());
        assertUpload(docs.getJSONObject("api - intro"), "intro", "docs/api", intro);
    }

    @Test
    public void everyWriteReachesTheServerBeforeTheExit() throws Exception {
        File root = temp.newFolder("many");
        // There are 1000 files of 20000 characters each, so Main must wait for every write before
        // it exits.
        for (int i = 0; i < 1000; i++) Files.writeString(new File(root, i + ".md").toPath(), "x".repeat(20000));
        startStandIn();

        assertExitsZero(startMain(root, root.getPath()));

        assertEquals(1000, new JSONObject(readFiles()).length());
    }

    @Test
    public void folderThatDoesNotExistUploadsNothing() throws Exception {
        startStandIn();

        assertExitsZero(startMain(temp.getRoot(), "missing"));

        // An empty store reads back as the JSON literal null.
        assertEquals("null", readFiles());
    }

    @Test
    public void chooserUploadsThePickedFolderAndCancelUploadsNothing() throws Exception {
        File chosen = write(temp.newFolder("picked"), "chosen.md"), skipped = temp.newFolder("skipped");
        write(skipped, "skipped.md");
        startStandIn();

        // With no folder argument Main opens the "Open" chooser; Return accepts it, and Escape
        // cancels it in "skipped", so skipped.md must not be stored.
        Process main = startMain(chosen.getParentFile());
        answer("Open", "Return");
        assertExitsZero(main);
        main = startMain(skipped);
        answer("Open", "Escape");
        assertExitsZero(main);

        JSONObject files = new JSONObject(readFiles());
        assertEquals(Set.of(" - chosen"), files.keySet());
        assertUpload(files.getJSONObject(" - chosen"), "chosen", "", chosen);
    }

    @Test
    public void refusedListenShowsTheErrorAndStaysAlive() throws Exception {
        File rules = temp.newFile("rules.json");
        // The rules allow writes but refuse reads.
        Files.writeString(rules.toPath(), "{\"rules\": {\".read\": false, \".write\": true}}");
        startStandIn(rules.getPath());

        Process main = startMain(temp.getRoot(), temp.getRoot().getPath());
        // "Select an Option" is the error window; after five more seconds Main must still be
        // running, so the test stops it itself.
        assertEquals(0, new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", "^Select an Option$").start().waitFor());
        Thread.sleep(5000);
        assertTrue(main.isAlive());
        main.destroy();
    }
}
