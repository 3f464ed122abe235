package app.model;

/**
 * Every field is a boxed type, so each stays null until set. rank and weight have setters but no
 * getters.
 */
public class Attributes {
    private Integer      rank;
    private Integer      weight;

    private Boolean      enabled;
    private Long         timestamp;

    private String       label;
    private String       title;
    private String       subtitle;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Long getTimestamp() {

        return timestamp;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getLabel() { return label; }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }


}
