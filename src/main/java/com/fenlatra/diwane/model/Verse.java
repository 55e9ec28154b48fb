/*
 * Mutable data holder for one verse, made up of its id, book id, Arabic text and order, plus an
 * optional transcription and book name. The two constructors differ only in whether they set the
 * transcription.
 */
package com.fenlatra.diwane.model;

public class Verse {
    private int id;
    private int bookId;
    private String text_arabic;
    private int order;
    /**
     * Null when built with the four-argument constructor, until setTranscription is called.
     */
    private String transcription;
    /**
     * No constructor sets this, so it stays null until setBookname is called.
     */
    private String bookname;

    public Verse(int id, int bookId, String text_arabic, int order) {
        this.id = id;
        this.bookId = bookId;
        this.text_arabic = text_arabic;
        this.order = order;
    }

    public Verse(int id, int bookId, String text_arabic, int order,String transcription) {
        this.id = id;
        this.bookId = bookId;
        this.text_arabic = text_arabic;
        this.order = order;
        this.transcription = transcription;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getText_arabic() {
        return text_arabic;
    }

    public void setText_arabic(String text_arabic) {
        this.text_arabic = text_arabic;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }
}
