/*
 * Shows one timing point of a saved track (start, finish, pit entry or exit, or a sector split) on
 * a hybrid Google map as a draggable marker with a tolerance circle. It writes the edited position
 * and tolerance back to TrackRecord when the screen pauses. onCreate reads the track id, type,
 * point index and a new-point flag from saved state or intent extras, wires the header and
 * buttons, and requests the map asynchronously. onResume loads the stored point and then does one
 * of three things: opens TrackSetActivity, closes the screen when no point exists, or applies the
 * tolerance and redraws. Dragging the marker or long-pressing the map updates pointLatitude and
 * pointLongitude, which onPause persists; redrawMap draws nothing until configureMap has stored
 * the map.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import core.LocationTracks;
import core.TrackRecord;

import java.util.Locale;

public class TrackMapActivity extends Activity
{
   private GoogleMap googleMap=null;
   private MapFragment mapFragment;
   private RelativeLayout headerLayout;
   private TextView titleText;
   private TextView tabTitle;
   private Button gpsButton;
   private Button narrowButton;
   private Button standardButton;
   private Button wideButton;

   /**
    * trackPoint selects which point is edited: -1 is the finish line (start/finish when trackType
    * is 0), -2 the start, -3 pit entry, -4 pit exit, and 0 or more a split index shown one-based.
    */
   private int trackId=-1;
   private int trackType=0;
   private int trackPoint=-1;
   /**
    * When true, onResume opens TrackSetActivity once and clears the flag.
    */
   private boolean setNewPoint=false;

   /**
    * A point counts as unset when both coordinates lie within ±0.0001 of zero; that test gates
    * drawing, saving and whether onResume closes the screen.
    */
   private double pointLatitude=0.0;
   private double pointLongitude=0.0;
   /**
    * Tolerance level 1 is standard, 2 narrow and 3 wide; LocationTracks.getTolMeters turns it into
    * the circle radius.
    */
   private int tolerance=1;
   /**
    * Kept in a field so onResume can fire the same handler as the GPS button.
    */
   private android.view.View.OnClickListener gpsClickListener;


   /**
    * Used by the tolerance buttons, so a change is drawn at once.
    */
   private void selectTolerance(int type)
   {
      this.applyTolerance(type,true);
   }


   /**
    * Highlights exactly one button, and any value other than 2 or 3 becomes 1, so a stored 0 or 5
    * shows as standard.
    */
   private void applyTolerance(int type, boolean redraw)
   {
      OurApp app=(OurApp)this.getApplicationContext();

      if (type == 2)
      {
         // Narrow
         OurApp.setButtonActive(this,this.narrowButton,true);
         OurApp.setButtonActive(this,this.standardButton,false);
         OurApp.setButtonActive(this,this.wideButton,false);
      }
      else if (type == 3)
      {
         // Wide
         OurApp.setButtonActive(this,this.narrowButton,false);
         OurApp.setButtonActive(this,this.standardButton,false);
         OurApp.setButtonActive(this,this.wideButton,true);
      }
      else
      {
         // Standard
         type=1;
         OurApp.setButtonActive(this,this.narrowButton,false);
         OurApp.setButtonActive(this,this.standardButton,true);
         OurApp.setButtonActive(this,this.wideButton,false);
      }

      this.tolerance=type;

      // onResume passes false because it redraws right after with a camera move.
      if (redraw)
      {
         this.redrawMap(false);
      }
   }


   /**
    * Rebuilds every overlay from the current fields and returns early while the map is not ready,
    * so configureMap must call it again once the map arrives.
    */
   private void redrawMap(boolean move_camera)
   {
      GoogleMap p_map=this.googleMap;

      if (p_map == null)
      {
         return;
      }

      // Setup map options
      p_map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
      {
         @Override
         public void onMarkerDrag(Marker pMarker)
         {
            // Only the position is recorded during a drag and no redraw happens, so the circle
            // keeps its old center until the next redraw.
            LatLng pos=pMarker.getPosition();
            TrackMapActivity.this.pointLatitude=pos.latitude;
            TrackMapActivity.this.pointLongitude=pos.longitude;
         }

         @Override
         public void onMarkerDragEnd(Marker dragMarker)
         {
         }

         @Override
         public void onMarkerDragStart(Marker currentMarker)
         {
         }
      });

      p_map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
      {
         @Override
         public void onMapLongClick(LatLng pLatLng)
         {
            // A long-press moves the point to the pressed spot and redraws without moving the
            // camera, keeping the user's view.
            TrackMapActivity.this.pointLatitude=pLatLng.latitude;
            TrackMapActivity.this.pointLongitude=pLatLng.longitude;
            TrackMapActivity.this.redrawMap(false);
         }
      });

      // Clearing first keeps repeated redraws from stacking markers and circles; the listeners set
      // above replace the previous ones on each call.
      p_map.clear();

      if (this.pointLatitude >= 0.0001 || this.pointLatitude <= -0.0001 ||
          this.pointLongitude >= 0.0001 || this.pointLongitude <= -0.0001)
      {
         LatLng ourLatLng=new LatLng(this.pointLatitude,this.pointLongitude);

         // Create a marker for the current point
         MarkerOptions marker=new MarkerOptions();
         marker.position(ourLatLng);

         // The default covers trackPoint -1 on a track whose type is not 0.
         String str="Finish Line";

         if (this.trackPoint == -2)
         {
            str="Start Line";
         }
         else if (this.trackPoint == -1)
         {
            if (this.trackType == 0)
            {
               str="Start/Finish Line";
            }
         }
         else if (this.trackPoint == -3)
         {
            str="Pit Entry";
         }
         else if (this.trackPoint == -4)
         {
            str="Pit Exit";
         }
         else
         {
            // Split numbers are shown one-based
            str=String.format(Locale.US,"Split %d",this.trackPoint+1);
         }

         marker.title(str);
         marker.draggable(true);

         p_map.addMarker(marker);

         // Tolerance circle around the point
         CircleOptions circle=new CircleOptions();
         circle.center(ourLatLng);
         circle.strokeWidth(2.0f);
         circle.strokeColor(this.getResources().getColor(R.color.cyan));
         // Masking with 0xFFFFFF drops cyan's own alpha, and adding 0x40000000 sets alpha to 0x40,
         // about 25% opacity, so the fill is a faint version of the stroke.
         circle.fillColor((this.getResources().getColor(R.color.cyan) &0xFFFFFF)+0x40000000);
         // The radius is in meters and follows the current tolerance level.
         circle.radius(LocationTracks.getTolMeters(this.tolerance));
         p_map.addCircle(circle);

         if (move_camera)
         {
            // Zoom 17, no tilt, north-up; applied only on the first draw from configureMap or
            // onResume.
            CameraPosition position=new CameraPosition(ourLatLng,17.0f,0.0f,0.0f);
            CameraUpdate update=CameraUpdateFactory.newCameraPosition(position);

            p_map.moveCamera(update);
        }
      }

      // The map is forced to hybrid on every redraw.
      if (p_map.getMapType() != GoogleMap.MAP_TYPE_HYBRID)
      {
         p_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      }
   }


   private void configureMap(GoogleMap pMap)
   {
      Log.d("TrackAddict","Track map ready");

      // Stored before the UI-thread work so redrawMap can use the map as soon as it is called.
      this.googleMap=pMap;
      final GoogleMap p_map=pMap;
      this.runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Skips setup when onResume has already finished the screen, for example because no
            // point exists.
            if (TrackMapActivity.this.isFinishing())
            {
               return;
            }

            if (p_map != null)
            {
               // Without location permission this throws SecurityException; it is swallowed so the
               // map still works without the my-location layer.
               try
               {
                  p_map.setMyLocationEnabled(true);
               }
               catch (SecurityException ignored)
               {
               }

               // Setup view options
               p_map.setTrafficEnabled(false);
               p_map.setBuildingsEnabled(false);
               p_map.setIndoorEnabled(false);

               UiSettings settings=p_map.getUiSettings();

               if (settings != null)
               {
                  settings.setAllGesturesEnabled(true);
                  // Tilt is turned off after enabling all gestures, which leaves pan, zoom and
                  // rotate active.
                  settings.setTiltGesturesEnabled(false);
                  settings.setCompassEnabled(false);
                  settings.setIndoorLevelPickerEnabled(false);
                  settings.setMapToolbarEnabled(false);
                  settings.setMyLocationButtonEnabled(true);
               }

               // The first draw moves the camera onto the point.
               TrackMapActivity.this.redrawMap(true);
            }
         }
      });
   }


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      this.setContentView(R.layout.activity_trackmap);

      // Saved state takes precedence; when it is null, the intent extras are read into the same
      // variable. A missing key keeps the field's default.
      if (savedInstanceState != null || (savedInstanceState=this.getIntent().getExtras()) != null)
      {
         this.trackId=savedInstanceState.getInt("TrackID",this.trackId);
         this.trackType=savedInstanceState.getInt("TrackType",this.trackType);
         this.trackPoint=savedInstanceState.getInt("TrackPoint",this.trackPoint);
         this.setNewPoint=savedInstanceState.getBoolean("SetNewPoint",this.setNewPoint);
      }

      // Link up the menu header
      this.headerLayout=(RelativeLayout)this.findViewById(R.id.layout_header);
      this.titleText=(TextView)this.headerLayout.findViewById(R.id.text_title);
      this.tabTitle=(TextView)this.headerLayout.findViewById(R.id.text_tab_title);
      // A placeholder; onResume replaces it with the name of the selected point.
      this.tabTitle.setText("SET\nPOINT");
      this.gpsButton=(Button)this.findViewById(R.id.button_gps);
      this.gpsClickListener=new View.OnClickListener()
      {
         @Override
         public void onClick(View buttonPressed)
         {
            // Hands the track and point to TrackSetActivity. This screen stays underneath and
            // reloads the point from file when it resumes.
            Intent intent=new Intent(TrackMapActivity.this,TrackSetActivity.class);
               intent.putExtra("TrackID",TrackMapActivity.this.trackId);
               intent.putExtra("TrackType",TrackMapActivity.this.trackType);
               intent.putExtra("TrackPoint",TrackMapActivity.this.trackPoint);
            TrackMapActivity.this.startActivity(intent);
         }
      };
      this.gpsButton.setOnClickListener(this.gpsClickListener);
      this.narrowButton=(Button)this.findViewById(R.id.button_tracktol_narrow);
      this.narrowButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View buttonPressed)
         {
            TrackMapActivity.this.selectTolerance(2);
         }
      });
      this.standardButton=(Button)this.findViewById(R.id.button_tracktol_standard);
      this.standardButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View buttonPressed)
         {
            TrackMapActivity.this.selectTolerance(1);
         }
      });
      this.wideButton=(Button)this.findViewById(R.id.button_tracktol_wide);
      this.wideButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View buttonPressed)
         {
            TrackMapActivity.this.selectTolerance(3);
         }
      });

      // Prepare to set up the google map
      this.mapFragment=(MapFragment)this.getFragmentManager().findFragmentById(R.id.map);
      this.googleMap=null;
      // Keeps the display awake while the point is being positioned.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // The map arrives later through configureMap, so redrawMap calls made before then do
      // nothing.
      this.mapFragment.getMapAsync(new OnMapReadyCallback()
      {
         @Override
         public void onMapReady(GoogleMap pMap)
         {
            TrackMapActivity.this.configureMap(pMap);
         }
      });
   }


   @Override
   protected void onPause()
   {
      // Save the point automatically on pause
      if ((this.trackId >= 0 && this.pointLatitude >= 0.0001 || this.pointLatitude <= -0.0001) ||
          this.pointLongitude >= 0.0001 || this.pointLongitude <= -0.0001)
      {
         // Persists the current position and tolerance for this track and point, so changes made
         // by dragging or long-pressing survive leaving the screen.
         TrackRecord.setPointInFile(this.trackId,this.trackType,this.pointLatitude,
               this.pointLongitude,-1.0f,this.tolerance,this.trackPoint);
      }

      super.onPause();
   }


   @Override
   protected void onResume()
   {
      super.onResume();

      OurApp app=(OurApp)this.getApplicationContext();

      app.attachContext(this);
      app.applyServiceFlags(1);

      // Refresh the title in the header
      this.titleText.setText(app.getSessionTitle().toUpperCase());

      // Uses the same point-to-label mapping as the marker title in redrawMap, in upper case for
      // the tab.
      String str;

      if (this.trackPoint == -2)
      {
         str="SET\nSTART";
      }
      else if (this.trackPoint == -1)
      {
         if (this.trackType == 0)
         {
            str="SET\nSTART/FINISH";
         }
         else
         {
            str="SET\nFINISH";
         }
      }
      else if (this.trackPoint == -3)
      {
         str="SET\nPIT ENTRY";
      }
      else if (this.trackPoint == -4)
      {
         str="SET\nPIT EXIT";
      }
      else
      {
         // Split numbers are shown one-based
         str=String.format(Locale.US,"SET\nSPLIT %d",this.trackPoint+1);
      }

      this.tabTitle.setText(str);

      // Load the saved record for modification
      TrackRecord.TrackData data=TrackRecord.loadFromFile(this.trackId,this.trackType);

      // With no record the point resets to zero and standard tolerance, which closes the screen
      // below unless setNewPoint is set.
      if (data == null)
      {
         this.pointLatitude=0.0;
         this.pointLongitude=0.0;
         this.tolerance=1;
      }
      else
      {
         if (this.trackPoint == -2)
         {
            this.pointLatitude=data.startLatitude;
            this.pointLongitude=data.startLongitude;
            this.tolerance=data.startTolerance;
         }
         else if (this.trackPoint == -1)
         {
            this.pointLatitude=data.finishLatitude;
            this.pointLongitude=data.finishLongitude;
            this.tolerance=data.finishTolerance;
         }
         else if (this.trackPoint == -3)
         {
            this.pointLatitude=data.pitEntryLatitude;
            this.pointLongitude=data.pitEntryLongitude;
            this.tolerance=data.pitEntryTolerance;
         }
         else if (this.trackPoint == -4)
         {
            this.pointLatitude=data.pitExitLatitude;
            this.pointLongitude=data.pitExitLongitude;
            this.tolerance=data.pitExitTolerance;
         }
         else
         {
            // A split index of 0 or more reads straight from the per-split arrays.
            this.pointLatitude=data.pointLatitude[this.trackPoint];
            this.pointLongitude=data.pointLongitude[this.trackPoint];
            this.tolerance=data.pointTolerance[this.trackPoint];
         }
      }

      // The flag is cleared before launching, so returning from TrackSetActivity shows the map
      // instead of reopening it; onSaveInstanceState also saves the cleared value.
      if (this.setNewPoint)
      {
         // Open the settings screen to ask for a new point
         this.setNewPoint=false;
         this.gpsClickListener.onClick(this.gpsButton);
         // Returning here skips the no-point check, so the screen is not finished before a point
         // has been set.
         return;
      }

      // Nothing to show or edit, and finishing makes configureMap skip its setup.
      if (this.pointLatitude < 0.0001 && this.pointLatitude > -0.0001 &&
          this.pointLongitude < 0.0001 && this.pointLongitude > -0.0001)
      {
         // No existing point, so close this screen
         this.finish();
         return;
      }

      // The next line does the redraw, with a camera move.
      this.applyTolerance(this.tolerance,false);

      this.redrawMap(true);
   }


   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // The keys match those read in onCreate, so recreation restores the same track, point and
      // flag.
      savedInstanceState.putInt("TrackID",this.trackId);
      savedInstanceState.putInt("TrackType",this.trackType);
      savedInstanceState.putInt("TrackPoint",this.trackPoint);
      savedInstanceState.putBoolean("SetNewPoint",this.setNewPoint);

      super.onSaveInstanceState(savedInstanceState);
   }
}
