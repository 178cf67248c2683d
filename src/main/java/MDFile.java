/**
 * Carries one markdown file's base name, folder path, text and modification time for upload.
 */
public class MDFile {
    public long dateModified;
    public String contents, filename, className;

    public MDFile(String name, String text) {
        this.filename = name;
        this.contents = text;
    }
}
