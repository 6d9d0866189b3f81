package com.selnera;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One answer of the token server: code 0 when it answered 200, otherwise 1 (not reached) or
 * the HTTP status; status is the HTTP status.
 */
public class HttpResult {
    public int code = 0;
    public int status = 0;
    public Throwable error = null;
    public Map<String, List<String>> headers = Collections.emptyMap();
    public byte[] body = null;
}
