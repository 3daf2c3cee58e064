package com.obmeno.trackaddict;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;

/**
 * Adapter for the sessions list. sessionNames holds row text; sessionDetails holds, for the same
 * row, a log file path, a "*GRP:" group descriptor, or null. Deleted rows are never removed from
 * the arrays; they are only hidden through itemVisible.
 */
public class SessionListAdapter extends BaseAdapter
{
	private Context context = null;
	private SessionsActivity sessionsActivity = null;
	private String[] sessionNames = null;
	private String[] sessionDetails = null;
	private boolean[] itemVisible = null;
	private boolean editMode = false;

	private String internalPath = null;
	private String externalPath = null;
	private String sdPath = null;
	private String taPath = null;

	private Drawable arrowLeftIcon = null;
	private Drawable blankFileIcon = null;
	private Drawable internalFileIcon = null;
	private Drawable externalFileIcon = null;
	private Drawable sdFileIcon = null;
	private Drawable taFileIcon = null;
	private Drawable folderIcon = null;
	private Bitmap folderBitmap = null;

	// Cached child views of one list row, so that recycled rows don't
	// have to look them up again

	private class SessionViewHolder
	{
		ImageView icon;
		TextView title;
		TextView subtitle;
		Button deleteButton;
		View.OnClickListener deleteListener;
	}

	public SessionListAdapter(Context context, String[] sessionNames, String[] sessionDetails)
	{
		OurApp appContext = (OurApp)context.getApplicationContext();

		this.context = context;
		this.sessionsActivity = null;

		// Exact class match: a subclass of SessionsActivity leaves sessionsActivity null, so
		// deletes won't hide its "delete all" control.
		if (context.getClass() == SessionsActivity.class)
		{
			// This is an activity -- save for later (e.g., delete all)
			sessionsActivity = (SessionsActivity)context;
		}

		// The arrays are cloned, so later changes the caller makes to its own arrays don't alter
		// the rows.
		this.sessionNames = sessionNames.clone();
		this.sessionDetails = sessionDetails.clone();

		// sessionDetails may be longer than sessionNames, and only the first sessionNames.length
		// entries are read. A shorter array would make getView index past its end.
		if (this.sessionDetails.length < this.sessionNames.length)
		{
			throw new IllegalArgumentException("Insufficient array length");
		}

		// One flag per row. All start true; a delete sets a flag false and nothing sets it back.
		this.itemVisible = new boolean[this.sessionNames.length];
		for (int i=0; i<this.itemVisible.length; i++)
		{
			this.itemVisible[i] = true;
		}

		this.internalPath = appContext.getInternalStoragePath();
		this.externalPath = appContext.getExternalStoragePath();
		this.sdPath = appContext.getSdCardStoragePath();
		this.taPath = appContext.getAppStoragePath();

		this.arrowLeftIcon = context.getResources().getDrawable(R.drawable.arrow_blue_left);
		this.blankFileIcon = context.getResources().getDrawable(R.drawable.file_blank);
		this.internalFileIcon = context.getResources().getDrawable(R.drawable.file_int);
		this.externalFileIcon = context.getResources().getDrawable(R.drawable.file_ext);
		this.sdFileIcon = context.getResources().getDrawable(R.drawable.file_sd);
		this.taFileIcon = context.getResources().getDrawable(R.drawable.file_ta);

		this.folderIcon = context.getResources().getDrawable(R.drawable.folder);
		this.folderBitmap = BitmapUtils.toBitmap(this.folderIcon);
	}

	// Draw the "folder" icon, but with the number of sessions in the group printed
	// on it

	private Bitmap drawCountBadge(int numEntries)
	{
		// With no bitmap, or a count of zero or less, the plain folder bitmap is returned
		// unchanged.
		if (this.folderBitmap == null)
		{
			// Bitmap wasn't available, so we can't do this
			return(this.folderBitmap);
		}

		// Don't do anything when the counts are zero

		if (numEntries <= 0)
		{
			return(this.folderBitmap);
		}

		int w = this.folderBitmap.getWidth();
		int h = this.folderBitmap.getHeight();
		// The text layout below is in units of a 72-pixel-wide icon. For example, a 144-pixel
		// folder gives scale 2 and 44-pixel text.
		float scale = ((float)w/72); // account for pixel density of screen

		// Set up to draw the badge

		Bitmap badgeBitmap = Bitmap.createBitmap(w, h, this.folderBitmap.getConfig());
		Canvas canvas = new Canvas(badgeBitmap);
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.rgb(255,255,255));

		paint.setTextSize(22*scale);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

		// Draw the background folder icon

		canvas.drawBitmap(this.folderBitmap, 0, 0, paint);

		// Draw the "number of entries" text

