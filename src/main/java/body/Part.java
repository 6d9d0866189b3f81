package body;

/** One form-data part: field name, file name, content type and data. */
public class Part {
    public final String name;
    public final String fileName;
    public final String contentType;
    public final byte[] data;

    public Part(String name, String fileName, String contentType, byte[] data) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }
}
