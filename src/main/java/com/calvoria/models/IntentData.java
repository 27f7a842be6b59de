/*
 * Describes where a tap leads: an id, a title, a numeric type, a target item id, an action string,
 * an icon and an image URL. It travels between components as a Parcelable, so writeToParcel and
 * the Parcel constructor must use the same field order. The setters let a caller change the title,
 * type, item id or action of an existing target before passing it on.
 */
package com.calvoria.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A navigation target (menu entry, slider or search link, notification). The type follows the
 * navigation table handled by Session.newIntent.
 */
public class IntentData implements Parcelable {
    private int id;
    private String title;
    private int type;
    private int itemId;
    private String action;
    private String icon;
    private String imageUrl;

    /**
     * Leaves every int at 0 and every string null until setters fill them; the icon and the image
     * URL have no setter, so they stay null.
     */
    public IntentData() {
    }

    public IntentData(int id, String title, int type, int itemId, String action, String icon, String imageUrl) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.itemId = itemId;
        this.action = action;
        this.icon = icon;
        this.imageUrl = imageUrl;
    }

    /**
     * Reads in the order writeToParcel uses: int id, title, int type, int itemId, action, icon,
     * imageUrl. Ints and strings are read differently, so a mismatched order puts wrong values
     * into this field and every field after it.
     */
    protected IntentData(Parcel in) {
        id = in.readInt();
        title = in.readString();
        type = in.readInt();
        itemId = in.readInt();
        action = in.readString();
        icon = in.readString();
        imageUrl = in.readString();
    }

    public static final Creator<IntentData> CREATOR = new Creator<IntentData>() {
        @Override
        public IntentData createFromParcel(Parcel in) {
            return new IntentData(in);
        }

        @Override
        public IntentData[] newArray(int size) {
            return new IntentData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeInt(itemId);
        dest.writeString(action);
        dest.writeString(icon);
        dest.writeString(imageUrl);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIcon() {
        return icon;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
