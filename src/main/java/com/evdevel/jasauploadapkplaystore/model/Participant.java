package com.evdevel.jasauploadapkplaystore.model;

/**
 * One side of a conversation.
 */
public class Participant {
    public String name;
    /** Avatar image. */
    public String image;
    /** Side type, as sent with messages (from_type / to_type). */
    public int type;

    /**
     * type must use the same numbers as MessageParser.fromType, or no message is matched to this
     * side.
     */
    public Participant(String name, String image, int type) {
        this.name = name;
        this.image = image;
        this.type = type;
    }
}
