/*
 * Holds one team member's name, job designation and image reference, read through getters only,
 * since nothing here sets them.
 */
package com.calvoria.models;

/**
 * A team member.
 */
public class Member {
    private String memberName;
    private String memberDesignation;
    private String memberImage;

    public String getMemberName() {
        return memberName;
    }

    public String getMemberDesignation() {
        return memberDesignation;
    }

    public String getMemberImage() {
        return memberImage;
    }
}
