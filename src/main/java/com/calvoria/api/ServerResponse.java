/*
 * Holds one server reply. Any field the body lacks stays null, so callers check the array they
 * asked for before using it, as ClientsFragment does with getProjects. Only getResult substitutes
 * a default.
 */
package com.calvoria.api;

import com.calvoria.models.AboutData;
import com.calvoria.models.ConfigData;
import com.calvoria.models.FabData;
import com.calvoria.models.IntentData;
import com.calvoria.models.ItemData;
import com.calvoria.models.LangData;
import com.calvoria.models.Member;
import com.calvoria.models.Project;
import com.calvoria.models.SearchData;
import com.calvoria.models.SocialData;

/**
 * The server's answer: result "success" (else message says why) and the part the request asked
 * for.
 */
public class ServerResponse {
    private String result;
    private String message;
    private SearchData[] searchData;
    private Project[] projects;
    private ItemData[] items;
    private ItemData item;
    private FabData[] fab;
    private Member[] members;
    private SocialData social;
    private AboutData aboutData;
    private ConfigData[] config;
    private IntentData[] menu;
    private LangData[] languages;

    /** A body without a result is no success: it reads as "" and is shown as a failure. */
    public String getResult() {
        return result != null ? result : "";
    }

    /**
     * May be null. Callers then fall back to their own error text.
     */
    public String getMessage() {
        return message;
    }

    public SearchData[] getSearchData() {
        return searchData;
    }

    public Project[] getProjects() {
        return projects;
    }

    public ItemData[] getItems() {
        return items;
    }

    public ItemData getItem() {
        return item;
    }

    public FabData[] getFab() {
        return fab;
    }

    public Member[] getMembers() {
        return members;
    }

    public SocialData getSocial() {
        return social;
    }

    public AboutData getAboutData() {
        return aboutData;
    }

    public ConfigData[] getConfig() {
        return config;
    }

    public IntentData[] getMenu() {
        return menu;
    }

    public LangData[] getLanguages() {
        return languages;
    }
}
