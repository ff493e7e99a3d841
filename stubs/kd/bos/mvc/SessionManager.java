/* Stand-in for the host platform's session: the views of the pages open in it, which the host adds and removes. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public Map<String, IFormView> getViews() {
        return views;
    }
}
