/* Stand-in for the host platform's ISV (developer) information of the environment. */
package kd.bos.entity;

public class ISVInfo {
    private final String id;
    private final String type;

    public ISVInfo(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
