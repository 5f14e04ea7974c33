/*
 * A plain holder of a code and a display name, with no logic of its own.
 */
package com.milador.musicplayalong.user.api.entity;

/**
 * A type of question the contact form offers: its code and the name the spinner shows.
 */
public class ContactUsQuestType {
    private String code;
    private String name;

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
