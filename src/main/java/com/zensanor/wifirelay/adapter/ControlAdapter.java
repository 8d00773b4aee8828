/*
 * Binds a list of devices to control cards showing the name, online status, a power switch, and a
 * schedule switch with start and stop times. Every card control reports to one
 * AdapterView.OnItemClickListener, passing the control's view, the row's adapter position and the
 * view id. The receiver therefore tells controls apart by id and finds the device by position.
 * updateDevices replaces the list through a DiffUtil pass, so rows get granular insert, remove,
 * move and change notifications instead of a full refresh.
 */
package com.zensanor.wifirelay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zensanor.wifirelay.DeviceDiffCallback;
import com.zensanor.wifirelay.R;
import com.zensanor.wifirelay.object.Device;

import java.util.List;

import me.panpf.switchbutton.SwitchButton;

public class ControlAdapter extends RecyclerView.Adapter<ControlAdapter.DeviceViewHolder> {
    Context ctx;
    /**
     * The same object the constructor received; updateDevices mutates it in place rather than
     * replacing the reference.
     */
    List<Device> listDevice;
    AdapterView.OnItemClickListener listener;

    public ControlAdapter(Context ctx, List<Device> listDevice, AdapterView.OnItemClickListener listener) {
        this.ctx = ctx;
        this.listDevice = listDevice;
        this.listener = listener;

    }


    /**
     * The diff must be computed against the old contents, so the list is replaced only after
     * calculateDiff. The new list must not be listDevice itself, because clear would empty it
     * before addAll.
     */
    public void updateDevices(List<Device> listDeviceNews) {
        final DeviceDiffCallback diffCallback = new DeviceDiffCallback(this.listDevice, listDeviceNews);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        diffResult.dispatchUpdatesTo(this);
        this.listDevice.clear();
        this.listDevice.addAll(listDeviceNews);
    }

    /**
     * One callback per card control: taps on the start and stop labels, and changes to the
     * schedule and power switches with their new checked value.
     */
    public interface DelegateListener {
        void startAtPerformClick(Device device);

        void stopAtPerformClick(Device device);

        void schedulePerformChange(Device device, boolean isChecked);

        void switchPerformChange(Device device, boolean isChecked);
    }


    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardrow_control, parent, false);
        return new ControlAdapter.DeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        // Holders are recycled, so each bind resets every view property in order: online defaults
        // first, then schedule and power state, then the offline block, which overrides them.
        Device device = listDevice.get(position);

        /* Nếu thiết bị hoạt động*/
        holder.ivStatus.setImageDrawable(ctx.getResources().getDrawable(R.drawable.online));
        // Re-enables controls that an earlier bind of an offline device may have disabled on this
        // recycled holder.
        holder.switchButton.setEnabled(true);
        holder.switchScheduleState.setEnabled(true);

        holder.ivDeviceIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.device_on));
        holder.tvDeviceName.setText(device.getDeviceName());

        holder.switchButton.setChecked(device.buttonState);
        holder.switchScheduleState.setChecked(device.schedulerState);

        holder.tvStartAt.setText(ctx.getResources().getString(R.string.LABEL_START_AT) + " " + device.schedulerStartAt);
        holder.tvStopAt.setText(ctx.getResources().getString(R.string.LABEL_STOP_AT) + " " + device.schedulerStopAt);

        // Start and stop labels are enabled and orange only while the schedule is on; otherwise
        // they are disabled and grey.
        if (device.schedulerState) {
            holder.tvStartAt.setEnabled(true);
            holder.tvStopAt.setEnabled(true);
            holder.tvStartAt.setTextColor(Color.parseColor("#e68a00"));
            holder.tvStopAt.setTextColor(Color.parseColor("#e68a00"));
        } else {
            holder.tvStartAt.setEnabled(false);
            holder.tvStopAt.setEnabled(false);
            holder.tvStartAt.setTextColor(Color.parseColor("#818181"));
            holder.tvStopAt.setTextColor(Color.parseColor("#818181"));
        }

        if (device.buttonState) {
            holder.switchButton.setText("ON");
            holder.switchButton.setTextColor(Color.parseColor("#00b8d4"));
            holder.ivDeviceIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.device_on));
        } else {
            holder.switchButton.setText("OFF");
            holder.switchButton.setTextColor(Color.parseColor("#414141"));
            holder.ivDeviceIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.device_off));
        }


        // Placed last so it overrides everything above. Example: deviceState false with
        // buttonState true first sets text ON and icon device_on, then ends with the offline
        // label, both switches disabled and the device_disabled icon.
        if (!device.deviceState) {
            /* Nếu thiết bị ngoại tuyến*/
            holder.switchButton.setText("Ngoại tuyến");
            holder.ivStatus.setImageDrawable(ctx.getResources().getDrawable(R.drawable.offline));
            holder.switchButton.setEnabled(false);
            holder.switchScheduleState.setEnabled(false);

            holder.ivDeviceIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.device_disabled));
            holder.switchButton.setTextColor(Color.parseColor("#818181"));

            holder.tvStartAt.setEnabled(false);
            holder.tvStopAt.setEnabled(false);
            holder.tvStartAt.setTextColor(Color.parseColor("#818181"));
            holder.tvStopAt.setTextColor(Color.parseColor("#818181"));
        }


    }


    @Override
    public int getItemCount() {
        return listDevice.size();
    }

    /**
     * Listens to its own switches and time labels and forwards each event with getAdapterPosition
     * read at event time, which is RecyclerView.NO_POSITION if the row has left the data.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        TextView tvDeviceName;
        AppCompatImageView ivStatus, ivDeviceIcon;
        SwitchButton switchButton;
        Switch switchScheduleState;
        TextView tvStartAt, tvStopAt;

        public DeviceViewHolder(View view) {
            super(view);

            switchButton = view.findViewById(R.id.switch_button);
            tvDeviceName = view.findViewById(R.id.tv_device_name);
            ivStatus = view.findViewById(R.id.iv_status);
            ivDeviceIcon = view.findViewById(R.id.iv_device_icon);
            tvStartAt = view.findViewById(R.id.tv_start_at);
            tvStopAt = view.findViewById(R.id.tv_stop_at);
            switchScheduleState = view.findViewById(R.id.switch_scheduler_state);

            switchButton.setOnCheckedChangeListener(this);
            switchScheduleState.setOnCheckedChangeListener(this);
            tvStartAt.setOnClickListener(this);
            tvStopAt.setOnClickListener(this);

        }


        @Override
        public void onClick(View view) {
            // adapterView is null because the event comes from a card view, not an AdapterView;
            // the id argument carries the view id, tv_start_at or tv_stop_at.
            listener.onItemClick(null, view, getAdapterPosition(), view.getId());
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Both the power and schedule switches arrive here, told apart by id. The new checked
            // value b is not forwarded, so a receiver that needs it must read it from
            // compoundButton.
            listener.onItemClick(null, compoundButton, getAdapterPosition(), compoundButton.getId());
        }
    }
}
