package garmeto.arch.core;

import java.io.File;

/**
 * Local folders and theme paths of the client.
 * Theme paths are class-path resource pieces joined with plain
 * concatenation; the other paths are on the file system, under
 * an application folder in the user's home.
 */
public class FileConstant {
    private static final String SEP = File.separator;

    //file system folders
    public static final String USER_HOME_DIR = System.getProperty("user.home");
    public static final String HOME_DIR = USER_HOME_DIR + SEP + ".garmeto" + SEP;
    public static final String CACHE_DIR = HOME_DIR + "cache";
    public static final String STATE_DIR = HOME_DIR + "state";
    public static final String AUDIO_DIR = STATE_DIR + SEP + "audio";
    public static final String SYN_THEME_DIR = STATE_DIR + SEP + "synchronize" + SEP;
    public static final String SUGGEST_THEME_DIR = STATE_DIR + SEP + "suggestion" + SEP;
    public static final String BANNED_THEME_DIR = STATE_DIR + SEP + "banned";
    public static final String APPOINTMENT_THEME_DIR = STATE_DIR + SEP + "appointments";
    public static final String CONTACTS_THEME_DIR = STATE_DIR + SEP + "contacts";
    public static final String BOOKMARKS_THEME_DIR = STATE_DIR + SEP + "bookmarks";
    public static final String PROFILE_THEME_DIR = "profile" + SEP;
    // beside HOME_DIR, which a declined restore or a terminated account removes as a whole
    public static final String CERT_FILE = USER_HOME_DIR + SEP + ".garmeto.cer";

    //theme pieces, joined after THEME_DIR
    public static final String THEME_DIR = "theme/default/";
    public static final String ICON_THEME_DIR = "icon/";
    public static final String MISC_THEME_DIR = "misc/";
    public static final String ALERT_THEME_DIR = "alert/";
    public static final String BOARD_THEME_DIR = "board/";
    public static final String COMMUNITY_THEME_DIR = "community/";
    public static final String FLOWER_THEME_DIR = "flower/";
    public static final String SIGNIN_THEME_DIR = "signin/";
    public static final String TOUR_THEME_DIR = "tour/";
    public static final String WIZARD_THEME_DIR = "wizard/";
    public static final String EMOTICONS_THEME_DIR = "emoticons/";
    public static final String FRAME_THEME_DIR = "frame/";
    public static final String FRAME_TYPE1_THEME_DIR = "type1/";
    public static final String FRAME_TYPE2_THEME_DIR = "type2/";

    //full theme prefixes
    public static final String BG_DIR = THEME_DIR + "bg/";
    public static final String BUTTON_DIR = THEME_DIR + "button/";
    public static final String CHAT_DIR = THEME_DIR + "chat/";
    public static final String MAIN_DIR = THEME_DIR + "main/";
    public static final String PROFILE_DIR = THEME_DIR + "profile/";
    public static final String ICON_DIR = THEME_DIR + ICON_THEME_DIR;
    public static final String MISC_DIR = THEME_DIR + MISC_THEME_DIR;
    public static final String AUDIO_THEME_DIR = THEME_DIR + "audio/";

    /**
     * No FileConstant object should be created.
     */
    protected FileConstant() {}
}
