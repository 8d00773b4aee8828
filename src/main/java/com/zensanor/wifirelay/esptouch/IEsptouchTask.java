package com.zensanor.wifirelay.esptouch;

import java.util.List;

/**
 * The interface for esptouch task.
 * The task design for running in background thread is recommended.
 **/
public interface IEsptouchTask {

    /**
     * Interrupt the Esptouch task when User tap back or close the Esptouch progress dialog
     */
    void interrupt();

    /**
     * Attach the listener to the task.
     * you must invoked this method before the task is started.
     *
     * @param esptouchListener the esptouch listener
     */
    void setEsptouchListener(IEsptouchListener esptouchListener);

    /**
     * Execute the esptouch task and return the esptouch result.
     * This method must not run in UI Main Thread.
     *
     * @return the esptouch result
     * @throws RuntimeException if user calls this method in Main Thread
     */
    IEsptouchResult executeForResult() throws RuntimeException;

    /**
     * Execute the esptouch task and return the esptouch results.
     * This method must not run in UI Main Thread.
     *
     * @param expectTaskResultCount the expect result count.
     *                              <p>
     *                              <em><b>Attention:</b></em>
     *                              If you set the expectTaskResultCount <= 0
     *                              or more than the count of the device you have ever seen,
     *                              it will wait until all the devices you have seen have been responded.
     * @return the esptouch result
     * @throws RuntimeException if user calls this method in Main Thread
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException;

    /**
     * Whether the task is cancelled
     *
     * @return whether the task is cancelled
     */
    boolean isCancelled();
}
