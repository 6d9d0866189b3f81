/*
 * Builds EventData from a stack string or an event name. Kinds 0 and 1 use fixed event names and
 * put value under "stack" with a level. Any other kind uses value itself as the event name, with
 * an empty param map.
 */
package aai.telemetry;

import java.util.HashMap;

import track.Event;
import track.EventData;

/**
 * Crash (kind 0), handled exception (kind 1) or plain named event (any other kind)
 */
public final class StackEvent implements Event {
    public final int kind;
    public final String value;

    public StackEvent(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final EventData build() {
        switch (kind) {
            case 0: {
                HashMap params = new HashMap();
                params.put("level", "Crash");
                params.put("stack", value);
                EventData data = new EventData();
                data.name = "sdk_crashed";
                data.params = params;
                // With forceFlush false, trackSync's flushIfNeeded starts an upload only when none
                // is already running.
                data.forceFlush = false;
                return data;
            }
            case 1: {
                HashMap params = new HashMap();
                params.put("level", "Warning");
                params.put("stack", value);
                EventData data = new EventData();
                data.name = "exception_handled";
                data.params = params;
                data.forceFlush = false;
                return data;
            }
            default: {
                // A null value yields the event name "null".
                String name = String.valueOf(value);
                HashMap params = new HashMap();
                EventData data = new EventData();
                data.name = name;
                data.params = params;
                data.forceFlush = false;
                return data;
            }
        }
    }
}
