package org.lanvizo.droid;

/** The instances offered on the login screen; any other is typed as a custom URL. */
public class Instances {

    /**
     * host[:port] of each instance. The only one is the stand-in instance on this machine.
     */
    public static final String[] HOSTS = {"localhost:8080"};

    public static String urlFor(String host, boolean https) {
        return (https ? "https://" : "http://") + host + "/";
    }
}
