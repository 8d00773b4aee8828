/*
 * Shows device detail cards with name, MAC, SSID, firmware version and last update. Taps on each
 * card's delete and firmware-update buttons go to a DelegateListener as the row's adapter
 * position. updateDevices refills the list in place and redraws every row.
 */
package com.zensanor.wifirelay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensanor.wifirelay.R;
import com.zensanor.wifirelay.database.DBHandler;
import com.zensanor.wifirelay.object.Device;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> {
    Context ctx;
    List<Device> listDevice;
    DBHandler db;
    public DelegateListener listener;


    public DeviceAdapter(Context ctx, List<Device> listDevice, DelegateListener listener) {
        this.ctx = ctx;
        db = new DBHandler(ctx);
        this.listDevice = listDevice;
        this.listener = listener;
    }

    /**
     * Keeps the same list object bound to the adapter. Passing listDevice itself would leave it
     * empty, since clear runs before addAll.
     */
    public void updateDevices(List<Device> listDeviceNews) {
        listDevice.clear();
        listDevice.addAll(listDeviceNews);
        notifyDataSetChanged();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardrow_device, parent, false);
        return new DeviceAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Device device = listDevice.get(position);

        holder.tvDeviceName.setText(device.getDeviceName());
        holder.tvMacAddress.setText("MAC: " + device.getMacAddress());
        holder.tvWiFiName.setText("SSID: " + device.getWiFiName());
        // The firmware value gets a fixed ".0" suffix, so a value of 3 shows as "Phiên bản: 3.0"
        // followed by the last update in parentheses.
        holder.tvFirmwareVer.setText("Phiên bản: " + device.getFirmwareVer() + ".0 (cập nhật " + device.getLastUpdate() + ")");

    }


    @Override
    public int getItemCount() {
        return listDevice.size();
    }

    /**
     * The adapter only supplies the position, which indexes listDevice; the host decides what
     * delete and update do.
     */
    public interface DelegateListener {
        void updatePerformClick(int position);

        void delPerformClick(int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName, tvMacAddress, tvWiFiName, tvFirmwareVer;
        ImageView btnDel, btnUpdateFirmware;


        public MyViewHolder(View view) {
            super(view);
            btnDel = view.findViewById(R.id.btn_del_device);
            btnUpdateFirmware = view.findViewById(R.id.btn_update_firmware);
            tvDeviceName = view.findViewById(R.id.tv_device_name);
            tvMacAddress = view.findViewById(R.id.tv_mac_address);
            tvWiFiName = view.findViewById(R.id.tv_wifi_name);
            tvFirmwareVer = view.findViewById(R.id.tv_firmware_ver);


            // The position is read at click time, so it reflects inserts and removals made since
            // the bind. It is RecyclerView.NO_POSITION when the row is no longer in the data.
            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.delPerformClick(getAdapterPosition());
                }
            });

            btnUpdateFirmware.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.updatePerformClick(getAdapterPosition());
                }
            });


        }
    }
}
