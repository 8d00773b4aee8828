package com.zensanor.wifirelay.esptouch;

import java.net.InetAddress;

/**
 * <p>
 * The result of {@link IEsptouchTask} to get the task's some info.
 * </p>
 **/
public interface IEsptouchResult {

    /**
     * Get whether the task is success
     *
     * @return whether the task is success
     */
    boolean isSuc();

    /**
     * Get the device's bssid which does a contribute to the task.
     *
     * @return the device's bssid.
     */
    String getBssid();

    /**
     * Get whether the task is cancelled.
     *
     * @return whether the task is cancelled
     */
    boolean isCancelled();

    /**
     * Get the device's InetAddress.
     *
     * @return the device's InetAddress.
     */
    InetAddress getInetAddress();
}
