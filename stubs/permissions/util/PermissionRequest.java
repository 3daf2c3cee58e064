// Stand-in for the runtime-permissions helper library (permissions.util), which is not served: a
// pending permission request that a rationale dialog lets go on or cancels.
package permissions.util;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
