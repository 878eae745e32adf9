/*
 * Maps header names to values in insertion order. Adding a name again replaces its value but keeps
 * its first position.
 */
package appnet.hstp;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 服务头：名称与值的对
 */
public class ServiceHeaders {
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    /**
     * Returns the map's live key view.
     */
    public Set<String> getHeaderNames() {
        return headers.keySet();
    }
}
