// Stand-in for the SDK's VIP state, which can't be had: no purchase is ever made here, so the user
// is not VIP unless a test's own call sets it.
package co.allconnected.lib.vip;

public class VipUtil {
    private static boolean vipUser;

    public static boolean isVipUser() {
        return vipUser;
    }

    public static void setVipUser(boolean vip) {
        vipUser = vip;
    }
}
