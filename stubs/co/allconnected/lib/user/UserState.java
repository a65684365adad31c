// Stand-in for the SDK's user state, which can't be had: no purchase is ever made here, so the user
// is not ad-free unless a test's own call sets it.
package co.allconnected.lib.user;

public class UserState {
    private static boolean adFree;

    public static boolean isAdFree() {
        return adFree;
    }

    public static void setAdFree(boolean free) {
        adFree = free;
    }
}
