package com.obmeno.trackaddict;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter for a read-only list of one- or two-line text rows. An optional per-row style and a
 * shared click listener can be supplied.
 */
public class TextListAdapter extends BaseAdapter
{
	private Context context = null;
	private String[] texts = null;
	private int[] styles = null;
	private View.OnClickListener clickListener = null;

	// Cached child views of one list row, so that recycled rows don't
	// have to look them up again

	private class TextViewHolder
	{
		TextView title;
		TextView subtitle;
	}

	/**
	 * texts is required. styles is optional, but if given it must have exactly one entry per text,
	 * or the constructor throws.
	 */
	public TextListAdapter(Context context, String[] texts, int[] styles, View.OnClickListener listener) throws Exception
	{
		this.context = context;

		if (texts == null)
		{
			throw new Exception("Non-optional array parameter was null");
		}

		if ((styles != null) && (styles.length != texts.length))
		{
			// Styles set must have the same length as the list of text items they
			// correspond to

			throw new Exception("Array parameters do not have the same number of records");
		}

		// Save off the text and styles data

		this.texts = texts.clone();
		// Both arrays are cloned, so later changes by the caller don't alter the rows.
		this.styles = styles != null ? (styles.clone()) : null;

		this.clickListener = listener;
	}

	//-----------------------------------------------------------------------
	// BaseAdapter overrides here
	//-----------------------------------------------------------------------

	@Override
	 public int getCount()
	{
		return(this.texts.length);
	}

	@Override
	 public long getItemId(int position)
	{
		return((long)position);
	}

	@Override
	 public Object getItem(int position)
	{
		if ((position < 0) || (position >= this.texts.length))
		{
			return(null);
		}

		return((Object)this.texts[position]);
	}

	@Override
	 public View getView(int position, View convertView, ViewGroup parent)
	{
	    if ((position < 0) || (position >= this.texts.length))
		{
			return(null);
		}

		TextViewHolder viewHolder = null;

		if (convertView == null)
		{
			// This is the first time we've accessed this item in the
			// ListView, so inflate it and save the local pointers
			// for next time...

			LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = vi.inflate(R.layout.listview_text, null);

			viewHolder = new TextViewHolder();

			viewHolder.title = convertView.findViewById(android.R.id.text1);
			// One listener serves every row. It can find the row only through the position tag set
			// at the end of getView.
			if (this.clickListener != null)
			{
				viewHolder.title.setOnClickListener(this.clickListener);
			}

			viewHolder.subtitle = convertView.findViewById(android.R.id.text2);
			if (this.clickListener != null)
			{
				viewHolder.subtitle.setOnClickListener(this.clickListener);
			}

			convertView.setTag(viewHolder);
		}

		else
		{
			// We're reusing the convertView parameter, so grab the
			// cached (per-item) UI information.  The TextView elements
			// will be set below to override any previously cached data,
			// since this is being re-used...

			viewHolder = (TextViewHolder)convertView.getTag();
		}

		String itemText = this.texts[position];

		// Text before the first newline is the title and the rest is the subtitle; with no newline
		// the subtitle is empty.
		int nlPos = itemText.indexOf('\n');
		if (nlPos < 0)
		{
			nlPos = itemText.length();
		}

		viewHolder.title.setText(itemText.substring(0, nlPos));
		viewHolder.subtitle.setText((nlPos+1) < itemText.length() ? itemText.substring(nlPos+1) : "");

		if ((this.styles != null) && (position < this.styles.length))
		{
			// Set the appropriate font attributes for this row

			viewHolder.title.setTypeface(null, this.styles[position]);
			viewHolder.subtitle.setTypeface(null, this.styles[position]);
		}

		// Store the position (as a Tag) in all of the clickable objects as well

		viewHolder.title.setTag(Integer.valueOf(position));
		viewHolder.subtitle.setTag(Integer.valueOf(position));

		return(convertView);
	}
}
