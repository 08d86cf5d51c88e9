/*
 * Groups title, length, an int server, a list of link strings, cookie and userAgent, and moves
 * them through an Android Parcel. The Parcel constructor reads them back in exactly the order
 * writeToParcel writes them.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Link implements Parcelable{
    public String title;
    public long length;
    public int server;
    public ArrayList<String> links;
    public String cookie;
    public String userAgent;

    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    public Link() {

    }

    protected Link(Parcel in) {
        title = in.readString();
        length = in.readLong();
        server = in.readInt();
        // createStringArrayList pairs with writeStringList, reading a count and then each string;
        // a null list comes back as null rather than empty.
        links = in.createStringArrayList();
        cookie = in.readString();
        userAgent = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(length);
        dest.writeInt(server);
        dest.writeStringList(links);
        dest.writeString(cookie);
        dest.writeString(userAgent);
    }
}
