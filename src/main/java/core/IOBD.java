package core;

/**
 * Callback that receives each float array of OBD data from OBD.
 */
public interface IOBD
{
    public abstract void onObdUpdate(float[] data);
}
