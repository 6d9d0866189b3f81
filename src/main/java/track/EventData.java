package track;

import java.util.HashMap;

/**
 * One tracked event: its name, its params, and whether storing it forces an upload.
 */
public class EventData {
    public String name;
    public HashMap<String, Object> params;
    public boolean forceFlush;
}
