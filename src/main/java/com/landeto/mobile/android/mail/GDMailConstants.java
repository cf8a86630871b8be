/*
 * Gathers the mail feature's shared constants: request codes for starting screens, the result
 * codes those screens return, folder names, mark action names with their numeric codes, limits,
 * and web service addresses. Result-code groups reuse the same numbers; for example, 0 means same
 * folder selected, move cancelled or no account selected. A result code therefore only means
 * something alongside the request code it answers. EMAIL_WS_URL is the only field that is not
 * final; it starts as EMAIL_PROD_URL.
 */
package com.landeto.mobile.android.mail;

public class GDMailConstants
{
    /**
     * -1 marks an unset id, number or revision.
     */
    public static final int     ENTRY_ID_NONE = -1;
    
    public static final int     OFF_USER_NUM_ID_NONE = -1;
    
    public static final int      REVISION_NUMBER_NONE = -1;
    
    /**
     * 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, which fits in an int; the same int product
     * overflows once the day count goes past 24.
     */
    public static final int      MAIL_TIMEOUT_MILLIS = 10 * 24 * 60 * 60 * 1000;         // 10 days
    
    public static final String  SAVED_MAIL_ACCOUNTS  = "_sma";
    public static final String  SCHEMA_VERSION       = "1";

    /**
     * Intent extra name under which a request code can be passed along.
     */
    public static final String  EXTRA_REQUEST_CODE                       = "extra_request_code";
    
    /**
     * Service result codes, where 0 means success for both groups.
     */
    public static final int     MSA_RESULT_CODE_SUCCESS                  = 0;
    public static final int     MSA_RESULT_CODE_AUTH_TOKEN_EXPIRED       = -100;
    public static final int     MSA_RESULT_CODE_BAD_FOLDER               = -400;
    
    public static final int     CSA_RESULT_CODE_SUCCESS                  = 0;
    
    /**
     * Chained codes count up from the one before: CHANGE_FOLDER to ADD_NEW_ACCOUNT are 0 to 3,
     * COMPOSE to ECC_SETUP are 5 to 9, and EDIT_WORKSPACE_CONTACT to OFF_TOUR are 11 to 14.
     * Inserting a code into a chain shifts every later code in it.
     */
    protected static final int  REQUEST_CODE_NONE                        = -1;
    protected static final int  REQUEST_CODE_CHANGE_FOLDER               = 0;
    protected static final int  REQUEST_CODE_MOVE_TO_FOLDER              = REQUEST_CODE_CHANGE_FOLDER + 1;
    protected static final int  REQUEST_CODE_FETCH_EMAIL                 = REQUEST_CODE_MOVE_TO_FOLDER + 1;
    protected static final int  REQUEST_CODE_ADD_NEW_ACCOUNT             = REQUEST_CODE_FETCH_EMAIL + 1;
    protected static final int  REQUEST_CODE_COMPOSE                     = 5;
    protected static final int  REQUEST_CODE_ATTACHMENTS                 = REQUEST_CODE_COMPOSE + 1;
    protected static final int  REQUEST_CODE_CHOOSE_ATTACHMENT           = REQUEST_CODE_ATTACHMENTS + 1;
    protected static final int  REQUEST_CODE_SEARCH_MESSAGES             = REQUEST_CODE_CHOOSE_ATTACHMENT + 1;
    public  static final int    REQUEST_CODE_ECC_SETUP                   = REQUEST_CODE_SEARCH_MESSAGES + 1;
    protected static final int  REQUEST_CODE_EDIT_WORKSPACE_CONTACT      = 11;
    protected static final int  REQUEST_CODE_GET_SEARCH_RESULTS          = REQUEST_CODE_EDIT_WORKSPACE_CONTACT + 1;
    protected static final int  REQUEST_CODE_CHOOSE_FILE_FROM_OFF        = REQUEST_CODE_GET_SEARCH_RESULTS + 1;
    public  static final int    REQUEST_CODE_OFF_TOUR                    = REQUEST_CODE_CHOOSE_FILE_FROM_OFF + 1;

    /**
     * Account screen results; 0 here shares its number with the first code of most groups below.
     */
    protected static final int  RESULT_CODE_NO_ACCOUNT_SELECTED          = 0;
    public static final int     RESULT_CODE_CURRENT_ACCOUNT_SELECTED     = 1;
    public static final int     RESULT_CODE_CURRENT_ACCOUNT_DELETED      = 2;
    public static final int     RESULT_CODE_NEW_ACCOUNT_SELECTED         = 3;
    public static final int     RESULT_CODE_LOGGED_OUT                   = 4;
    
    public static final int     RESULT_CODE_ECC_SETUP_CANCEL             = 0;
    public static final int     RESULT_CODE_ECC_SETUP_SUCCESS            = 1;
    
    /**
     * Returned by FolderListActivity in browse mode, depending on whether the picked folder's name
     * differs from the current one.
     */
    protected static final int  RESULT_CODE_SAME_FOLDER_SELECTED         = 0;
    protected static final int  RESULT_CODE_NEW_FOLDER_SELECTED          = 1;
    
    public static final int     RESULT_CODE_NEW_ACCOUNT_CANCEL                  = 0;
    public static final int     RESULT_CODE_NEW_ACCOUNT_SUCCESS                 = 1;
    protected static final int  RESULT_CODE_NEW_ACCOUNT_FAILED_FETCHING_FOLDERS = 2;
    
