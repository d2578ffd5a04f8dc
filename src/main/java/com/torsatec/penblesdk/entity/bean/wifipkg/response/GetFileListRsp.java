/*
 * Collects a device file list that can span several type 11 packets. The constructor reads uid,
 * status and count from the first packet and starts an empty list. findMoreFiles appends the
 * fixed-size file records that follow the JSON section. For each later packet, refreshPkgHead must
 * run before findMoreFiles on the same bytes, because findMoreFiles reads the json, totalLength
 * and dataLength left by the most recent parse.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetFileListRsp extends BaseRspPkgBean{
    private long uid;
    private int status;
    /**
     * Stays 0 when no packet has carried a "count" key.
     */
    private int count =0;

    private ArrayList<BleFile> fileList;

    public GetFileListRsp(byte[] bytes) {
        super(bytes);
        try {
            if (json != null) {
                if (json.has("uid")) {
                    uid = json.getLong("uid");
                }
                if (json.has("status")) {
                    status = json.getInt("status");;
                }
                if (json.has("count")) {
                    count = json.getInt("count");
                }
            }
            // Created outside the json check, so the list exists even when the first packet's JSON
            // could not be parsed.
            fileList = new ArrayList<>();
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public void findMoreFiles(byte[] bytes) {
        try {
            if (json != null) {
                if (json.has("offset")) {
                    // A packet is appended only when its offset equals the number of files already
                    // held; a resent packet with offset 0 after five files are loaded is skipped,
                    // and a packet without an "offset" key adds nothing.
                    int offset = json.getInt("offset");
                    if (offset == fileList.size()) {
                        // Record bytes are what remains of totalLength after the JSON section and
                        // 8 header bytes; totalLength 68 with dataLength 30 gives 30 bytes, or
                        // three 10-byte records.
                        long filesLength = totalLength - dataLength - 8L;
                        if (filesLength < 0 || filesLength > bytes.length - 8L - dataLength) {
                            throw new Exception(typeName + " pkgBytes len:" + filesLength + " Mismatch data length");
                        }
                        byte[] filesBytes = new byte[(int) filesLength];
                        System.arraycopy(bytes, 8 + dataLength, filesBytes, 0, filesBytes.length);
                        int index = 0;
                        // Each record is 10 bytes: a 4-byte unsigned timestamp, a 4-byte unsigned
                        // size and a 2-byte attribute, read in that order.
                        while (index < filesBytes.length) {
                            long serverTimestamp = TntBleCommUtils.getInstance().readUInt32(filesBytes, index);
                            index += 4;
                            long size = TntBleCommUtils.getInstance().readUInt32(filesBytes, index);
                            index += 4;
                            int attribute = TntBleCommUtils.getInstance().readUInt16(filesBytes, index);
                            index += 2;
                            BleFile bleFile = new BleFile(serverTimestamp, size,0,attribute);
                            fileList.add(bleFile);
                        }
                    }
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public int getCount() {
        return count;
    }

    public ArrayList<BleFile> getFileList() {
        return fileList;
    }

    public int getStatus() {
        return status;
    }

    public long getUid() {
        return uid;
    }


    /**
     * Re-parses header and JSON into this object, replacing totalLength, dataLength and json; uid,
     * status and count change only for keys present in the new JSON, and the file list is left as
     * it is.
     */
    public void refreshPkgHead(byte[] bytes) {
        try {
            parsePackage(bytes);
            if (json != null) {
                if (json.has("uid")) {
                    uid = json.getLong("uid");
                }
                if (json.has("status")) {
                    status = json.getInt("status");;
                }
                if (json.has("count")) {
                    count = json.getInt("count");
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        // Prints the list size rather than its contents.
        return String.format(Locale.getDefault(),"GetFileListRsp{uid=%d, status=%d, count=%d, fileListSize=%d} %s",
                uid,status,count,fileList.size(),super.toString()
                );
    }

    @Override
    public int getBleConfirmType() {
        return 11;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
