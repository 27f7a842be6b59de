/*
 * Holds the request body. Each setter only stores its value, and any field never set stays null.
 * The body is sent to the single endpoint through ApiInterface.
 */
package com.calvoria.api;

import com.calvoria.models.MiscData;
import com.calvoria.models.User;

/**
 * Body of every call: operation (getOp / sendOp), parent (the section), subType and parameters.
 */
public class ServerRequest {
    private String operation;
    private String parent;
    private String subType;
    private User user;
    private MiscData misc;

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setMisc(MiscData misc) {
        this.misc = misc;
    }
}
