package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.LocationTracks;
import core.TrackRecord;

import java.util.Locale;

/**
 * Lists known course locations for the current slot. A selection writes the course name, and
 * optionally its default timing points, into that slot's record.
 */
public class TrackNewActivity extends Activity
{
   private RelativeLayout headerLayout;
   private TextView titleText;
   private TextView tabTitle;
   private TextView countText;
   private ListView trackList;
   private Button otherButton;
   private int routeId=-1;
   private int trackSlot=-1;
   private LocationTracks locations=null;


   /**
    * routeId, locations and trackSlot are re-read from the app on every refresh. A negative slot
    * returns before the count text or list are touched.
    */
   private void populateList()
   {
      // Get the global application objects
      OurApp app=(OurApp)this.getApplicationContext();
      int count=0;
      String[] labels=null;

      this.routeId=app.jobCount;
      this.locations=app.locationTracks;
      this.trackSlot=app.getCurrentTrackType();

      if (this.trackSlot < 0)
      {
         return;
      }

      if (this.locations != null)
      {
         count=this.locations.getCount();
      }

      // With no locations object, count stays 0 and an empty list with "0 LOCATIONS" is shown.
      labels=new String[count];

      int[] styles=new int[count];

      for (int i=0; i < count; ++i)
      {
         LocationTracks.TrackInfo data=this.locations.getData(i);
         String name="";
         String location="";
         int style=1;

         if (data != null)
         {
            name=data.name;

            // A location with no coordinates (both within 0.0001 of zero) shows a generic place
            // label instead of a distance.
            if (data.latitude < 0.0001 && data.latitude > -0.0001 &&
               data.longitude < 0.0001 && data.longitude > -0.0001)
            {
               // No known location, so show a generic place name instead of a distance
               name=" "+name;
               location=" "+"Generic Place Name";
               style=2;
            }
            else
            {
               if (app.units == 0)
               {
                  // Show miles
                  location=String.format(Locale.US,"%.01f miles away",data.distance/1609.34);
               }
               else
               {
                  // Show km
                  location=String.format(Locale.US,"%.01f km away",data.distance/1000.0);
               }

               // In session mode 0, only types 2 and 3 go on to show line details. Other types are
               // indented and drawn with style 2.
               if (app.sessionMode == 0 &&
                     data.type != 2 &&
                           data.type != 3)
               {
                  // Indent both lines
                  name=" "+name;
                  location=" "+location;
                  style=2;
               }
               else if (data.tolerance != 0)
               {
                  // Display the significance of this course location
                  location+="          ";

                  if (app.sessionMode == 0)
                  {
                     // A combined start/finish line
                     location+="Start/Finish";

                     if (data.sectorTolerance[0] != 0)
                     {
                        // Plus sector splits
                        location+=" + Sectors";
                     }
                  }
                  else
                  {
                     // We'll have a start line and/or sector splits
                     if (data.sectorTolerance[0] != 0)
                     {
                        // Sector 0 holds a start line
                        location+="Start + Finish";
                     }
                     else
                     {
                        // Only a finish line
                        location+="Finish";
                     }

                     // In these modes slot 0 may hold the start line, so splits are looked for
                     // from slot 1.
                     if (data.sectorTolerance[1] != 0)
                     {
                        // Plus sector splits
                        location+=" + Sectors";
                     }
                  }
               }
               else
               {
                  style=0;
               }
            }
         }
         else
         {
            style=0;
         }

         // Join name and location as a two-liner
         labels[i]=name+"\n"+location;
         styles[i]=style;
      }

      // Display the records returned
      String title;

      if (count == 1)
      {
         // Singular label only for exactly one location.
         title=String.format(Locale.US,"%d LOCATION",count);
      }
      else
      {
         title=String.format(Locale.US,"%d LOCATIONS",count);
      }

      // Display the found string on two lines
      title+="\nFOUND";
      this.countText.setText(title);

      View.OnClickListener listener=new View.OnClickListener()
      {
         public void onClick(View pBtnAction)
         {
            // Each row's tag holds its index into locations. Rows without a tag are ignored.
            Integer locIndex=(Integer)pBtnAction.getTag();

            if (locIndex != null)
            {
               TrackNewActivity.this.onTrackSelected(locIndex.intValue());
            }
         }
      };

      // Populate the final list view of detected tracks
      TrackListAdapter adaptItems=new TrackListAdapter(this,labels,styles,listener);

      this.trackList.setAdapter(adaptItems);
   }


