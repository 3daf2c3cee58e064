/*
 * Wraps a native vehicle interface link. The constructor calls init with transport and logging
 * flags; release routes to the private end, and finalize calls release. An instance opens, resyncs
 * and closes the link, and reads or clears trouble codes as strings.
 */
package core;

public class Mpvi2
{

    public Mpvi2(boolean useUsb, boolean logToHost)
    {
        init(useUsb, logToHost);
    }

    public native void init(boolean useUsb, boolean logToHost);
    private native void end();

    public void release()
    {
        end();
    }

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    /**************
     * Interface Methods *
     **************/

    public native String getDTCs(boolean pending);
    public native String clearDTCs();
    public native boolean isOpen();
    public native boolean open();
    public native boolean resync();
    public native void close();
    public native boolean isScanningSupported();

    /**
     * Private long fields starting at 0; no Java code here uses them.
     */
    private long mLogger = 0;
    private long mMpviPtr = 0;
    private long mProgressString = 0;

}
