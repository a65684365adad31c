// Stand-in for the VPN SDK's server model, which can't be had: the fields that the app reads, and
// where VpnAgent's stand-in connects.
package co.allconnected.lib.model;

public class VpnServer {
    public String flag;
    public String protocol;
    public String host;
    public int port;
}
