package com.obmeno.trackaddict;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

/**
 * Adapter for the track list. In edit mode each row shows a delete button, whose handling is
 * passed to the owning TrackActivity.
 */
public class TrackListAdapter extends BaseAdapter
{
	private Context context = null;
	private TrackActivity activity = null;
	private String[] items = null;
	private int[] styles = null;
	private View.OnClickListener clickListener = null;
	private boolean editMode = false;

	// Cached child views of one list row, so that recycled rows don't
	// have to look them up again

	private class TrackViewHolder
	{
		TextView title;
		TextView subtitle;
		Button deleteButton;
	}

	public TrackListAdapter(Context context, String[] items, int[] styles, View.OnClickListener listener)
	{
		OurApp appContext = (OurApp)context.getApplicationContext();

		this.context = context;
		this.activity = null;

		// Exact class match: any other context, subclasses included, leaves activity null, so
		// deletes are refused and no scrolling happens.
		if (context.getClass() == TrackActivity.class)
		{
			// This is an activity -- save for later (e.g., delete track)
			activity = (TrackActivity)context;
		}

		// items must not be null, since clone() is called on it directly. styles may be null or
		// shorter than items; rows past its end get no setTypeface call.
		this.items = items.clone();
		this.styles = (styles != null ? styles.clone() : null);
		this.clickListener = listener;
	}

	/**
	 * Every refused delete also leaves edit mode. A valid position goes to the activity, which
	 * handles the confirmation itself.
	 */
	private void deleteTrack(int positionNum)
	{
		if (this.items == null)
		{
			setEditMode(false);
			return;
		}

		if ((positionNum < 0) || (positionNum >= this.items.length))
		{
			// Should never happen

			setEditMode(false);
			return;
		}

		if (this.activity == null)
		{
			// This really shouldn't happen at all...

			setEditMode(false);
			return;
		}

		final int position = positionNum;

		this.activity.confirmDeleteTrack(position);
	}

	//-----------------------------------------------------------------------
	// Public methods here
	//-----------------------------------------------------------------------

	public void setEditMode(boolean bEnable)
	{
		this.editMode = bEnable;

		// Leaving edit mode asks the activity to scroll back to the selected track.
		if (this.editMode == false)
		{
			if (this.activity != null)
			{
				this.activity.scrollToSelected();
			}
		}

		notifyDataSetChanged();
	}

	//-----------------------------------------------------------------------
	// BaseAdapter overrides here
	//-----------------------------------------------------------------------

	@Override
	 public int getCount() { return(this.items == null ? 0 : this.items.length); }

	@Override
	 public long getItemId(int position) { return((long)position); }

	@Override
	 public Object getItem(int position)
	{
		if (this.items == null)
		{
			return(null);
		}

		if ((position < 0) || (position >= this.items.length))
		{
			return(null);
		}

		return((Object)this.items[position]);
	}

	@Override
	 public View getView(int position, View convertView, ViewGroup parent)
	{
	    if (this.items == null)
	    {
	    	return(null);
	    }

		if ((position < 0) || (position >= this.items.length))
		{
			return(null);
		}

		TrackViewHolder viewHolder = null;

		if (convertView == null)
		{
			// This is the first time we've accessed this item in the
			// ListView, so inflate it and save the local pointers
			// for next time...

			LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = vi.inflate(R.layout.listview_track, null);

			viewHolder = new TrackViewHolder();

			viewHolder.title = convertView.findViewById(android.R.id.text1);
			if (this.clickListener != null)
			{
				viewHolder.title.setOnClickListener(this.clickListener);
			}

			viewHolder.subtitle = convertView.findViewById(android.R.id.text2);
			if (this.clickListener != null)
			{
				viewHolder.subtitle.setOnClickListener(this.clickListener);
			}

			viewHolder.deleteButton = convertView.findViewById(android.R.id.button1);
			// The listener is attached once per inflated row and reads the position from the
			// button's tag at click time.
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View pv)
				{
					// Clicked on the "Delete" button

					Integer iTag = (Integer)((Button)pv).getTag();
					if (iTag == null)
					{
						return;
					}

					int index = iTag.intValue();

					// Are you sure you want to delete this track??

					TrackListAdapter.this.deleteTrack(index);
				}
			});

			convertView.setTag(viewHolder);
		}

		else
		{
			// We're reusing the convertView parameter, so grab the
			// cached (per-item) UI information.  The TextView and Button
			// elements will be set below to override any previously
			// cached data, since this is being re-used...

			viewHolder = (TrackViewHolder)convertView.getTag();
		}

		String trackStr = this.items[position];

		// Text before the first newline is the title and the rest is the subtitle; with no newline
		// the subtitle is empty.
		int nlPos = trackStr.indexOf('\n');
		if (nlPos < 0)
		{
			nlPos = trackStr.length();
		}

		viewHolder.title.setText(trackStr.substring(0, nlPos));
		viewHolder.subtitle.setText((nlPos+1) < trackStr.length() ? trackStr.substring(nlPos+1) : "");

		if ((this.styles != null) && (position < this.styles.length))
		{
			// Set the appropriate font attributes for this row

			viewHolder.title.setTypeface(null, this.styles[position]);
			viewHolder.subtitle.setTypeface(null, this.styles[position]);
		}

		// Set on every bind so recycled rows follow the current edit mode.
		viewHolder.deleteButton.setVisibility(this.editMode == true ?
											  View.VISIBLE :
											  View.GONE);

		// Store the position (as a Tag) in all of the clickable objects as well

		viewHolder.title.setTag(Integer.valueOf(position));
		viewHolder.subtitle.setTag(Integer.valueOf(position));

		viewHolder.deleteButton.setTag(Integer.valueOf(position));

		return(convertView);
	}
}
