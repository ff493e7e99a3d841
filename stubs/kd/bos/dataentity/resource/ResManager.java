/* Stand-in for the host platform's text resources: it holds no translations, so the text is returned as given. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
