package garmeto.arch.core;

/**
 * Servers, menu labels and security questions of the client.
 * The server host comes from the system property garmeto.server,
 * localhost when it is not set.
 */
public class ClientConstant {

    //server host, tried in turn by ClientSecurityManager
    public static String DEFAULT_SERVER = getServerList()[0];
    public static final String IM_SERVER = DEFAULT_SERVER;

    //menu labels: "#" separator, "%" check item, "@" nested menu
    public static final String[] MAIN_MENU = { "File", "Tools", "Actions", "Help" };

    public static final String[] FILE_MENU = { "@My Status", "%Show Start Page", "Clear Cache", "#",
        "Privacy...", "Preferences...", "#", "Sign Out", "#", "Exit" };

    public static final String[] MY_STATUS_MENU = { "Online", "Away", "Busy", "Do Not Disturb",
        "Privacy / Invisible", "Offline" };

    public static final String[] TOOLS_MENU = { "%Always on Top", "#", "%Show Memory Indicator", "#",
        "Photo Gallery...", "#", "Update Profile...", "Premium Membership", "Share", "#",
        "Edit Registration...", "Terminate Account..." };

    public static final String[] ACTIONS_MENU = { "@Go To", "#", "Share a File...", "Add a Contact...",
        "Search...", "Manage History...", "@Check For", "#", "View My Profile" };

    public static final String[] GO_TO_MENU = { "Profile", "Contacts", "Alerts", "Community" };

    public static final String[] CHECK_FOR_MENU = { "Autosuggestion", "Profiles Matched",
        "Online Appointments", "Items Received" };

    public static final String[] HELP_MENU = { "Help Contents", "Show Quick Tour",
        "Frequently Asked Questions", "Contact Support", "#", "Website", "#", "View EULA", "#", "About" };

    //security questions, sent to the server as they are
    public static final String[] questions = { "What is your mother's maiden name?",
        "What was the name of your first pet?", "What city were you born in?",
        "What was the name of your first school?", "What is your favourite colour?" };

    /**
     * No ClientConstant object should be created.
     */
    protected ClientConstant() {}

    /**
     * This method returns the servers the client may connect to.
     * @return the server hosts, never empty.
     */
    public static String[] getServerList() {
        return new String[] { System.getProperty("garmeto.server", "localhost") };
    }
}
