package app.hpt;

import android.location.Location;

/** Interface to handle location messages */
public interface FixListener
{
    /** Process location message */
    public void onLocation(Location location, double pEmitTime);
}
