/*
 * Holds the update flag, version and message, and is Parcelable so it can be placed in an Intent
 * or Bundle. ActivitySetting compares updateVersion with the installed version name to label the
 * current build as the latest. The inherited result string and save time are not written to the
 * parcel, so they come back empty after unparceling.
 */
package kr.co.mk.mbntv.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionInfo extends BaseResponseData implements Parcelable {

    private int updateFlag;
    private String updateVersion;
    private String updateMessage;

    public VersionInfo() {

    }

    /**
     * Reads in the exact order writeToParcel writes (int flag, version string, message string);
     * adding a field means changing both methods in the same position.
     */
    public VersionInfo(Parcel in) {
        updateFlag = in.readInt();
        updateVersion = in.readString();
        updateMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(updateFlag);
        dest.writeString(updateVersion);
        dest.writeString(updateMessage);
    }

    public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
        @Override
        public VersionInfo createFromParcel(Parcel in) {
            return new VersionInfo(in);
        }

        @Override
        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };

    public int getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

}
