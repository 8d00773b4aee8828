/*
 * Immutable value for one ESPTouch outcome: EsptouchTask builds one with success, BSSID and
 * address for each answering device, or one with false, null, null and the cancel flag when
 * nothing answered.
 */
package com.zensanor.wifirelay.esptouch;

import java.net.InetAddress;

/**
 * One outcome of an EsptouchTask: a device that answered, or a failed or cancelled task.
 */
public class EsptouchResult implements IEsptouchResult {
    private final boolean mIsSuc;
    private final String mBssid;
    private final InetAddress mInetAddress;
    private final boolean mIsCancelled;

    /**
     * The BSSID is the device's MAC as twelve lowercase hex digits without separators, as
     * EsptouchTask formats it.
     */
    public EsptouchResult(boolean isSuc, String bssid, InetAddress inetAddress, boolean isCancelled) {
        mIsSuc = isSuc;
        mBssid = bssid;
        mInetAddress = inetAddress;
        mIsCancelled = isCancelled;
    }

    @Override
    public boolean isSuc() {
        return mIsSuc;
    }

    @Override
    public String getBssid() {
        return mBssid;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public InetAddress getInetAddress() {
        return mInetAddress;
    }
}
