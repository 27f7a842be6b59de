/*
 * Holds one record for several card kinds, and any one card may leave most of its fields null. It
 * travels as a Parcelable: writeToParcel and the Parcel constructor share one field order, and the
 * tag list crosses as plain platform strings that are rebuilt into Tag objects on reading.
 * platformList is transient and is never written to the Parcel, so a copy rebuilt from one returns
 * "" from getPlatforms until setPlatformList is called again.
 */
package com.calvoria.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A project-like record: a home slide, a portfolio project, a testimonial or a client.
 */
public class Project implements Parcelable {
    private int id;
    private String title;
    private String imageUrl;
    private String buttonText;
    private IntentData intentData;
    private List<Tag> tagList;
    private String delegateName;
    private String delegateDesignation;
    private String delegateImg;
    private String comment;
    private String clientName;
    private String countryName;
    private String referenceUrl;
    /** Platform names shown under a portfolio card; filled by the adapter, not sent. */
    private transient List<String> platformList;

    /**
     * Must mirror writeToParcel field for field. intentData is read with IntentData's class loader
     * so that the nested Parcelable can be found.
     */
    protected Project(Parcel in) {
        id = in.readInt();
        title = in.readString();
        imageUrl = in.readString();
        buttonText = in.readString();
        intentData = in.readParcelable(IntentData.class.getClassLoader());
        // This always yields a non-null tag list, even when the sender had none. writeToParcel
        // writes an empty list for a null tagList, so a null list round-trips as an empty one.
        tagList = new ArrayList<>();
        for (String platform : in.createStringArrayList()) {
            tagList.add(new Tag(platform));
        }
        delegateName = in.readString();
        delegateDesignation = in.readString();
        delegateImg = in.readString();
        comment = in.readString();
        clientName = in.readString();
        countryName = in.readString();
        referenceUrl = in.readString();
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(buttonText);
        dest.writeParcelable(intentData, flags);
        // Flattens the tags to their platform strings, because Tag is not Parcelable. A null
        // tagList is written as an empty list, so the reader's loop never gets null. For example,
        // tags for Android and iOS put the two strings Android and iOS into the Parcel.
        List<String> platforms = new ArrayList<>();
        if (tagList != null) {
            for (Tag tag : tagList) {
                platforms.add(tag.getPlatform());
            }
        }
        dest.writeStringList(platforms);
        dest.writeString(delegateName);
        dest.writeString(delegateDesignation);
        dest.writeString(delegateImg);
        dest.writeString(comment);
        dest.writeString(clientName);
        dest.writeString(countryName);
        dest.writeString(referenceUrl);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public IntentData getIntentData() {
        return intentData;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    public String getDelegateName() {
        return delegateName;
    }

    public String getDelegateDesignation() {
        return delegateDesignation;
    }

    public String getDelegateImg() {
        return delegateImg;
    }

    public String getComment() {
        return comment;
    }

    public String getClientName() {
        return clientName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getReferenceUrl() {
        return referenceUrl;
    }

    public void setPlatformList(List<String> platformList) {
        this.platformList = platformList;
    }

    /**
     * The platforms given to setPlatformList, comma separated ("" when none).
     */
    public String getPlatforms() {
        // For example, a list of Android and iOS gives "Android, iOS", and an empty list gives "".
        return platformList == null ? "" : TextUtils.join(", ", platformList);
    }
}
