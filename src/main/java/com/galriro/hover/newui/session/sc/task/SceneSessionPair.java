/*
 * Parcelable record of a scene type, timestamp and session name; CREATOR rebuilds it through the
 * Parcel constructor.
 */
package com.galriro.hover.newui.session.sc.task;

import android.os.Parcel;
import android.os.Parcelable;

public class SceneSessionPair implements Parcelable {
    public long timestamp;// 时间戳

    public int sceneType;        // 场景类型
    public String sessionName;   // session name

    public SceneSessionPair() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sceneType);
        dest.writeLong(this.timestamp);
        dest.writeString(this.sessionName);
    }

    protected SceneSessionPair(Parcel in) {
        this.sceneType = in.readInt();
        this.timestamp = in.readLong();
        this.sessionName = in.readString();
    }

    public static final Creator<SceneSessionPair> CREATOR = new Creator<SceneSessionPair>() {
        @Override
        public SceneSessionPair createFromParcel(Parcel source) {
            return parse(source);
        }

        @Override
        public SceneSessionPair[] newArray(int size) {
            return allocate(size);
        }

        // createFromParcel and newArray only forward to these two helpers.
        public SceneSessionPair parse(Parcel source) {
            return new SceneSessionPair(source);
        }

        public SceneSessionPair[] allocate(int size) {
            return new SceneSessionPair[size];
        }
    };
}
