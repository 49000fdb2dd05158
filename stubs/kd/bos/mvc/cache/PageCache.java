// Stand-in for the host platform: values a page shares with its worker threads, by page id.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
