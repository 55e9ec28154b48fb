package com.fenlatra.diwane.model;

/**
 * One row of the book tree: a book or section (type 0) or a poem (any other type). A top-level
 * book has parent 0. Two books are equal when their ids are.
 */
public class Book {
    private int id;
    private String name;
    private String nameTranscription;
    private String subtitle;
    private String subtitleTranscription;
    private int type;
    private int parent;

    public Book(int id, String name, String nameTranscription, String subtitle,
                String subtitleTranscription, int type, int parent) {
        this.id = id;
        this.name = name;
        this.nameTranscription = nameTranscription;
        this.subtitle = subtitle;
        this.subtitleTranscription = subtitleTranscription;
        this.type = type;
        this.parent = parent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameTranscription() {
        return nameTranscription;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleTranscription() {
        return subtitleTranscription;
    }

    public int getType() {
        return type;
    }

    public int getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Book && ((Book) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
