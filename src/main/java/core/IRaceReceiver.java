package core;

/**
 * Callback given a race captain name and code; returns a boolean.
 */
public interface IRaceReceiver
{
    public abstract boolean onConnection(final String raceCaptainName, final String code);
}
