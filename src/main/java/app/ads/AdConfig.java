/*
 * Holds an ad's id, name, url, description and version, all set once by a constructor and read
 * through getters. There are no setters, so an instance keeps its values after construction.
 */
package app.ads;

public class AdConfig {
    private String id;
    private String name;
    private String url;
    private String description;
    private Integer version;

    /**
     * Leaves url, description and version null by delegating to the five-argument constructor.
     */
    public AdConfig(String id, String name) {
        this(id, name, null, null, null);
    }

    public String getDescription() {
        return description;
    }
    public String getUrl() {
        return url;
    }
    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public Integer getVersion() {return version;}

    public AdConfig(String id, String name, String url, String description, Integer version) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.description = description;
        this.version = version;
    }
}
