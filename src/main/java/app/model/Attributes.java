/*
 * Holds a record's title, body, date, read flag and id behind plain accessors, with no parsing or
 * logic of its own.
 */
package app.model;

/**
 * Every field is a boxed type, so each stays null until set. type and objectId have setters but no
 * getters.
 */
public class Attributes {
    private Integer      type;
    private Integer      objectId;

    private Boolean      read;
    private Long         id;

    private String       title;
    private String       body;
    private String       date;

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public Long getId() {

        return id;
    }

    /**
     * Returns the boxed Boolean, so a caller that unboxes it to boolean gets a
     * NullPointerException when read was never set.
     */
    public Boolean isRead() {
        return read;
    }

    public String getTitle() { return title; }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(Integer type) {
        this.type = type;
    }


}
