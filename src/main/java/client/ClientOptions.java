package client;

import interceptor.RequestInterceptor;

import java.util.ArrayList;
import java.util.List;

/** The settings of one HttpCall: timeout in milliseconds and the interceptors. */
public class ClientOptions {
    public int timeout;
    public List<RequestInterceptor> interceptors = new ArrayList<>();
}
