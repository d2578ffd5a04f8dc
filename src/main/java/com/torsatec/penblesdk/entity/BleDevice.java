/*
 * Holds the identity and state of one BLE device: scan details, manufacturer and project codes,
 * firmware version, serial number and bind state. The final fields are set once, from explicit
 * values, by copying another instance, or by reading a Parcel in the order writeToParcel writes
 * it. The fields audioChannel, noNsAgc and isOggAudio stay mutable and change only through their
 * setters. Equality and hashing use only manufacturer code, project code, version name and serial
 * number, so name, address or signal strength never make one device look like two.
 */
package com.torsatec.penblesdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsatec.penblesdk.Constants;

import java.util.Locale;
import java.util.Objects;

public class BleDevice implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    private final String name;
    private final String macAddress;
    private final int rssi;
    private final int manufacturerCode;
    private final long projectCode;
    private final String versionType;
    private final int versionCode;
    private final String versionName;
    private final String serialNumber;
    private final int bindInfo;
    private final int portVersion;

    public BleDevice(String name,
                     String macAddress,
                     int rssi,
                     int manufacturerCode,
                     long projectCode,
                     String versionType,
                     int versionCode,
                     String serialNumber,
                     int bindInfo,
                     int portVersion) {
        this.name = name;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.manufacturerCode = manufacturerCode;
        this.projectCode = projectCode;
        this.versionType = versionType;
        this.versionCode = versionCode;
        // versionName is derived once here as versionType followed by versionCode zero-padded to
        // at least four digits. For example, type "V" and code 12 give "V0012", and a code of
        // 12345 keeps all five digits. A null versionType appears as the text null.
        this.versionName = versionType + String.format(Locale.getDefault(), "%04d", versionCode);
        this.serialNumber = serialNumber;
        this.bindInfo = bindInfo;
        this.portVersion = portVersion;
    }

    /**
     * Copies every final field through the source's getters, including the already-built
     * versionName. The three mutable fields are not copied and start at their defaults.
     */
    public BleDevice(BleDevice bleDevice) {
        this.name = bleDevice.getName();
        this.macAddress = bleDevice.getMacAddress();
        this.rssi = bleDevice.getRssi();
        this.manufacturerCode = bleDevice.getManufacturerCode();
        this.projectCode = bleDevice.getProjectCode();
        this.versionType = bleDevice.getVersionType();
        this.versionCode = bleDevice.getVersionCode();
        this.versionName = bleDevice.getVersionName();
        this.serialNumber = bleDevice.getSerialNumber();
        this.bindInfo = bleDevice.getBindInfo();
        this.portVersion = bleDevice.getPortVersion();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. versionName is read as stored, not recomputed.
     */
    protected BleDevice(Parcel in) {
        name = in.readString();
        macAddress = in.readString();
        rssi = in.readInt();
        manufacturerCode = in.readInt();
        projectCode = in.readLong();
        versionType = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        serialNumber = in.readString();
        bindInfo = in.readInt();
        portVersion = in.readInt();
    }

    /**
     * Left out of both constructors, the parcel layout, equals and hashCode, so every new, copied
     * or unparcelled instance starts at 1, false, false.
     */
    private int audioChannel = 1;

    private boolean noNsAgc = false;

    private boolean isOggAudio = false;

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getBindInfo() {
        return bindInfo;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Constants.Manufacturer getManufacturer() {
        return Constants.Manufacturer.find(manufacturerCode);
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public String getName() {
        return name;
    }

    public int getPortVersion() {
        return portVersion;
    }

    public long getProjectCode() {
        return projectCode;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionType() {
        return versionType;
    }

    /**
     * Only bind values 0 and 1 pass; any other value, including negatives, returns false.
     */
    public boolean isBindInfoOk() {
        return bindInfo == 0 || bindInfo == 1;
    }

    /**
     * Compares the full 64-bit project code against one fixed value; no other field is consulted.
     */
    public boolean isJT() {
        return projectCode == 0x00000000000002c4L;
    }

    public boolean isNoNsAgc() {
        return noNsAgc;
    }

    public boolean isOggAudio() {
        return isOggAudio;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public void setNoNsAgc(boolean noNsAgc) {
        this.noNsAgc = noNsAgc;
    }

    public void setOggAudio(boolean oggAudio) {
        isOggAudio = oggAudio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same manufacturer code, project code, version name and serial
        // number are equal even if their name, MAC address, RSSI or bind state differ.
        // Objects.equals lets two null strings match.
        if (this == o) return true;
        if (!(o instanceof BleDevice)) return false;
        BleDevice that = (BleDevice) o;
        return getManufacturerCode() == that.getManufacturerCode() &&
                getProjectCode() == that.getProjectCode() &&
                Objects.equals(getVersionName(), that.getVersionName()) &&
                Objects.equals(getSerialNumber(), that.getSerialNumber());
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal instances always share a hash.
        return Objects.hash(getManufacturerCode(), getProjectCode(), getVersionName(), getSerialNumber());
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "BleDevice{name='%s', macAddress='%s', rssi=%d, manufacturerCode=%d, projectCode=%d, versionName='%s', serialNumber='%s', bindInfo=%d, portVersion=%d}",
                name, macAddress, rssi, manufacturerCode, projectCode, versionName, serialNumber, bindInfo, portVersion);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the Parcel constructor reads back; the mutable audio
        // fields are not part of it.
        dest.writeString(name);
        dest.writeString(macAddress);
        dest.writeInt(rssi);
        dest.writeInt(manufacturerCode);
        dest.writeLong(projectCode);
        dest.writeString(versionType);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(serialNumber);
        dest.writeInt(bindInfo);
        dest.writeInt(portVersion);
    }
}
