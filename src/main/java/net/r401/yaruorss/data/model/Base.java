/*
 * Carries the options that describe one list or entry, and moves them between Android components
 * as a Parcelable. The three plain constructors set defaults for all nineteen fields and differ
 * only in type and title. The full constructor takes the type as its string value and resolves it
 * with ListType.fromValue, which copy() relies on to duplicate an instance. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them.
 */
package net.r401.yaruorss.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/*

Parcelable container for passing options

 */

public class Base implements Parcelable {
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
    public Integer version;
    public String query;
    public Integer flags;
    public String layout;
    public String column;
    public Integer order;
    public Integer state;

    /**
     * Defaults: layout "d", column "col2" and count 1, which formatTitle treats as no count to
     * show.
     */
    public Base() {
        this.id = 0;
        this.sourceId = 0;
        this.title = "";
        // date is stamped with the current time in milliseconds, unlike Item(), whose date starts
        // at zero.
        this.date = System.currentTimeMillis();
        this.type = ListType.ARCHIVES;
        this.parentId = 0;
        this.author = "";
        this.rank = 0;
        this.summary = "";
        this.position = 0;
        this.link = "";
        this.layout = "d";
        this.column = "col2";
        this.count = 1;
        this.version = 1;
        this.query = "";
        this.flags = 0;
        this.order = 0;
        this.state = 0;
    }

    public Base(ListType type) {
        this.id = 0;
        this.sourceId = 0;
        this.title = "";
        this.date = System.currentTimeMillis();
        this.type = type;
        this.parentId = 0;
        this.author = "";
        this.rank = 0;
        this.summary = "";
        this.position = 0;
        this.link = "";
        this.layout = "d";
        this.column = "col2";
        this.count = 1;
        this.version = 1;
        this.query = "";
        this.flags = 0;
        this.order = 0;
        this.state = 0;
    }

    public Base(ListType type, String title) {
        this.id = 0;
        this.sourceId = 0;
        this.title = title;
        this.date = System.currentTimeMillis();
        this.type = type;
        this.parentId = 0;
        this.author = "";
        this.rank = 0;
        this.summary = "";
        this.position = 0;
        this.link = "";
        this.layout = "d";
        this.column = "col2";
        this.count = 1;
        this.version = 1;
        this.query = "";
        this.flags = 0;
        this.order = 0;
        this.state = 0;
    }


    /**
     * type arrives as its string value; an unknown string becomes ListType.NULL rather than
     * failing.
     */
    public Base(int id, int sourceId, String title, long date, String type, int parentId, String author, int rank, String summary, int position, String link, String column, String layout, int count, int version, String query, int flags, int order, int state) {
        this.id = id;
        this.sourceId = sourceId;
        this.title = title;
        this.date = date;
        this.type = ListType.fromValue(type);
        this.parentId = parentId;
        this.author = author;
        this.rank = rank;
        this.summary = summary;
        this.position = position;
        this.link = link;
        this.column = column;
        this.layout = layout;
        this.count = count;
        this.version = version;
        this.query = query;
        this.flags = flags;
        this.order = order;
        this.state = state;
    }

    /**
     * Boxed fields are unboxed into the int and long parameters, so a null numeric field throws
     * NullPointerException here; type goes out as its value and comes back as the same constant.
     */
    public final Base copy() {
        return new Base(id, sourceId, title, date, type.value, parentId, author, rank, summary, position, link, column, layout, count, version, query, flags, order, state);
    }

    public Base(Parcel in) {
        id = in.readInt();
        sourceId = in.readInt();
        title = in.readString();
        date = in.readLong();
        // The type travels as its string value, and the receiving side maps it back with
        // fromValue.
        type = ListType.fromValue(in.readString());
        parentId = in.readInt();
        author = in.readString();
        rank = in.readInt();
        summary = in.readString();
        position = in.readInt();
        link = in.readString();
        column = in.readString();
        layout = in.readString();
        count = in.readInt();
        version = in.readInt();
        query = in.readString();
        flags = in.readInt();
        order = in.readInt();
        state = in.readInt();
    }

    public static final Creator<Base> CREATOR = new Creator<Base>() {
        @Override
        public Base createFromParcel(Parcel in) {
            return new Base(in);
        }

        @Override
        public Base[] newArray(int size) {
            return new Base[size];
        }
    };

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * this.flags names the field, since the parameter of the same name shadows it; Integer and
     * Long fields are unboxed for writeInt and writeLong, so each must be non-null when writing.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Constructorと同じ順番でなければならない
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
        dest.writeString(column);
        dest.writeString(layout);
        dest.writeInt(count);
        dest.writeInt(version);
        dest.writeString(query);
        dest.writeInt(this.flags);
        dest.writeInt(order);
        dest.writeInt(state);
    }
}
