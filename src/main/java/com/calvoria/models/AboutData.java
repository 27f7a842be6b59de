package com.calvoria.models;

import java.util.List;

/**
 * The about screen: company name, tag line and info rows.
 */
public class AboutData {
    private String title;
    private String tag;
    private List<BasicInfo> basicInfo;

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public List<BasicInfo> getBasicInfo() {
        return basicInfo;
    }
}