		String countString = numEntries > 999 ? "999" : String.format(Locale.US, "%d", numEntries);
		// Counts above 999 are shown as "999". The unscaled x offset is 0 for three digits, 6 for
		// two and 12 for one. For example, a count of 7 at scale 2 is drawn at x=(20+12)*2=64,
		// y=50*2+2=102.
		float countOffset = numEntries >= 100 ? 0.0F : (numEntries >= 10 ? 6.0F : 12.0F);

		// Shorter counts are shifted right so the text sits on the folder icon

		canvas.drawText(countString, ((20.0F + countOffset)*scale), (50.0F*scale)+2, paint);

		return(badgeBitmap);
	}

	// Given a log file, return what type of file it is: 0=unknown, 1=internal,
	// 2=external, 3=micro SD card, 4=TrackAddict's storage

	private int getLogFileCategory(String filePath)
	{
		// Add a trailing slash if necessary (to help eliminate false
		// positives in dir path matching)

		if (filePath.endsWith("/") == false)
		{
			// Every root is tested with contains(), so without the slash a shorter path that
			// shares a prefix could match.
			filePath += "/";
		}

		// The first root found in the path decides the category, so a path containing more than
		// one root gets the earliest match in this order.
		if (filePath.contains(internalPath) == true)
		{
			return(1);
		}

		else if (filePath.contains(externalPath) == true)
		{
			return(2);
		}

		else if (filePath.contains(sdPath) == true)
		{
			return(3);
		}

		else if (filePath.contains(taPath) == true)
		{
			return(4);
		}

		return(0);
	}

	/**
	 * Deletes a whole group only if the user types YES. Any other text shows a mismatch message
	 * and deletes nothing.
	 */
	private void confirmDeleteGroup(final String groupName, final int groupCount, final int positionNum)
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_HOLO_DARK);
		 final EditText input = new EditText(this.context);

		 builder.setTitle("Are you sure you want to delete all " +
				 	 	  String.format(Locale.US, "%d", groupCount) + " sessions in this group?");

		 builder.setMessage("WARNING: This cannot be undone! \n\n" +
		 				    "To confirm deleting this entire group, type YES into the box below.");

		 input.setInputType(InputType.TYPE_CLASS_TEXT);
		 input.setHint(" To delete the group, type YES");
		 input.setHintTextColor(Color.GRAY);
		 input.setText("");
		 input.setTextColor(Color.WHITE);
		 input.setBackgroundColor(Color.DKGRAY);

		 builder.setView(input);

		 builder.setPositiveButton("Yes, Delete Sessions", new DialogInterface.OnClickListener()
         {
        	 public void onClick(DialogInterface dialog, int whichButton)
        	 {
        		 boolean bOK = true;

        		 dialog.dismiss();

        		 String value = input.getText().toString().trim();
        		 // Input is trimmed and case is ignored, so " yes " is accepted.
        		 if (value.compareToIgnoreCase("YES") == 0)
        		 {
        			 // User wants to delete all of the sessions in this group

        			 bOK = SessionsActivity.deleteSessionGroup(context, groupName);

        			 // Don't display this item any more

        			 if (itemVisible != null)
        			 {
        				 // The row is hidden whatever bOK is. A failed delete is reported only by
        				 // the message below.
        				 if ((positionNum >= 0) && (positionNum < itemVisible.length))
        				 {
        					 itemVisible[positionNum] = false;
        				 }
        			 }

        			 // Don't show the user the delete choices any more; they've made
        			 // their choice already...

        			 editMode = false;
        			 if (sessionsActivity != null)
        			 {
        				 sessionsActivity.setDeleteAllVisible(false);
        			 }

        			 // Rebinds every row, so the deleted row collapses and the delete buttons
        			 // disappear now that editMode is off.
        			 notifyDataSetChanged();

        			 if (bOK == false)
        			 {
        				 AppUtils.showMessage(context, "Unable to delete all selected files! " +
	    	                     			 "The system might not be giving us write " +
	    	                     			 "permission on the storage space.");
        			 }
        		 }

        		 else
        		 {
                     // Tell user that we will not be doing this!

                     AppUtils.showMessage(context, "Confirmation text mismatch. No files deleted.");
        		 }
        	 }
         });

         builder.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener()
         {
           public void onClick(DialogInterface dialog, int whichButton)
           {
             dialog.cancel();
           }
         } );

         // Show the dialog

         builder.setCancelable(true);
         builder.show();
	}

	/**
	 * Handles a delete-button tap. A group row goes to the typed-YES dialog; any other row gets a
	 * yes/no dialog for that one session.
	 */
	private void confirmDeleteSession(int positionNum)
	{
		if (sessionDetails == null)
		{
			return;
		}

		if ((positionNum < 0) || (positionNum >= sessionDetails.length))
		{
			// Should never happen

			return;
		}

		final String detail = sessionDetails[positionNum];
		final int position = positionNum;

		if ((detail != null) && detail.startsWith("*GRP:"))
		{
			// This is a group -- figure out what group the
			// user wants to delete

	        int commaPosition = detail.indexOf(',');

	        // The group format is "*GRP:<count>[:...],<name>". At least one character is needed
	        // between the prefix and the comma, otherwise nothing is shown.
	        if (commaPosition > 5)
	        {
		        // For example, "*GRP:12,MyGroup" gives the name "MyGroup" and a count of 12.
		        String groupName = detail.substring(commaPosition+1);
		        String info = detail.substring(5, commaPosition);
		        String[] u = info.split(":");

		        int numEntries = 0;
		        if (u.length >= 1)
		        {
		        	// Number of sessions in index 0
		        	numEntries = Integer.parseInt(u[0]);
		        }

		        confirmDeleteGroup(groupName, numEntries, positionNum);
	        }

			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_HOLO_DARK);

		builder.setMessage("Are you sure you want to delete this entire session?\n\n" +
	                       "WARNING: This cannot be undone!");

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            boolean bRet;

            // One listener serves both buttons, so the button is told apart by whichButton.
            switch (whichButton)
            {
              case DialogInterface.BUTTON_POSITIVE:
                    // A false return only triggers the failure message; the row is hidden either
                    // way.
                    bRet = ((OurApp)context.getApplicationContext()).validateRecordingFiles(detail, false);

            		dialog.cancel();

            		// Don't display this item any more

            		if (itemVisible != null)
            		{
            			if ((position >= 0) && (position < itemVisible.length))
            			{
            				itemVisible[position] = false;
            			}
            		}

            		// Don't show the user the delete choices any more; they've made
            		// their choice already...

            		editMode = false;
            		if (sessionsActivity != null)
            		{
            			sessionsActivity.setDeleteAllVisible(false);
            		}

            		notifyDataSetChanged();

                    if (bRet == false)
                    {
                    	AppUtils.showMessage(context, "Unable to delete file! " +
                    			            "The system might not be giving us write " +
                    			            "permission on this storage space.");
                    }

                    break;

              case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
            }
          }
         };

         builder.setCancelable(true);
         builder.setPositiveButton("Yes, Delete It", dialogListener);
         builder.setNegativeButton("No, Cancel", dialogListener);
         builder.show();
	}

	//-----------------------------------------------------------------------
	// BaseAdapter overrides here
	//-----------------------------------------------------------------------

	@Override
	 public int getCount() { return(sessionNames == null ? 0 : sessionNames.length); }

	@Override
	 public long getItemId(int position)
	{
		return((long)position);
	}

	@Override
	 public Object getItem(int position)
	{
		if (sessionNames == null)
		{
			return(null);
		}

		if ((position < 0) || (position >= sessionNames.length))
		{
			return(null);
		}

		return((Object)sessionNames[position]);
	}

	@Override
	 public View getView(int position, View convertView, ViewGroup parent)
	{
	    if (sessionNames == null)
	    {
	    	return(null);
	    }

		if ((position < 0) || (position >= sessionNames.length))
		{
			return(null);
		}

		String fileName = null;
		Drawable rowImage = null;
		SessionViewHolder viewHolder = null;

		if (convertView == null)
		{
			// This is the first time we've accessed this item in the
			// ListView, so inflate it and save the local pointers
			// for next time...

			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = vi.inflate(R.layout.listview_session, null);

			viewHolder = new SessionViewHolder();

			viewHolder.icon = convertView.findViewById(android.R.id.icon1);
			viewHolder.title = convertView.findViewById(android.R.id.text1);
			viewHolder.subtitle = convertView.findViewById(android.R.id.text2);

			viewHolder.deleteButton = convertView.findViewById(android.R.id.button1);
			// The listener is created once, when the row is inflated, and kept in the holder so a
			// recycled row can get it back. It reads the position from
			// the button's tag at click time because recycled rows are rebound to other positions.
			viewHolder.deleteButton.setOnClickListener(viewHolder.deleteListener = new View.OnClickListener()
			{
				public void onClick(View pv)
				{
					// Clicked on the "Delete" button

					Integer tag = (Integer)((Button)pv).getTag();
					if (tag == null)
					{
						return;
					}

					// Are you sure you want to delete this session??

					confirmDeleteSession(tag);
				}
			});

			convertView.setTag(viewHolder);
		}

		else
		{
			// We're reusing the convertView parameter, so grab the
			// cached (per-item) UI information.  The ImageView, TextView,
			// and Button elements will be set below to override any
			// previously cached data, since this is being re-used...

			viewHolder = (SessionViewHolder)convertView.getTag();
			viewHolder.deleteButton.setOnClickListener(viewHolder.deleteListener);
			viewHolder.icon.setClickable(false);
			viewHolder.title.setClickable(false);
			viewHolder.subtitle.setClickable(false);
		}

		fileName = sessionNames[position];

		// The title is the text before the first newline and the subtitle is the rest. For
		// example, "Run 3\n12 laps" gives "Run 3" and "12 laps"; with no newline the subtitle is
		// empty.
		int nlPos = fileName.indexOf('\n');
		if (nlPos < 0)
		{
			nlPos = fileName.length();
		}

		viewHolder.title.setText(fileName.substring(0, nlPos));
		viewHolder.subtitle.setText((nlPos+1) < fileName.length() ? fileName.substring(nlPos+1) : "");
		viewHolder.title.setVisibility(View.VISIBLE);
		viewHolder.subtitle.setVisibility(View.VISIBLE);

		if (sessionDetails[position] == null)
		{
			// A null sessionDetails entry has no file icon; the first row
			// shows a "Back" arrow instead

			if (position == 0)
			{
				viewHolder.icon.setImageDrawable(arrowLeftIcon);	// blow away any previous image
				viewHolder.icon.setVisibility(View.VISIBLE);
			}

			else
			{
				viewHolder.icon.setVisibility(View.INVISIBLE);
			}

			viewHolder.deleteButton.setVisibility(View.GONE);
		}

		else
		{
			if (sessionDetails[position].startsWith("*GRP:"))
			{
				// This is a session group

		        String info = sessionDetails[position];

				int commaPosition = info.indexOf(',');

		        int numEntries = 0;

		        // Same group format as in confirmDeleteSession. A missing or unparsable count
		        // stays 0, which draws the plain folder.
		        if (commaPosition > 5)
		        {
		        	try
		        	{
			        	info = info.substring(5, commaPosition);
				        String[] u = info.split(":");

				        if (u.length >= 1)
				        {
				        	// Number of sessions in the group

				        	numEntries = Integer.parseInt(u[0]);
				        }
		        	}

		        	catch (Exception e1)
		        	{
		        		// Leave the count at zero
		        	}
		        }

		        viewHolder.icon.setImageBitmap(drawCountBadge(numEntries));
			}

			else
			{
				int category = getLogFileCategory(sessionDetails[position]);

				switch (category)
				{
					case 1:
						// Internal-storage files whose path contains this name pattern get the
						// TrackAddict icon instead of the internal one.
						if (sessionDetails[position].contains("Log-00000000-000000") == true)
						{
							rowImage = this.taFileIcon;
						}

						else
						{
							rowImage = this.internalFileIcon;
						}
					    break;

					case 2:
						rowImage = this.externalFileIcon;
					    break;

					case 3:
						rowImage = this.sdFileIcon;
					    break;

					// Categories 0 and 4 both get the blank icon.
					default:
						rowImage = this.blankFileIcon;
				}

				viewHolder.icon.setImageDrawable(rowImage);
			}

			viewHolder.icon.setVisibility(View.VISIBLE);

			// Only rows with a non-null detail can show the delete button, and only in edit mode.
			viewHolder.deleteButton.setVisibility(editMode == true ?
					   		   	   	   	   	   	  	   View.VISIBLE :
					   		   	   	   	   	   	  	   View.GONE);
		}

		// Tags are rewritten on every bind because a recycled view still carries its previous
		// position.
		Integer uPos = Integer.valueOf(position);

		viewHolder.icon.setTag(uPos);
		viewHolder.title.setTag(uPos);
		viewHolder.subtitle.setTag(uPos);
		viewHolder.deleteButton.setTag(uPos);

		// A hidden row still counts in getCount, so the positions of the other rows stay aligned
		// with the arrays and with itemVisible.
		if (itemVisible != null)
		{
			if (itemVisible[position] == false)
			{
				// Hide the deleted item's views and swallow their clicks

				viewHolder.icon.setVisibility(View.GONE);
				viewHolder.title.setVisibility(View.GONE);
				viewHolder.subtitle.setVisibility(View.GONE);
				viewHolder.deleteButton.setVisibility(View.GONE);

				View.OnClickListener nullListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Do literally nothing
					} };

					viewHolder.icon.setOnClickListener(nullListener);
					viewHolder.title.setOnClickListener(nullListener);
					viewHolder.subtitle.setOnClickListener(nullListener);

					viewHolder.deleteButton.setOnClickListener(nullListener);
			}
		}

		return(convertView);
	}

	//-----------------------------------------------------------------------
	// Public methods called from outside the class
	//-----------------------------------------------------------------------

	public void setEditMode(boolean bEnable)
	{
		// Rebinds all rows so the delete buttons appear or disappear.
		this.editMode = bEnable;

		notifyDataSetChanged();
	}
}
