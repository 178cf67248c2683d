/*
 * Uploads every ".md" file under a folder, taken from the first argument or picked in a dialog, to
 * the Realtime Database node "files/", then exits. main sets up the SDK first, since upload writes
 * through the shared static database. listf gathers files recursively, and convert reads each one
 * into an MDFile whose folder comes from relativize. Each write task is kept in uploads and
 * awaited as a group. After that, a value listener on "files/" ends the process once the node has
 * loaded.
 */
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseCredentials;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.tasks.Task;
import com.google.firebase.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Main {

    /**
     * Set by initFirebaseSDK, which must run before any upload.
     */
    static FirebaseDatabase database;

    static HashMap<String, MDFile> map = new HashMap<>();

    /**
     * One setValue task per uploaded file, filled by upload and awaited together in main.
     */
    static ArrayList<Task<Void>> uploads = new ArrayList<>();

    /**
     * Parsed only when GOOGLE_APPLICATION_CREDENTIALS is unset.
     */
    static String serviceAccountJson = "{\n" +
            "  \"type\": \"service_account\",\n" +
            "  \"project_id\": \"YOUR_PROJECT_ID\",\n" +
            "  \"private_key_id\": \"YOUR_PRIVATE_KEY_ID\",\n" +
            "  \"private_key\": \"YOUR_PRIVATE_KEY\",\n" +
            "  \"client_email\": \"YOUR_CLIENT_EMAIL\",\n" +
            "  \"client_id\": \"YOUR_CLIENT_ID\",\n" +
            "  \"auth_uri\": \"https://accounts.google.com/o/oauth2/auth\",\n" +
            "  \"token_uri\": \"https://accounts.google.com/o/oauth2/token\",\n" +
            "  \"auth_provider_x509_cert_url\": \"https://www.googleapis.com/oauth2/v1/certs\",\n" +
            "  \"client_x509_cert_url\": \"YOUR_CLIENT_X509_CERT_URL\"\n" +
            "}\n";

    public static void main(String[] args) throws IOException, InterruptedException {
        initFirebaseSDK();
        File root;

        // The dialog opens in the working directory, and cancelling it exits with status 0.
        if (args.length == 0) {

            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));

            int val = chooser.showOpenDialog(null);

            if (val != JFileChooser.APPROVE_OPTION) System.exit(0);
            root = chooser.getSelectedFile();

        } else {
            // If this path is not a readable directory, listf adds nothing and no writes are made.
            root = new File(args[0]);
        }

        ArrayList<File> files = new ArrayList<>();

        listf(root, files);

        for (File file : files) {
            // The check is case-sensitive, so "notes.MD" is skipped.
            if (file.getName().endsWith(".md")) {
                upload(root, file);
            }
        }

        // Waits until the server has taken or refused every write, so that the exit below loses none.
        try {
            Tasks.await(Tasks.whenAll(uploads));
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // onDataChange runs once the node's current value has arrived, and the finally block exits
        // whether or not the sleep is interrupted.
        database.getReference("files/").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    System.exit(0);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // This path shows the message but does not exit, so the main thread stays blocked
                // in join.
                JOptionPane.showConfirmDialog(null, databaseError.getMessage());
            }
        });

        // The SDK's threads are daemons: wait here until the listener's System.exit ends the process.
        Thread.currentThread().join();
    }

    private static void initFirebaseSDK() throws IOException {
        // Service account JSON is read from the file named by GOOGLE_APPLICATION_CREDENTIALS when it
        // is set, else parsed from the in-memory string.
        String credentials = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
        // A named file that cannot be opened throws IOException out of main.
        InputStream serviceAccount = credentials != null ? new FileInputStream(credentials)
                : new ByteArrayInputStream(serviceAccountJson.getBytes(StandardCharsets.UTF_8));
        String databaseUrl = System.getenv("FIREBASE_DATABASE_URL");

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setCredential(FirebaseCredentials.fromCertificate(serviceAccount))
                .setDatabaseUrl(databaseUrl != null ? databaseUrl : "https://YOUR_PROJECT_ID.firebaseio.com")
                .build();

        // This sets up the default app, which getInstance below then uses.
        FirebaseApp.initializeApp(options);

        database = FirebaseDatabase.getInstance();
    }

    /**
     * Adds regular files depth-first into the caller's list and descends into every subdirectory;
     * entries that are neither a file nor a directory are skipped.
     */
    private static void listf(File directory, ArrayList<File> files) {

        // get all the files from a directory
        File[] fList = directory.listFiles();
        // null when the path is not a readable directory
        if (fList == null) return;
        for (File file : fList) {
            if (file.isFile()) {
                files.add(file);
            } else if (file.isDirectory()) {
                listf(file, files);
            }
        }
    }

    private static MDFile convert(File root, File f) throws IOException {
        // Returns null for a directory; main passes only entries that listf found to be files.
        if (f.isDirectory()) return null;

        // The folder relative to root, e.g. root /r and file /r/docs/api/intro.md give "docs/api",
        // using the platform separator.
        String className = relativize(root.getAbsolutePath(), f.getAbsolutePath());

        // Only the last extension is stripped: "a.b.md" gives "a.b", a name with no dot is kept
        // whole, and ".md" gives "".
        int pos = f.getName().lastIndexOf(".");

        // Bytes are decoded as UTF-8.
        MDFile mdfile = new MDFile(pos == -1 ? f.getName() : f.getName().substring(0, pos), new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())), StandardCharsets.UTF_8));

        // Milliseconds since the epoch, or 0 if the time cannot be read.
        mdfile.dateModified = f.lastModified();

        mdfile.className = className;

        return mdfile;
    }

    private static void upload(File root, File f) throws IOException {
        MDFile mdfile = convert(root, f);
        DatabaseReference ref = database.getReference("files/");
        // Key is folder plus name, e.g. "docs/api - intro", with '.', '#', '$', '[' and ']', which a key
        // may not hold, written as %2E, %23, %24, %5B and %5D; the same folder and base name with
        // different extensions overwrite each other.
        String key = mdfile.className + " - " + mdfile.filename;
        // Each write's task is kept so main can wait for all of them before exiting.
        uploads.add(ref.child(key.replace(".", "%2E").replace("#", "%23").replace("$", "%24")
                .replace("[", "%5B").replace("]", "%5D")).setValue(mdfile));
    }

    private static String relativize(final String base, final String path) {
        final Path pathAbsolute = Paths.get(path);

        final Path pathBase = Paths.get(base);

        final Path pathRelative = pathBase.relativize(pathAbsolute);

        Path p = pathRelative.getParent();

        // A file directly in root has a relative path with no parent, so its folder is "" and its
        // key becomes " - name".
        if (p == null) return "";
        return p.toString();
    }
}
