/*
 * Backs a list of laps, optionally preceded by a statistics row and a theoretical best-sectors
 * row. The constructor works out which positions those extra rows take and how far the lap lines
 * are shifted, and getCount, getItem and getView all translate positions through that offset. Each
 * lap line holds a title and an optional subtitle separated by a newline, and either part may be
 * HTML. In edit mode each lap row shows a checkbox, and its click handler keeps one contiguous
 * selected range of lap indices, which the owner reads back through getSelectionStart and
 * getSelectionEnd.
 */
package com.obmeno.trackaddict;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.hpt.AppUtils;

//##############################################################################
public class LapListAdapter extends BaseAdapter {
//##############################################################################

    public LapListAdapter(Context context, String header, String theoreticalLap, String lines[], boolean editMode, int selectionStart, int selectionEnd) {
        this.context = context;
        // Null and empty strings are treated alike: the row is left out.
        if ((header != null) && (header.length() > 0))
            this.header = header; else this.header = null;
        
        if ((theoreticalLap != null) && (theoreticalLap.length() > 0))
            this.theoreticalLap = theoreticalLap; else this.theoreticalLap = null;

        // The extra rows come first, in a fixed order. Example: with both present the header is at
        // 0, the theoretical lap at 1, linesOffset is 2 and adapter position 5 shows lines[3];
        // with only the theoretical lap present it sits at 0 and the offset is 1.
        int linesOffset = 0;
        if (this.header != null) {
            headerPosition = linesOffset;
            linesOffset++;
        } else headerPosition = -1;

        if (this.theoreticalLap != null) {
            theoreticalPosition = linesOffset;
            linesOffset++;
        } else theoreticalPosition = -1;

        this.linesOffset = linesOffset;

        // The array is copied, so later changes to the caller's array do not reach the list; lines
        // must not be null here.
        this.lines = lines.clone();
        inEditMode     = editMode;
        // Selection bounds are lap-line indices, not adapter positions, and are inclusive at both
        // ends; -1 for both means nothing is selected.
        this.selectionStart = selectionStart;
        this.selectionEnd   = selectionEnd;
    }
    
    public int getSelectionStart() { return selectionStart; }
    public int getSelectionEnd()   { return selectionEnd;   }
    
    private Context  context = null;
    private boolean  inEditMode = false;
    private int      selectionStart = -1;
    private int      selectionEnd   = -1;
    private String   header = null;
    private String   theoreticalLap = null;
    private int      headerPosition      = -1;
    private int      theoreticalPosition = -1;
    private int      linesOffset = 0;
    private String   lines[] = null;

    @Override
    public int getCount() {
        int num = (lines == null) ? 0 : lines.length; return num + linesOffset;
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw header or theoretical string for those rows, the lap line otherwise, and
        // null for a position outside the lines.
        if (position == headerPosition)
            return header;
        if (position == theoreticalPosition)
            return theoreticalLap;
        position -= linesOffset;
        if (lines == null) return null;
        if ((position < 0) || (position >= lines.length)) return null;
        return lines[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Groups a row's child views and is attached to the row as its tag.
     */
    private class ViewHolder {
        TextView title;
        TextView subtitle;
        CheckBox checkBox;
        Button   button;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // The two fixed rows show only a title and subtitle; their checkbox and button are hidden
        // with GONE.
        if (position == headerPosition) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_lap, null);
            holder = new ViewHolder();
            holder.title   = (TextView) view.findViewById(android.R.id.text1);
            holder.title.setVisibility(View.VISIBLE);
            holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
            holder.subtitle.setPadding(0, 0, 0, 0);
            holder.checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            holder.checkBox.setVisibility(View.GONE);
            holder.button = (Button) view.findViewById(android.R.id.button1);
            holder.button.setVisibility(View.GONE);
            view.setTag(holder);

            holder.title.setText("STATISTICS");
            holder.subtitle.setText(header);

            return view;
        }
    
        if (position == theoreticalPosition) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_lap, null);
            holder = new ViewHolder();
            holder.title   = (TextView) view.findViewById(android.R.id.text1);
            holder.title.setVisibility(View.VISIBLE);
            holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
            holder.subtitle.setPadding(0, 0, 0, 0);
            holder.checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            holder.checkBox.setVisibility(View.GONE);
            holder.button = (Button) view.findViewById(android.R.id.button1);
            holder.button.setVisibility(View.GONE);
            view.setTag(holder);

            holder.title.setText("BEST SECTORS");
            holder.subtitle.setText("Theoretical Lap: " + theoreticalLap);

