package core;

/**
 * Static native calls for live-telemetry IDs: hash a login, test connectivity, get a new ID from a
 * previous one, or delete one. NewID stores eventID under the name id.
 */
public class LiveTelemetry
{
    public static class NewID
    {
        public NewID(int eventID, int publicID, int passcode)
        {
            this.id = eventID;
            this.publicID = publicID;
            this.passcode = passcode;
        }

        public int id;
        public int publicID;
        public int passcode;
    };

    public LiveTelemetry()
    {
    }

    public static native int loginHash(int id, int passcode);
    public static native boolean testConnect();
    public static native NewID getNewID(int previousID, int previousPasscode);
    public static native void deleteID(int eventID, int passcode);
    
}
