/*
 * Holds an event name and a param map and turns them into EventData. The map is copied into a new
 * HashMap, so later changes to the caller's map don't alter the built data.
 */
package aai.telemetry;

import java.util.HashMap;
import java.util.Map;

import track.Event;
import track.EventData;

/**
 * Track event that has extra params
 */
public final class EventWithParams implements Event {

    public final int kind;
    public final String name;
    public final Map<String, Object> params;

    public EventWithParams(String name, Map<String, Object> params, int kind) {
        this.kind = kind;
        this.name = name;
        this.params = params;
    }

    @Override
    public final EventData build() {
        // A null name becomes the string "null" rather than failing.
        String eventName = String.valueOf(name);
        HashMap<String, Object> paramsCopy = new HashMap<>();
        // putAll throws NullPointerException when params is null.
        paramsCopy.putAll(params);
        EventData eventData = new EventData();
        eventData.name = eventName;
        eventData.params = paramsCopy;
        eventData.forceFlush = false;
        return eventData;
    }
}
