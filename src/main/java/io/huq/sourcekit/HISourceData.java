/*
 * Holds one record of device, network, location and SDK fields plus a list of custom event
 * strings, and lets it be passed between Android components as a Parcelable. writeToParcel
 * flattens the fields in a fixed order, and CREATOR rebuilds an instance through the private
 * constructor, which reads them back in that same order, so the two sequences must stay in step.
 */
package io.huq.sourcekit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HISourceData implements Parcelable {

    public String identifier;
    public String advertisingId;
    public String ssid;
    public String bssid;
    public String huqInternal;
    public String date;
    public double latitude;
    public double longitude;
    public int accuracy;
    public String bundleId;
    public String os;
    public String sdkVersion;
    public String apiKey;
    public List<String> customEvents;

    public HISourceData() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the parcel stores values
     * without field names, so adding, removing or reordering a field on one side only would
     * misread every later value.
     */
    private HISourceData(Parcel input) {
        identifier = input.readString();
        advertisingId = input.readString();
        ssid = input.readString();
        bssid = input.readString();
        huqInternal = input.readString();
        date = input.readString();
        latitude = input.readDouble();
        longitude = input.readDouble();
        accuracy = input.readInt();
        bundleId = input.readString();
        os = input.readString();
        sdkVersion = input.readString();
        apiKey = input.readString();

        // A fresh list is created because readList fills an existing list; a null class loader is
        // enough here since the list holds only strings, which the parcel stores without class
        // lookup.
        customEvents = new ArrayList<>();
        input.readList(customEvents, null);
    }

    /**
     * Android finds this public static field by name when unparcelling, so its name and modifiers
     * must stay as they are.
     */
    public static final Parcelable.Creator<HISourceData> CREATOR = new Creator<HISourceData>() {

        @Override
        public HISourceData createFromParcel(Parcel source) {
            return new HISourceData(source);
        }

        @Override
        public HISourceData[] newArray(int size) {
            return new HISourceData[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero tells the framework this parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(advertisingId);
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeString(huqInternal);
        dest.writeString(date);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(accuracy);
        dest.writeString(bundleId);
        dest.writeString(os);
        dest.writeString(sdkVersion);
        dest.writeString(apiKey);
        dest.writeList(customEvents);
    }

    @Override
    public String toString() {
        return "[HISourceData Object]: identifier: " + identifier + ", advertisingId: " +
                advertisingId + ", SSID: " + ssid + ", BSSID: " +
                bssid + ", huqInternal: " + huqInternal + ", date: " +
                date + ", latitude: " + latitude + ", longitude: " +
                longitude + ", accuracy: " + accuracy + ", bundleId: " +
                bundleId + ", os: " + os + ", sdkVersion: " +
                sdkVersion + ", apiKey: " + apiKey + ", customEvents: " +
                customEvents;
    }

}
