/*
 * Backs a list of OBD channels in which each row has a check box that adds the channel to, or
 * removes it from, a fixed-size selection, and a button that reads the channel's current value
 * once on a background thread. The selection is an array of channel IDs in which 0 marks an empty
 * slot. setChannelChecked edits that array, then pruneSelection drops IDs missing from the channel
 * list and moves empty slots to the end. Labels, units and values come from the OBD object held by
 * OurApp, which is looked up again each time it is needed.
 */
package com.obmeno.trackaddict;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import app.hpt.AppUtils;
import core.OBD;

public class ChannelAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * Channel IDs shown one per row in this order; a row position indexes this array directly.
     */
    private long[] channels = null;
    /**
     * Fixed-length selection whose length caps how many channels can be picked. A 0 entry is an
     * unused slot, so a channel ID of 0 is never counted as selected.
     */
    private long[] selected = null;
    /**
     * Set on the UI thread when a value read starts and cleared by the worker thread when it ends,
     * so at most one read runs at a time.
     */
    private boolean requestInProgress = false;

    /**
     * Both arrays are cloned, so both must be non-null, and later edits by the caller do not reach
     * the adapter. Pruning here drops stale IDs before the first row is drawn.
     */
    public ChannelAdapter(final Context ctx, final long[] theChannels, final long[] selectedChannels) {
        context = ctx;
        channels = theChannels.clone();
        selected = selectedChannels.clone();
        pruneSelection();
    }

    /**
     * Adds channels[index] to the selection or removes it. With a zero-length selection nothing
     * can be stored, so the call returns without change.
     */
    private void setChannelChecked(final int index, final boolean checked) {
        if ((channels == null) || (index < 0) || (index >= channels.length) || (selected == null) || (selected.length <= 0)) {
            return;
        }

        final long channel = channels[index];
        int selIndex = -1;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == channel) {
                selIndex = i;
                break;
            }
        }

        // Checking an already selected channel changes nothing. Otherwise the first 0 slot is
        // used. When no slot is free, the oldest entry at index 0 is dropped by shifting left,
        // e.g. [A,B,C] plus D gives [B,C,D].
        if (checked) {
            if (selIndex < 0) {
                int freeSlot = -1;
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i] == 0) {
                        freeSlot = i;
                        break;
                    }
                }

                if (freeSlot < 0) {
                    for (int i = 0; (i + 1) < selected.length; i++) {
                        selected[i] = selected[i + 1];
                    }
                    freeSlot = selected.length - 1;
                }

                selected[freeSlot] = channel;
            }
        }
        else {
            // Unchecking zeroes the slot and pruneSelection closes the gap, e.g. [A,B,C] without B
            // gives [A,C,0].
            if (selIndex >= 0) {
                selected[selIndex] = 0;
            }
        }

        // Runs before the redraw request, so getView always reads a compacted selection.
        pruneSelection();

        notifyDataSetChanged();
    }

    /**
     * Zeroes every selected ID not present in channels (all of them when channels is null), then
     * moves the zeros to the end while keeping the order of the remaining IDs.
     */
    private void pruneSelection()
    {
        if (selected == null) {
            return;
        }

        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 0) {
                continue;
            }

            boolean valid = false;
            if (channels != null) {
                for (int j = 0; j < channels.length; j++) {
                    if (channels[j] == selected[i]) {
                        valid = true;
                        break;
                    }
                }
            }

            if (!valid) {
                selected[i] = 0;
            }
        }

        // Push zeros to end
        for (int i = selected.length - 1; i >= 0; i--) {
            // Scanning from the end, each zero is removed by shifting the tail left and refilling
            // the last slot. The part after i is already compact, so one shift per zero is enough,
            // e.g. [5,0,7,0] becomes [5,7,0,0].
            if (selected[i] == 0) {
                // Shift over
                for (int j = i; (j + 1) < selected.length; j++) {
                    selected[j] = selected[j+1];
                }
                selected[selected.length-1] = 0;
            }
        }
    }

    /**
     * Label and unit are fetched on the calling thread. The worker fetches the OBD object again,
     * so a null object at that point simply ends the request without a message.
     */
    private void showChannelValue(final int position) {
        if ((channels == null) || (position < 0) || (position >= channels.length)) {
            return;
        }

        final OurApp app = (OurApp)context.getApplicationContext();

        if (requestInProgress) {
            AppUtils.showMessage(context, "Another request is already in progress...");
            return;
        }

        final OBD obd = app.getObd();
        if (obd != null) {
            requestInProgress = true;

            final long vehicleCompat = obd.getVehicleCompat();
            // An app.units value of 0 passes true for metric; any other value passes false.
            final boolean useMetric = (app.units == 0);
            final long channel = channels[position];

            final String label = obd.getChannelName(channel, vehicleCompat);
            final String unit = obd.getChannelUnit(channel, vehicleCompat, useMetric);

            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    OBD.DataReturn result = null;
                    OBD o = ((OurApp) context.getApplicationContext()).getObd();
                    if (o != null) {
                        result = o.getData(channel);
                    }

                    // A null or unsuccessful result shows nothing. Example: value 12.345 with unit
                    // "V" shows "label: 12.35 V"; an empty or null unit adds no trailing space.
                    if ((result != null) && (result.success)) {
                        final float value = result.value;
                        String unitString = "";
                        if ((unit != null) && (unit.length() > 0)) {
                            unitString = " " + unit;
                        }

                        AppUtils.showMessage(context, label + ": " + String.format("%.02f", value) + unitString);
                    }

                    // Cleared after both the success and the no-result paths, so the next button
                    // press can start a read.
                    requestInProgress = false;
                }
            });

            t.start();
        }
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection through it; chosen IDs come
     * first and zeros fill the rest.
     */
    public long[] getSelectedChannels() {
        return selected.clone();
    }

    @Override
    public int getCount() {
        return (channels == null) ? 0 : channels.length;
    }

    @Override
    public Object getItem(int index) {
        return (channels == null) ? null : ((index < 0) || (index >= channels.length)) ? null : channels[index];
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Rows are recycled. The listeners are attached once per inflated view and find their row
     * through the position tag set at the end, so a reused view acts on the row it currently
     * shows.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (channels == null) {
            return null;
        }

        if ((position < 0) || (position >= channels.length)) {
            return null;
        }

        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_obdchan, null);

            holder = new ViewHolder();
            holder.checkBox = (CheckBox)view.findViewById(android.R.id.checkbox);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox)v;
                    Integer pos = (Integer)cb.getTag();
                    if (pos != null) {
                        setChannelChecked(pos.intValue(), cb.isChecked());
                    }
                }
            });

            holder.button = (Button)view.findViewById(android.R.id.button1);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button button = (Button)v;
                    Integer pos = (Integer)button.getTag();
                    if (pos != null) {
                        showChannelValue(pos.intValue());
                    }
                }
            });

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder)view.getTag();
        }

        // Update the view
        final OurApp app = (OurApp)context.getApplicationContext();
        final long channel = channels[position];
        String label = "";

        final OBD obd = app.getObd();
        if (obd != null) {
            final long vehicleCompat = obd.getVehicleCompat();
            final boolean useMetric = (app.units == 0);
            label = obd.getChannelLabel(channel, vehicleCompat, useMetric, true);
            // With no label, the ID is shown as eight upper-case hex digits, e.g. 0x1A2B gives
            // 00001A2B. With no OBD object, the label stays empty.
            if ((label == null) || (label.length() <= 0)) {
                label = String.format("%08X", channel);
            }
        }

        holder.checkBox.setText(label);

        boolean isSelected = false;
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] == channel) {
                    isSelected = true;
                    break;
                }
            }
        }

        holder.checkBox.setChecked(isSelected);
        // The tags must be refreshed on every bind, because the shared click listeners read the
        // position from them instead of capturing it.
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.button.setTag(Integer.valueOf(position));

        return view;
    }

    /**
     * Cached in the row view's tag, so the two findViewById lookups run once per inflated row.
     */
    private class ViewHolder {
        CheckBox checkBox;
        Button button;
    }
}