            return view;
        }
        
        // From here on, position is a lap index rather than an adapter position.
        position -= linesOffset;
        if (lines == null) return null;
        if ((position < 0) || (position >= lines.length)) return null;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.listview_lap, null);
        holder = new ViewHolder();
        holder.title   = (TextView) view.findViewById(android.R.id.text1);
        // In edit mode the title becomes INVISIBLE rather than GONE, so it keeps its space. The
        // checkbox takes its place showing the same text, and the subtitle is indented 36 dp to
        // line up under it.
        holder.title.setVisibility(inEditMode ? View.INVISIBLE : View.VISIBLE);
        holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
        holder.subtitle.setPadding(inEditMode ? AppUtils.dpToPx(context, 36) : 0, 0, 0, 0);
        holder.checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        holder.checkBox.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox)view;
                // The tag is the lap index set at the end of getView; a checkbox without a tag is
                // ignored.
                Integer position_ = (Integer)checkBox.getTag();
                if (position_ == null) return;
                boolean isChecked = checkBox.isChecked();
                int position = (int)position_;
                if (isChecked) {
                    // Checking keeps the selection contiguous. A box already inside the range
                    // changes nothing, and one just before the start or just after the end extends
                    // that side. Any other box replaces the range with that single lap. Example:
                    // with range 3..5, checking 6 gives 3..6, and checking 9 gives 9..9.
                    if ((position >= selectionStart) && (position <= selectionEnd)) return;
                    if ((position + 1) == selectionStart) {
                        if (selectionStart >= 0) selectionStart = position;
                        else { selectionEnd = selectionStart = position; }
                    } else
                    if (position == (selectionEnd + 1)) {
                        // With no selection selectionEnd is -1, so checking lap 0 lands in this
                        // branch and starts a new range at 0.
                        if (selectionEnd >= 0) selectionEnd = position;
                        else { selectionEnd = selectionStart = position; }
                    } else
                        selectionEnd = selectionStart = position;
                } else {
                    // Unchecking trims the range at that lap, keeping the longer side, or the
                    // lower side on a tie. Example: with range 2..8, unchecking 6 gives cutStart 4
                    // and cutEnd 2, so 2..5; unchecking 3 gives 1 and 5, so 4..8.
                    int cutStart = position - selectionStart;
                    int cutEnd   = selectionEnd - position;
                    if (cutStart >= cutEnd)
                         selectionEnd = position - 1;
                    else selectionStart = position + 1;
                    // Unchecking the only selected lap leaves end below start, and this resets
                    // both bounds to -1.
                    if (selectionEnd < selectionStart)
                        selectionEnd = selectionStart = -1;
                }
                // Redraws all rows, so checkboxes that fell outside the new range are cleared.
                notifyDataSetChanged();
            }
        });
        holder.button = (Button) view.findViewById(android.R.id.button1);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer position_ = (Integer)((Button)view).getTag();
                if (position_ == null) return;
                int position = (int)position_;
                // Opens the detail screen for this lap, passing its lap index under "LapA".
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("LapA", position);
                context.startActivity(intent);
            }
        });
        view.setTag(holder);

        // Text before the first newline is the title and the rest is the subtitle, which is empty
        // when there is no newline or nothing after it. Example: "Lap 3\n1:42.5" gives title "Lap
        // 3" and subtitle "1:42.5".
        String line = lines[position];
        int subPos = line.indexOf('\n');
        if (subPos < 0) subPos = line.length();
        String titleText = line.substring(0, subPos);
        // Text containing ">" is rendered as HTML; other text is shown as plain text.
        if (titleText.contains(">")) {
            holder.title.setText(Html.fromHtml(titleText));
            holder.checkBox.setText(Html.fromHtml(titleText));
        } else {
            holder.title.setText(titleText);
            holder.checkBox.setText(titleText);
        }
        subPos++;
        String subtitleText;
        if (subPos < line.length())
            subtitleText = line.substring(subPos); else subtitleText = "";
        if (subtitleText.contains(">")) {
            holder.subtitle.setText(Html.fromHtml(subtitleText));
        } else {
            holder.subtitle.setText(subtitleText);
        }
        
        // The checked state is recomputed from the range on every draw.
        boolean checked = ((position >= selectionStart) && (position <= selectionEnd));
        holder.checkBox.setChecked(checked);
        
        // Each child is tagged with the lap index that the click handlers read.
        holder.title.setTag(Integer.valueOf(position));
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.subtitle.setTag(Integer.valueOf(position));
        holder.button.setTag(Integer.valueOf(position));

        return view;
    }
//##############################################################################
}
//##############################################################################
