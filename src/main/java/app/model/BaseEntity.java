/*
 * Gives the model classes a shared name and id; id starts at 0.
 */
package app.model;

/**
 * Базовый класс справочника
 */
public class BaseEntity {
    protected String name;
    protected long   id;

    public Long getId() { return id; }
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setId(Long id) { this.id = id; }
}
