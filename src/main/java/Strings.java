import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's text, read from a key=value resource, one pair a line.
 */
public final class Strings {

    private final Hashtable table = new Hashtable();

    /**
     * Reads the text.
     *
     * @param resource Name of the resource.
     */
    public Strings(String resource) {
        InputStream in = getClass().getResourceAsStream(resource);
        if (in == null)
            throw new RuntimeException("Missing " + resource);
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String text = line.toString().trim();
                    int split = text.indexOf('=');
                    if (split > 0)
                        table.put(text.substring(0, split).trim(), text.substring(split + 1).trim());
                    line.setLength(0);
                }
                else if (c != '\r')
                    line.append((char) c);
            } while (c != -1);
            reader.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Gives the text for a key.
     *
     * @param key The key.
     * @return The text.
     */
    public String get(String key) {
        return (String) table.get(key);
    }
}
