package com.calvoria.models;

/**
 * The request's extra parameters: search, paging, category and item for the lists, and the
 * contact form fields (misc.message also carries the old token of sendOp token).
 */
public class MiscData {
    private String searchq;
    private int page;
    private int catid;
    private int item_id;
    private String name;
    private String email;
    private String phone;
    private String message;

    public void setSearchq(String searchq) {
        this.searchq = searchq;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setCatid(int catid) {
        this.catid = catid;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