   private void refreshView()
   {
      OurApp app=(OurApp)this.getApplicationContext();

      this.titleText.setText(app.getSessionTitle().toUpperCase());

      // Display detected course list
      this.populateList();
   }


   /**
    * The course name is written to the slot before any question is asked. Locations or names that
    * are null leave the screen open.
    */
   void onTrackSelected(int pIndex)
   {
      final LocationTracks.TrackInfo track=this.locations.getData(pIndex);

      if (track != null)
      {
         final String trackName=track.name;

         if (trackName != null)
         {
            // Assign this course to our slot
            TrackRecord.setNameInFile(this.routeId,this.trackSlot,trackName);

            OurApp app=(OurApp)this.getApplicationContext();
            boolean trackSelected=true;

            // Default points are offered only when the course has a finish tolerance and
            // coordinates. Otherwise the selection is accepted at once with just the name.
            if (track.tolerance != 0)
            {
               // This is an existing point
               if (track.latitude >= 0.0001 || track.latitude <= -0.0001 ||
                     track.longitude >= 0.0001 || track.longitude <= -0.0001)
               {
                  // First check for available sector splits being part of the configuration
                  boolean haveSectors=false;
                  int sector=0;

                  // In session modes 1 and 3, a valid slot 0 is a start line, so splits begin at
                  // slot 1.
                  if ((app.sessionMode == 1 || app.sessionMode == 3) &&
                        track.sectorTolerance[0] != 0 &&
                        (track.sectorLatitude[0] >= 0.0001 || track.sectorLatitude[0] <= -0.0001 ||
                              track.sectorLongitude[0] >= 0.0001 || track.sectorLongitude[0] <= -0.0001))
                  {
                     // We have an existing, valid start line
                     sector=1;
                  }

                  // Only the first split is checked here. Later splits are checked while copying.
                  if (track.sectorTolerance[sector] != 0 &&
                        (track.sectorLatitude[sector] >= 0.0001 || track.sectorLatitude[sector] <= -0.0001 ||
                              track.sectorLongitude[sector] >= 0.0001 || track.sectorLongitude[sector] <= -0.0001))
                  {
                     // We have an existing, valid sector split
                     haveSectors=true;
                  }

                  // Then check if the pit lap timer feature is available
                  boolean havePits=false;

                  // The pit timer is offered only when both entry and exit have a tolerance and
                  // coordinates.
                  if (track.pitEntryTol != 0)
                  {
                     // There is an existing pit entry segment
                     if ((track.pitEntryLat >= 0.0001 || track.pitEntryLat <= -0.0001 ||
                           track.pitEntryLon >= 0.0001 || track.pitEntryLon <= -0.0001) &&
                           track.pitExitTol != 0)
                     {
                        if (track.pitExitLat >= 0.0001 || track.pitExitLat <= -0.0001 ||
                              track.pitExitLon >= 0.0001 || track.pitExitLon <= -0.0001)
                        {
                           // The exit point is valid as well
                           havePits=true;
                        }
                     }
                  }

                  String text="Do you want to use the default ";

                  if (app.sessionMode == 0)
                  {
                     // Ask about the combined start/finish line
                     text+=(haveSectors ? "start/finish and sector points" : "start/finish point");
                  }
                  else
                  {
                     if (sector == 0)
                     {
                        // Ask about just the finish line
                        text+=(haveSectors ? "finish and sector points" : "finish point");
                     }
                     else
                     {
                        // Ask about both start and finish lines
                        text+=(haveSectors ? "start, finish, and sector points" : "start and finish points");
                     }
                  }

                  text+=" for '"+trackName+"'?";

                  if (haveSectors)
                  {
                     text+=" \n\nImportant: For sector splits to work correctly, the course selection must match the same configuration and direction that you will actually be driving.";
                  }

                  AlertDialog.Builder builder=new AlertDialog.Builder(this,
                        AlertDialog.THEME_HOLO_DARK);
                  final boolean sectorsFound=haveSectors;
                  final int trackOffset=sector;
                  final boolean pitsFound=havePits;

                  // From here the dialog listener is responsible for setting the result and
                  // closing.
                  trackSelected=false;
                  builder.setMessage(text);

                  // Ask the user whether to use the default points
                  DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog,int which)
                     {
                        dialog.dismiss();

                        // Positive copies every point found. Neutral copies only the finish and
                        // start lines. Anything else falls back to the custom location.
                        if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL)
                        {
                           TrackRecord record=new TrackRecord(TrackNewActivity.this.trackSlot);

                           // The finish line comes first
                           record.setPoint(TrackNewActivity.this.routeId,
                                  track.latitude,track.longitude,-1.0f,
                                  track.tolerance,-1);

                           // Add the start line if we're in racing mode
                           if (trackOffset != 0)
                           {
                              // There is a defined start line point
                              record.setPoint(TrackNewActivity.this.routeId,
                                     track.sectorLatitude[0],track.sectorLongitude[0],-1.0f,
                                     track.sectorTolerance[0],-2);
                           }

                           if (which == DialogInterface.BUTTON_POSITIVE && sectorsFound)
                           {
                              // Add enabled sector splits next
                              for (int i=trackOffset; i < 16; ++i)
                              {
                                 if (track.sectorTolerance[i] == 0)
                                 {
                                    break;
                                 }

                                 if (track.sectorLatitude[i] < 0.0001 && track.sectorLatitude[i] > -0.0001 &&
                                       track.sectorLongitude[i] < 0.0001 && track.sectorLongitude[i] > -0.0001)
                                 {
                                    // Stop at the first zeroed-out split
                                    break;
                                 }

                                 record.setPoint(TrackNewActivity.this.routeId,
                                       track.sectorLatitude[i],track.sectorLongitude[i],-1.0f,
                                       track.sectorTolerance[i],i-trackOffset);
                              }
                           }

                           // Add enabled pit lap timer segment next
                           if (which == DialogInterface.BUTTON_POSITIVE && pitsFound)
                           {
                              record.setPoint(TrackNewActivity.this.routeId,
                                    track.pitEntryLat,track.pitEntryLon,-1.0f,
                                    track.pitEntryTol,-3);
                              record.setPoint(TrackNewActivity.this.routeId,
                                    track.pitExitLat,track.pitExitLon,-1.0f,
                                    track.pitExitTol,-4);
                           }

                           // Save the record
                           record.save();
                        }
                        else
                        {
                           // Use a custom generic location for this slot
                           TrackRecord.autoCustom(TrackNewActivity.this.routeId,TrackNewActivity.this.trackSlot);
                        }

                        // Accept the selection and close
                        TrackNewActivity.this.setResult(Activity.RESULT_OK);
                        TrackNewActivity.this.finish();
                     }
                  };
                  builder.setPositiveButton("Yes",listener);
                  builder.setNegativeButton("No",listener);

                  if (haveSectors || havePits)
                  {
                     // Offer the finish and start lines without the splits or pit segment
                     builder.setNeutralButton("Lines Only",listener);
                  }
                  // Not cancelable, so one of the buttons must be pressed and the screen always
                  // closes through the listener.
                  builder.setCancelable(false);

                  builder.show();
               }
            }