    protected static final int  RESULT_CODE_ATTACHMENTS_MODIFIED         = 1;
    protected static final int  RESULT_CODE_NO_ATTACHMENTS_ADDED         = 0;
    
    /**
     * FolderListActivity sets SUCCESS or ERROR after its move task ends, depending on whether the
     * server call went through.
     */
    protected static final int  RESULT_CODE_MOVE_MESSAGES_CANCEL         = 0;
    protected static final int  RESULT_CODE_MOVE_MESSAGES_SUCCESS        = 1;
    protected static final int  RESULT_CODE_MOVE_MESSAGES_ERROR          = 2;
    
    protected static final int  RESULT_CODE_EDIT_WORKSPACE_CONTACT_ADDED = 3;
    protected static final int  RESULT_CODE_EDIT_WORKSPACE_CONTACT_SAVED = 1;
    protected static final int  RESULT_CODE_EDIT_WORKSPACE_CONTACT_CANCEL = 0;
    public static final int     RESULT_CODE_EDIT_WORKSPACE_CONTACT_DELETED = 2;
    
    // message compose activity results
    protected static final int  RESULT_CODE_COMPOSE_MESSAGE_DISCARD      = 0;
    protected static final int  RESULT_CODE_COMPOSE_MESSAGE_SAVED        = 1;
    protected static final int  RESULT_CODE_COMPOSE_MESSAGE_SENT         = 2;
    
    protected static final int  RESULT_CODE_SEARCH_MODIFY                = 1;
    
    /**
     * Starting value of GDMailAccount's default folder name.
     */
    public static final String  DEFAULT_FOLDER               = "INBOX";
    public static final String  SENT_FOLDER_DISPLAY_NAME_LC  = "sent items";    
    protected static final String  EMAIL_LANDING_PAGE_URL
                                             = "http://m.vendor.example/Products/ApplicationLanding/Email2.aspx";

    public static final String  DEFAULT_OFF_LANDING_PAGE_URL = "http://m.vendor.example/Products/ApplicationLanding/OFF2.aspx";
    
    /**
     * Mark action names paired with numeric codes that chain from SPAM = 0 up to UNFLAGGED = 4,
     * with -1 for an invalid action.
     */
    public static final String  MARK_ACTION_STRING_SPAM      = "spam";
    public static final String  MARK_ACTION_STRING_READ      = "read";
    public static final String  MARK_ACTION_STRING_UNREAD    = "unread";
    public static final String  MARK_ACTION_STRING_FLAGGED   = "flag";
    public static final String  MARK_ACTION_STRING_UNFLAGGED = "unflag";
    public static final String  MARK_ACTION_STRING_DELETED   = "deleted";
    public static final int     MARK_ACTION_SPAM       = 0;
    public static final int     MARK_ACTION_READ       = MARK_ACTION_SPAM + 1;
    public static final int     MARK_ACTION_UNREAD     = MARK_ACTION_READ + 1;
    public static final int     MARK_ACTION_FLAGGED    = MARK_ACTION_UNREAD + 1;
    public static final int     MARK_ACTION_UNFLAGGED  = MARK_ACTION_FLAGGED + 1;
    public static final int      MARK_ACTION_INVALID   = -1;
    
    public static final int     DEFAULT_MESSAGE_COUNT = 25;
    
    protected static final int  AUTOSAVE_DELAY_SECONDS          = 15;
    
    /**
     * Full server folder names, each under the INBOX prefix.
     */
    public static final String  TRASH_FOLDER_NAME = "INBOX.Trash";
    
    /**
     * Size limits expressed in megabytes.
     */
    protected static final int  EMAIL_MESSAGE_SIZE_LIMIT_MB    = 20;
    protected static final int  ATTACHMENT_FILE_SIZE_LIMIT_MB  = 20;
    
    public static final int     EMAIL_MESSAGE_LOST_FOLDER      = 79;
    
    public static final String  MESSAGE_HEADER_PREFERRED_TYPE_HTML = "html";
    public static final String  MESSAGE_HEADER_PREFERRED_TYPE_TEXT = "text";
    
    protected static final String EXTRA_MODE_SEARCH = "extra_mode_search";
    
    protected static final int  MAX_SEARCH_RESULTS = 50;
    
    protected static final String  DRAFTS_FOLDER_NAME = "INBOX.Drafts";
    protected static final String  TEMPLATES_FOLDER_NAME = "INBOX.Email_Templates";
    protected static final String  SENT_FOLDER_NAME = "INBOX.Sent_Items";
    
    public static final String COMPOSE_ACTION_REPLY = "reply";
    public static final String COMPOSE_ACTION_FORWARD = "forward";

    /**
     * Service addresses per environment; dev, test and prod hold the same address.
     */
    public static final String EMAIL_DEV_URL  = "https://mail-api.vendor.example/msa/service.asmx";
    public static final String EMAIL_DEBUG_URL  = "http://mob.debug.vendor.example/msa/service.asmx";
    public static final String EMAIL_TEST_URL = "https://mail-api.vendor.example/msa/service.asmx";
    public static final String EMAIL_PROD_URL = "https://mail-api.vendor.example/msa/service.asmx";
    
    public static final String  EMAIL_WS_NAMESPACE                 = "#MailServiceAggregator";

    /**
     * Public and static, so an assignment changes the address for every reader in the process.
     */
    public static String  EMAIL_WS_URL     = EMAIL_PROD_URL;
    
}
