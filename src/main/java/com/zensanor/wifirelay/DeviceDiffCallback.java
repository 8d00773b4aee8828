/*
 * Tells DiffUtil how an old and a new device list differ, so the RecyclerView adapter can update
 * only the rows that changed. Rows are matched by MAC address and then compared on their switch,
 * scheduler and device state.
 */
package com.zensanor.wifirelay;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.util.Log;

import com.zensanor.wifirelay.object.Device;

import java.util.List;

public class DeviceDiffCallback extends DiffUtil.Callback {
    List<Device> oldListDevices;
    List<Device> newListDevices;

    public DeviceDiffCallback(List<Device> oldListDevices, List<Device> newListDevices) {
        this.oldListDevices = oldListDevices;
        this.newListDevices = newListDevices;
    }

    @Override
    public int getOldListSize() {
        return oldListDevices.size();
    }

    @Override
    public int getNewListSize() {
        return newListDevices.size();
    }

    /**
     * Two rows are the same device when their MAC addresses match, so a renamed device keeps its
     * row; a null MAC on the old device would throw.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Device oldDevice = this.oldListDevices.get(oldItemPosition);
        Device newDevice = this.newListDevices.get(newItemPosition);
        return oldDevice.getMacAddress().equals(newDevice.getMacAddress());
    }

    /**
     * Only these five fields count, so a change limited to name, Wi-Fi name, firmware or last
     * update leaves the row as it is. The schedule strings must be non-null on the old device,
     * because equals is called on them.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Device oldDevice = this.oldListDevices.get(oldItemPosition);
        Device newDevice = this.newListDevices.get(newItemPosition);
        return oldDevice.buttonState == newDevice.buttonState
                && oldDevice.schedulerState == newDevice.schedulerState
                && oldDevice.schedulerStartAt.equals(newDevice.schedulerStartAt)
                && oldDevice.schedulerStopAt.equals(newDevice.schedulerStopAt)
                && oldDevice.deviceState == newDevice.deviceState;

    }

    /**
     * Logs the button transition and then returns the DiffUtil default of null, so a changed row
     * is rebound in full.
     */
    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Device oldDevice = this.oldListDevices.get(oldItemPosition);
        Device newDevice = this.newListDevices.get(newItemPosition);

        Log.e("UPDATE_LIST","OLD STATE: "+ oldDevice.buttonState +" -> NEW STATE: " + newDevice.buttonState);
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