            // Accept the selection and close unless the dialog handles it
            if (trackSelected)
            {
               this.setResult(Activity.RESULT_OK);
               this.finish();
            }
         }
      }
   }


   @Override
   public void onBackPressed()
   {
      // Cancel and close this screen
      this.setResult(Activity.RESULT_CANCELED);
      this.finish();
   }


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      this.setContentView(R.layout.activity_tracknew);

      // Link up the menu header
      this.headerLayout=(RelativeLayout)this.findViewById(R.id.layout_header);
      this.titleText=(TextView)this.headerLayout.findViewById(R.id.text_title);
      this.tabTitle=(TextView)this.headerLayout.findViewById(R.id.text_tab_title);
      this.tabTitle.setText("ADD\nTRACK");
      this.countText=(TextView)this.findViewById(R.id.text_tracks);
      this.trackList=(ListView)this.findViewById(R.id.list_tracks);
      this.otherButton=(Button)this.findViewById(R.id.button_other);
      this.otherButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View pBtnAction)
         {
            // Set the custom generic location for this slot
            TrackRecord.autoCustom(TrackNewActivity.this.routeId,TrackNewActivity.this.trackSlot);

            // Accept the new custom point record for this slot
            TrackNewActivity.this.setResult(Activity.RESULT_OK);
            TrackNewActivity.this.finish();
         }
      });
   }


   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }


   @Override
   protected void onPause()
   {
      super.onPause();
   }


   @Override
   protected void onResume()
   {
      super.onResume();

      OurApp app=(OurApp)this.getApplicationContext();

      app.attachContext(this);
      app.applyServiceFlags(1);

      // Refresh the view contents with the latest information available
      this.refreshView();
   }
}
