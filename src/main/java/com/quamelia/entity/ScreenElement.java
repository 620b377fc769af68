/*
 * Mutable data holder for one menu row, with a getter and setter per field and no logic of its
 * own. Every String field is null and isProtected is false until a setter runs. A test fills one
 * by hand, giving it a title, type url and an address in typeExtra, and passes it to handleEvent.
 */
package com.quamelia.entity;

public class ScreenElement {

    private String title;
    private String type;
    private String typeExtra;
    private String icon;
    private boolean isProtected;
    private String customProperty;
    /**
     * Kept as a String, so no parsing or range check happens in this class.
     */
    private String counter;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public void setTypeExtra(String typeExtra) {
        this.typeExtra = typeExtra;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public String getCustomProperty() {
        return customProperty;
    }

    public void setCustomProperty(String customProperty) {
        this.customProperty = customProperty;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }
}
