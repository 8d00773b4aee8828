package com.zensanor.wifirelay.esptouch;

/**
 * An interface to listener some result of esptouch.
 **/
public interface IEsptouchListener {

    /**
     * Before the end of {@link IEsptouchTask#executeForResults(int)},
     * if one device is connected to the ESP's Soft-AP,
     * this method will be invoked.
     * <p>
     * <b>NOTICE:</b> this method may be invoked several times
     *
     * @param result the result of onEsptouchResultAdded
     */
    void onEsptouchResultAdded(IEsptouchResult result);
}
