/*
 * Holds one displayable entry: the fields it shares with Base plus content, description, score,
 * read state, a label and the Style the list view draws from. Both constructors give every field a
 * non-null default and a fresh Style. Parcel transport writes and reads twenty-two fields in one
 * fixed order, with the type as its string and read as 1 or 0; style is not part of the parcel.
 */
package net.r401.yaruorss.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Item implements Parcelable {
    public Integer id;
    public Integer sourceId;
    public String title;
    public Long date;
    public ListType type;
    public Integer parentId;
    public String author;
    public Integer rank;
    public String summary;
    public Integer position;
    public String link;
    public Integer count;
    public String layout;
    public String column;
    public String searchKey;
    public Integer flags;
    public String description;
    public String content;
    public Integer score;
    public Long timestamp;
    public String label;
    /**
     * Boxed Boolean; the parcel maps it to the int 1 for true and 0 otherwise.
     */
    public Boolean read;
    public Style style;

    public Item() {
        this.id = 0;
        this.sourceId = 0;
        this.title = "";
        // Unlike Base, the date starts at zero, the epoch, while timestamp below records the
        // creation time.
        this.date = 0L;
        this.type = ListType.ARCHIVES;
        this.parentId = 0;
        this.author = "";
        this.rank = 0;
        this.summary = "";
        this.position = 0;
        this.link = "";
        this.description = "";
        this.content = "";
        this.timestamp = System.currentTimeMillis();
        this.layout = "d";
        this.column = "col2";
        this.count = 1;
        this.searchKey = "";
        this.label = "";
        this.flags = 0;
        this.read = false;
        this.score = 0;
        // Each Item gets its own Style, which BIConverter fills in place.
        this.style = new Style();
    }

    public Item(ListType type) {
        this.id = 0;
        this.sourceId = 0;
        this.title = "";
        this.date = 0L;
        this.type = type;
        this.parentId = 0;
        this.author = "";
        this.rank = 0;
        this.summary = "";
        this.position = 0;
        this.link = "";
        this.description = "";
        this.content = "";
        this.timestamp = System.currentTimeMillis();
        this.layout = "d";
        this.column = "col2";
        this.count = 1;
        this.searchKey = "";
        this.label = "";
        this.flags = 0;
        this.read = false;
        this.score = 0;
        this.style = new Style();
    }

    /**
     * Reads in the same order writeToParcel writes; moving one line on either side shifts every
     * later field. style is never read, so an Item built here has a null style until one is
     * assigned.
     */
    public Item(Parcel in) {
        id = in.readInt();
        sourceId = in.readInt();
        title = in.readString();
        date = in.readLong();
        type = ListType.fromValue(in.readString());
        parentId = in.readInt();
        author = in.readString();
        rank = in.readInt();
        summary = in.readString();
        position = in.readInt();
        link = in.readString();
        description = in.readString();
        content = in.readString();
        timestamp = in.readLong();
        column = in.readString();
        layout = in.readString();
        searchKey = in.readString();
        label = in.readString();
        count = in.readInt();
        flags = in.readInt();
        // Any value other than 1 reads as false.
        read = in.readInt() == 1;
        score = in.readInt();
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Integer, Long and Boolean fields are unboxed while writing, so each must be non-null;
     * this.flags is the field, not the parameter that shadows it.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sourceId);
        dest.writeString(title);
        dest.writeLong(date);
        dest.writeString(type.value);
        dest.writeInt(parentId);
        dest.writeString(author);
        dest.writeInt(rank);
        dest.writeString(summary);
        dest.writeInt(position);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeString(content);
        dest.writeLong(timestamp);
        dest.writeString(column);
        dest.writeString(layout);
        dest.writeString(searchKey);
        dest.writeString(label);
        dest.writeInt(count);
        dest.writeInt(this.flags);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(score);
    }
}
