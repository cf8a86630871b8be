package com.landeto.mobile.android.ws;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.HttpRequestor;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.AttachmentListActivity;
import com.landeto.mobile.android.mail.GDMailAccount;
import com.landeto.mobile.android.mail.GDMailConstants;
import com.landeto.mobile.android.mail.UploadFileHttpRequestor;
import com.landeto.mobile.android.mail.core.FolderMap;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.mail.core.MailDirectory;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;
import com.landeto.mobile.android.mail.core.MailDirectoryField;
import com.landeto.mobile.android.mail.core.MessageAttachment;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.mail.core.MessageHeaderMap;
import com.landeto.mobile.android.mail.core.MobileOFFFile;
import com.landeto.mobile.android.mail.core.MobileOFFFolder;
import com.landeto.mobile.android.mail.core.OutgoingMailMessage;
import com.landeto.mobile.android.mail.sax.AddDirectoryEntryHandler;
import com.landeto.mobile.android.mail.sax.AttachmentKeysHandler;
import com.landeto.mobile.android.mail.sax.FolderListHandler;
import com.landeto.mobile.android.mail.sax.GetAttachmentFromOffHandler;
import com.landeto.mobile.android.mail.sax.GetCalendarLinkHandler;
import com.landeto.mobile.android.mail.sax.GetDirectoriesHandler;
import com.landeto.mobile.android.mail.sax.GetDirectoryFieldsHandler;
import com.landeto.mobile.android.mail.sax.GetDownloadUrlHandler;
import com.landeto.mobile.android.mail.sax.GetEntriesByDirectoryHandler;
import com.landeto.mobile.android.mail.sax.GetOffFileListHandler;
import com.landeto.mobile.android.mail.sax.GetOffFolderListHandler;
import com.landeto.mobile.android.mail.sax.GetOffUserNumHandler;
import com.landeto.mobile.android.mail.sax.LoginHandler;
import com.landeto.mobile.android.mail.sax.MessageDetailsHandler;
import com.landeto.mobile.android.mail.sax.MessageListHandler;
import com.landeto.mobile.android.mail.sax.MoveAttachmentToOffHandler;
import com.landeto.mobile.android.mail.sax.SaveDraftHandler;
import com.landeto.mobile.android.mail.sax.SendSimpleMessageHandler;
import com.landeto.mobile.android.mail.sax.UploadFileHandler;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GDMSAClient extends WSClient {

    private static GDMSAClient instance;
    private static boolean initialized = false;

    /**
     * Initialize the global WebService.
     *
     * @param webServiceNS  The namespace for the WebService, non blank/null
     * @param webServiceURL The url for the WebService, must be a valid url
     * @throws RuntimeException if the given namespace is invalid or if the
     *                          supplied URL is not valid
     */
    public static void initialize(String webServiceNS, String webServiceURL) {

        // The new client is published only after both checks pass. A blank namespace or a
        // malformed URL throws and leaves any earlier instance and the initialized flag as they
        // were.
        GDMSAClient ws = new GDMSAClient();

        if (!StringUtil.isNotBlank(webServiceNS)) {
            throw new RuntimeException("WebServices must be initialized with non blank/null namespace");
        }
        ws.webServiceNS = webServiceNS;

        try {
            // Constructed only to validate the URL; the URL object itself is discarded.
            new URL(webServiceURL);
            ws.webServiceUrl = webServiceURL;
            // Calling initialize again replaces the shared instance, and later instance() calls
            // return the new one.
            instance = ws;
            initialized = true;
        } catch (MalformedURLException e) {
            throw new RuntimeException("WebServices must be initialized with valid URL  (supplied url: " + webServiceURL + ")" );
        }
    }

    /**
     * Get the global WebServices instance.  If the static initialize method has not been called, the
     * web service will be initialized with default values.
     *
     * @return The web service.
     */
    public static GDMSAClient instance() {
        // The first call without a prior initialize uses the default namespace and
        // GDMailConstants.EMAIL_WS_URL. If that URL is malformed, instance() throws a
        // RuntimeException.
        if (!initialized) {
            initialize("#MailServiceAggregator", GDMailConstants.EMAIL_WS_URL);
        }

        return instance;
    }

    /**
     * Number of progress steps each operation reports. For example, login calls onProgressUpdate
     * three times on a full run: before the call, after the call and after parsing.
     */
    public static final int GDMSACLIENT_PROGRESS_STEPS_LOGIN = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_GET_FOLDER_MAP = 2;
    public static final int GDMSACLIENT_PROGRESS_STEPS_GET_MESSAGE_HEADER_MAP = 2;
    public static final int GDMSACLIENT_PROGRESS_STEPS_MOVE_MESSAGES = 2;
    public static final int GDMSACLIENT_PROGRESS_STEPS_MARK_MESSAGES = 2;
    public static final int GDMSACLIENT_PROGRESS_STEPS_FETCH_MESSAGE = 4;
    public static final int GDMSACLIENT_PROGRESS_STEPS_SAVE_DRAFT = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_SEND_SIMPLE_MESSAGE = 2;
    public static final int GDMSACLIENT_PROGRESS_STEPS_ADVANCED_MESSAGE_SEARCH = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_GET_DOWNLOAD_URL = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_POPULATE_DIRECTORIES = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_EDIT_DIRECTORY_ENTRY = 2;
    public static final int GDMSACLIENT_PROGRESS_STEPS_ADD_DIRECTORY_ENTRY = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_REMOVE_DIRECTORY_ENTRY = 2;
    public static final int GDMSACLIENT_PROGRESS_STEPS_GET_CALENDAR_LINK = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_MOVE_ATTACHMENT_TO_OFF = 3;
    public static final int GDMSACLIENT_PROGRESS_STEPS_GET_ATTACHMENT_KEYS = 3;

    /**
     * Login with the supplied credentials. The Hash of the returned result can
     * be used subsequently within this session to silently login again after a
     * timeout.
     *
     * @param username The username for the account to login.
     * @param password The password for the account to login.
     * @return LoginResult containing success information (maybe partial unless success = true), or null if cancelled.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public LoginResult login(GDMailTask task, String username, String password) throws WebServicesException {
        // Returns null on cancel at any check. Once the parse has succeeded, the result is
        // returned even if the task was cancelled afterward.
        if ((task != null) && (task.isCancelled())) {
            return null;
        }
        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Credentials ");
        reqXML.append(Utils.xml().attr("Username", username));
        // Only the password is passed through escapeHTML; the username goes to attr as it is.
        reqXML.append(Utils.xml().attr("Password", StringUtil.escapeHTML(password)));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }
        // call the webservice
        String response = callWS("Login", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }
        // Parse the results
        LoginHandler oHandler = new LoginHandler();
        LoginResult loginResult = null;

        try {
            Utils.xml().parseViaSAX(response, oHandler);
            loginResult = oHandler.mResult;
        } catch (Exception e) {
            throw new WebServicesException(e);
        }
        if (task != null) {
            task.onProgressUpdate();
        }
        return loginResult;
    }

    /**
     * Get the folder map that details every folder in the email account.
     *
     * @param task The task calling this method for cancel confirmation.
     * @return A FolderMap of all the folders and sub folders in the email account, or null if canceled.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public FolderMap getFolderMap(GDMailTask task) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // call the webservice
        InputStream istream = retryCallWSForStream("GetFolderListST", "<GetFolderList/>", task);

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }

        // Parse the results
        FolderListHandler oHandler = new FolderListHandler();
        FolderMap folderMap = null;
        try {
            Utils.xml().parseViaSAX(istream, oHandler);
            folderMap = oHandler.mFolderMap;
        } catch (Exception e) {
            throw new WebServicesException(e);
        } finally {
            // Closed in finally so the stream is released on a parse failure too.
            closeStream(istream);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return folderMap;
    }

    /**
     * Get the message header map of all the emails contained in the supplied
     * folder.
     *
     * @param task  The task calling this method for cancel confirmation.
     * @param folderNum  The email folder identifier.
     * @param offset  The amount of emails to offset the result.
     * @param messageCount  The limit result count.
     * @param messageFilter  The filter applied to the emails.
     * @param includeUnread Includes the unread count in the result (if true)
     * @return MessageHeaderMap of MessageHeaders or null if cancelled.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public MessageHeaderMap getMessageHeaderMap(GDMailTask task, long folderNum, int offset,
                                                int messageCount, String messageFilter, boolean includeUnread) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("FolderNum", Long.toString(folderNum)));
        reqXML.append(Utils.xml().attr("Offset", Integer.toString(offset)));
        reqXML.append(Utils.xml().attr("MessageCount", Integer.toString(messageCount)));
        reqXML.append(Utils.xml().attr("MessageFilter", messageFilter));

        // When false, the attribute is left out rather than sent as "false".
        if(includeUnread) {
        	reqXML.append(Utils.xml().attr("IncludeFolderUnreadCount", "true"));
        }

        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }

        InputStream istream = retryCallWSForStream("GetMessageListST", reqXML.toString(), task);

        // Parse the results
        MessageListHandler oHandler = new MessageListHandler();
        MessageHeaderMap returnValue = null;
        try {
            Utils.xml().parseViaSAX(istream, oHandler);
            returnValue = oHandler.getMessageHeaderMap();
        } catch (Exception e) {
            throw new WebServicesException(e);
        } finally {
            closeStream(istream);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return returnValue;
    }

    /**
     * Move one or more messages from one folder to another folder.
     *
     * @param task  The asyncTask calling this method for cancel confirmation.
     * @param headerNums  The list of the headerNums to move.
     * @param targetFolder  The email folder destination.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public void moveMessages(GDMailTask task, List<Long> headerNums, int targetFolder)
            throws WebServicesException {
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("HeaderNums", joinHeaderNums(headerNums)));
        reqXML.append(Utils.xml().attr("TargetFolder", targetFolder));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return;
            }
            task.onProgressUpdate();
        }
        callWS("Move", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return;
            }
            task.onProgressUpdate();
        }
    }

    /**
     * Fetch a message header's message body.
     * Note: if fetching message, remember to call with true in extendedHeader, although please
     *       re-read the notes below about this parameter
     * @param task The asyncTask calling this method for cancel confirmation.
     * @param header The message header.  Do not call with a cutdown header, but it is Ok to call
     *               with a totally empty header.
     * @param contentType The content type to retrieve.
     * @param extendedHeader If true, retrieves the extended header from the web service.
     *                   Note: For the webservice to return ToAddresses and CcAddresses, this
     *                   parameter must be True
     * @return True if successful, False if cancelled or if exception with web service call
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public boolean fetchMessage(GDMailTask task, MessageHeader header, String contentType, boolean extendedHeader)
            throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return false;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        // header must be non-null because headerNum is read before anything else. An empty header
        // with a default headerNum is accepted.
        reqXML.append(Utils.xml().attr("HeaderNum", Long.valueOf(header.headerNum)));
        reqXML.append(Utils.xml().attr("PreferredType", contentType));
        reqXML.append(Utils.xml().attr("ExtendedHeader", extendedHeader?1:0));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return false;
            }
            task.onProgressUpdate();
        }

        // call the webservice
        InputStream istream = retryCallWSForStream("FetchMessageST", reqXML.toString(), task);

        if (task != null) {
            if (task.isCancelled()) {
                return false;
            }
            task.onProgressUpdate();
        }

        // Parse the results
        MessageDetailsHandler oHandler = new MessageDetailsHandler();
        MessageHeader newMsgHeader;
        try {
            // Parse the data.
            newMsgHeader = null;
            Utils.xml().parseViaSAX(istream, oHandler);
            newMsgHeader = oHandler.mMessageHeader;
        } catch (Exception e) {
            // Parse failures are only logged here, not thrown, so the method returns false instead
            // of raising WebServicesException. The stream is still closed in the finally block.
            newMsgHeader = null;
            e.printStackTrace();
        } finally {
            closeStream(istream);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        if (newMsgHeader != null) {
            // The content type is compared case-insensitively. "text" or "TEXT" fills textBody,
            // and any other type fills body. Only the matching field is overwritten.
            if (contentType.toLowerCase().equals("text")) {
                header.textBody = newMsgHeader.body;
            } else {
                header.body = newMsgHeader.body;
            }
            header.mIsNil = newMsgHeader.mIsNil;
            
            // Files attachments save
            header.mAttachments = newMsgHeader.mAttachments;
            
            // The following two fields may be null
            //  if 'extendedHeader' is false.
            //  if caller calls with a totally blank <MessageHeader>
            if (extendedHeader) {
                // Without the extended header the caller's existing to and cc values are kept
                // rather than cleared.
                header.to = newMsgHeader.to;
                header.cc = newMsgHeader.cc;
            }
        } else {
            // On a failed parse one more progress update is sent, so this path reports one step
            // more than a successful fetch.
            if (task != null) {
                task.onProgressUpdate();
            }
        }

        return (newMsgHeader != null);
    }

    /**
     * Initiate a Silent Logout
     *
     * @param sessionHeaderXML The SOAP header naming the session to end (getSoapHeaderXML, taken while it was current)
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public String logout(final String sessionHeaderXML) throws WebServicesException {
        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Logout ");

        reqXML.append("/>");
        // Sends the header the caller supplies instead of getSoapHeaderXML. The session that ends
        // is the one captured, whatever account is current now.
        HttpRequestor oRequest = createHttpRequestor("Logout", reqXML.toString());
        oRequest.setSoapHeaderContents(sessionHeaderXML);
        try {
            return oRequest.request();
        } catch (Exception e) {
            throw new WebServicesException(e);
        }
    }

    /**
     * Saves or updates a draft message on the mail service.
     *
     * @param task     The asyncTask calling this method for cancel confirmation.
     * @param message  OutgoingMailMessage to save as a draft.
     * @return Int containing revision number for the saved draft, or -1 if unsuccessful.
     * @throws WebServicesException Any problems processing the Web Service
     *                              call
     */
    public int saveDraft(final GDMailTask task, final OutgoingMailMessage message) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return -1;
        }

        // assemble the request xml
        String reqXML = buildDraftSimpleMessageRequestXml(true, message);

        if (task != null) {
            if (task.isCancelled()) {
                return -1;
            }
            task.onProgressUpdate();
        }

        // Execute web service call
        String response = callWS("SaveDraft", reqXML);

        if (task != null) {
            if (task.isCancelled()) {
                return -1;
            }
            task.onProgressUpdate();
        }

        // Parse the results
        SaveDraftHandler oHandler = new SaveDraftHandler();
        try {
            Utils.xml().parseViaSAX(response, oHandler);
        } catch (Exception e) {
            // A parse failure is only logged. The revision returned is then whatever the handler
            // holds.
            e.printStackTrace();
        }
        if (task != null) {
            task.onProgressUpdate();
        }
        return oHandler.getDraftRevision();
    }

     /**
     * Send a simple message from the server account.
     *
     * @param task  The asyncTask calling this method for cancel confirmation.
     * @param message  OutgoingMailMessage to send.
     */
    public boolean sendSimpleMessage(GDMailTask task, OutgoingMailMessage message) {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return false;
        }

        // Starts as true so that any exception, or a result code other than 0, yields false. This
        // method never throws, even though callWS can.
        boolean anyErrors = true;
        // assemble the request xml
        String request = buildDraftSimpleMessageRequestXml(false, message);

        if (task != null) {
            if (task.isCancelled()) {
                return false;
            }
            task.onProgressUpdate();
        }

        try {
            // Execute web service call
            String response = callWS("SendSimpleMessage", request);

            // Parse the results
            SendSimpleMessageHandler oHandler = new SendSimpleMessageHandler();
            Utils.xml().parseViaSAX(response, oHandler);
            // Only result code 0 counts as sent.
            if (oHandler.mResultCode == 0) {
                anyErrors = false;
            }
        } catch (Exception e) {
            Log.e("gdmail", "Failed to send message \"" + message.getSubjectField() + "\"");
            e.printStackTrace();
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return !anyErrors;
    }
    
    /**
     * Mark one or more messages.
     *
     * @param task  The asyncTask calling this method for cancel confirmation.
     * @param headerNums  The list of the headerNums to mark.
     * @param action  The action to perform on the message.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public void markMessages(GDMailTask task, List<Long> headerNums, String action)
            throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("HeaderNums", joinHeaderNums(headerNums)));
        reqXML.append(Utils.xml().attr("Action", action));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return;
            }
            task.onProgressUpdate();
        }

        // Execute web service call
        callWS("Mark", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return;
            }
            task.onProgressUpdate();
        }
    }

    /**
     * Parse failures are only logged, so the returned key comes from whatever the handler had
     * read. Unlike the GDMailTask methods, there is no cancel check here.
     */
    public String uploadFile(AttachmentListActivity.UploadFileTask task,
    						 InputStream data, String filename) throws WebServicesException {
        String response = callWSUploadFile(task, data, filename);

        // Parse the results
        UploadFileHandler oHandler = new UploadFileHandler();
        try {
            Utils.xml().parseViaSAX(response, oHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oHandler.getAttachmentKey();
    }

    /**
     * Get the message header map of all the emails contained in the supplied
     * folders that match the search.
     *
     * @param task  The task calling this method for cancel confirmation.
     * @param folderNums  The email folder identifiers separated by comma
     * @param searchTerm  The search term.
     * @param searchField  The field to search
     * @param readFilter  The read filter value
     * @param flaggedFilter  The flagged filter value
     * @return MessageHeaderMap of MessageHeaders or null if cancelled.
     * @throws WebServicesException  Any problems processing the WS call
     */
    public MessageHeaderMap advancedMessageSearch(GDMailTask task, String folderNums,
                                         String searchTerm, String searchField, String readFilter,
                                         String flaggedFilter) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // A null search term is sent as an empty SearchTerm attribute rather than being left out.
        if (searchTerm == null) {
            searchTerm = "";
        } else {
            // The order matters. Backslashes are doubled first, so the backslash added for a quote
            // on the next line is not doubled again. For example, a"b\c becomes a\%22b\\c. With
            // the two replacements swapped, the quote would become \\%22.
            searchTerm = searchTerm.replace("\\", "\\\\");
            searchTerm = searchTerm.replace("\"", "\\%22");
            // HTML escaping runs last, on the already quoted text, so the backslash and %22
            // sequences pass through it.
            searchTerm = StringUtil.escapeHTML(searchTerm);
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("FolderNums", folderNums));
        reqXML.append(Utils.xml().attr("SearchTerm", searchTerm));
        reqXML.append(Utils.xml().attr("SearchField", searchField));
        reqXML.append(Utils.xml().attr("ReadFilter", readFilter));
        reqXML.append(Utils.xml().attr("FlaggedFilter", flaggedFilter));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }
        // call the webservice
        String response = callWS("AdvancedMessageSearch", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }

        // Parse the results
        MessageListHandler oHandler;
        MessageHeaderMap ret = null;

        try {
            oHandler = new MessageListHandler();
            Utils.xml().parseViaSAX(response, oHandler);
            ret = oHandler.getMessageHeaderMap();
        } catch (Exception e) {
            throw new WebServicesException(e);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return ret;
    }

    /**
      * Request the download URL
      *
      * @param task The task calling this method for cancel confirmation.
      * @param headerNum The Mail Service Aggregator unique key for the
      *        message which contains the attachment/mime part to download. Used in
      *        subsequent calls to GetDownloadURL and MessageDetail
      * @param part The part number of the attachment/mime part
      * @throws WebServicesException Any problems processing the Web Service
      *         call
      */
    public String getDownloadURL(GDMailTask task, long headerNum, String part)
            throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("HeaderNum", Long.valueOf(headerNum)));
        reqXML.append(Utils.xml().attr("Part", part));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }

        // Execute web service call
        String response = callWS("GetDownloadUrl", reqXML.toString()).replace("&", "%26");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
            task.onProgressUpdate();
        }

        // Before parsing, every & in the raw response was turned into %26, including the & of any
        // entity reference. The parser therefore sees no entities or bare ampersands, and the URL
        // text reaches the handler unchanged apart from that encoding.
        GetDownloadUrlHandler oHandler;
        String result = null;

        try {
            oHandler = new GetDownloadUrlHandler();
            Utils.xml().parseViaSAX(response, oHandler);
            // Undo the pre-parse encoding, so "a?x=1%26y=2" becomes "a?x=1&y=2" again.
            // fixLocalAmpSymbols then runs on the restored text.
            result = oHandler.mDownloadUrl.replace("%26", "&");
            result = StringUtil.fixLocalAmpSymbols(result);
        } catch (Exception e) {
            throw new WebServicesException(e);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return result;
    }

     /**
      * There is no task parameter, so this call cannot be cancelled and reports no progress.
      */
     public void removeDraftRevision (long revisionNum) throws WebServicesException {

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("Revision", Long.valueOf(revisionNum)));
        reqXML.append("/>");

        // Execute web service call
        callWS("RemoveDraftRevision", reqXML.toString());
    }

    /**
     * Loads the directory list, then fields and entries for the first directory only. Every early
     * return leaves the work done so far in place.
     */
    public void populateDirectories(GDMailTask task) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return;
        }

        ArrayList<MailDirectory> dirList = getDirectories();

        if ((dirList == null) || (dirList.size() == 0)) {
            // No directories found
            return;
        } else {
            // The list is stored in AccountManager before fields are fetched, so it stays set even
            // if a later step returns early.
            AccountManager.getInstance().setDirectoryList(dirList);
        }

        // only the first directory is populated
        MailDirectory curDir = dirList.get(0);
        if (curDir == null) {
            return;
        }

        ArrayList<MailDirectoryField> fieldList = getDirectoryFields(curDir.mDirectoryID);
        if (fieldList == null) {
            return;
        }
        curDir.mDirectoryFieldsList = fieldList;

        if (task != null) {
            if (task.isCancelled()) {
                return;
            }
            task.onProgressUpdate();
        }

        MailDirectoryField fldEmail = null;
        MailDirectoryField fldFirst = null;
        MailDirectoryField fldLast = null;

        // Picks the three fields used for entries. The first field of type 1 is kept as the email
        // field, while for types 2 and 4 a later match replaces an earlier one.
        for (MailDirectoryField mdf : curDir.mDirectoryFieldsList) {
            final int typeID = mdf.mTypeID;
            if ((typeID == 1) && (fldEmail == null)) {
                fldEmail = mdf;
            } else if (typeID == 2) {
                fldFirst = mdf;
            } else if (typeID == 4) {
                fldLast = mdf;
            }
        }

        if (task != null) {
            if (task.isCancelled()) {
                return;
            }
            task.onProgressUpdate();
        }

        // Entries are fetched only when all three fields were found. Otherwise the directory keeps
        // its fields but no entries, and the final progress update is still sent.
        if (fldEmail != null && fldFirst != null && fldLast != null) {
            int fldLastFieldID = fldLast.mFieldID;
            int fldFirstFieldID = fldFirst.mFieldID;
            int fldEmailFieldID = fldEmail.mFieldID;

            // The field order is last, first, email, for example "12,10,7". It matches the order
            // getFieldString writes.
            final String fieldList2Get = fldLastFieldID + "," + fldFirstFieldID
                    + "," + fldEmailFieldID;

            ArrayList<MailDirectoryEntry> entryList = getEntriesByDirectory(
                    curDir.mDirectoryID, "", fieldList2Get, 0, 0, 0);

            // A null entry list leaves any entries already on the directory untouched.
            if (entryList != null) {
                curDir.mDirectoryEntriesList = entryList;
            }
        }
        if (task != null) {
            task.onProgressUpdate();
        }
    }

    public boolean removeDirectoryEntry(GDMailTask task, int directoryID, int entryID)
                    throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return false;
        }

        // Success is decided by the raw response containing exactly "response":true, with no space
        // after the colon. Nothing is parsed. A cancel after the call still returns that result.
        boolean success = false;

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("DirectoryID", directoryID));
        reqXML.append(Utils.xml().attr("EntryID", entryID));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return false;
            }
            task.onProgressUpdate();
        }

        // Execute web service call
        String response = callWS("RemoveEntry", reqXML.toString());

        if (task != null) {
            task.onProgressUpdate();
        }

        // Parse the results
        if (response.contains("\"response\":true")) {
            success = true;
        }
        return success;
    }

    public boolean editDirectoryEntry(GDMailTask task, MailDirectory directory, int entryID,
                    String firstName, String lastName, String email) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return false;
        }

        // Success is decided the same way as removeDirectoryEntry: the raw response must contain
        // "response":true exactly, with no space.
        boolean success = false;

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("DirectoryID", directory.mDirectoryID));
        reqXML.append(Utils.xml().attr("EntryID", entryID));
        reqXML.append(Utils.xml().attr("FieldArray", getFieldString(directory, firstName, lastName, email)));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return false;
            }
            task.onProgressUpdate();
        }

        // Execute web service call
        String response = callWS("EditEntry", reqXML.toString());

        if (task != null) {
            task.onProgressUpdate();
        }

        // Parse the results
        if (response.contains("\"response\":true")) {
            success = true;
        }
        return success;
    }

    public int addDirectoryEntry(GDMailTask task, MailDirectory directory, String firstName,
                    String lastName, String email) throws WebServicesException {
        // check if cancelled
        int newEntryID = -1;
        // -1 is returned on cancel. A parse failure throws instead.
        if ((task != null) && (task.isCancelled())) {
            return newEntryID;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("DirectoryID", directory.mDirectoryID));
        reqXML.append(Utils.xml().attr("FieldArray", getFieldString(directory, firstName, lastName, email)));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return newEntryID;
            }
            task.onProgressUpdate();
        }

        // Execute web service call
        String response = callWS("AddEntry", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return newEntryID;
            }
            task.onProgressUpdate();
        }

        // Parse the results
        try {
            AddDirectoryEntryHandler oHandler = new AddDirectoryEntryHandler();
            Utils.xml().parseViaSAX(response, oHandler);
            newEntryID=oHandler.mEntryId;
        } catch (Exception e) {
            throw new WebServicesException(e);
        }
        if (task != null) {
            task.onProgressUpdate();
        }
        return newEntryID;
    }

    public ArrayList<MessageAttachment> getAttachmentKeysFromMailParts(GDMailTask task,long headerNum, String parts)
            throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

            // assemble the request xml
            StringBuilder reqXML = new StringBuilder();
            reqXML.append("<Parameters ");
            reqXML.append(Utils.xml().attr("HeaderNum", Long.valueOf(headerNum)));
            reqXML.append(Utils.xml().attr("Parts", parts));
            reqXML.append("/>");

            if (task != null) {
                if (task.isCancelled()) {
                    return null;
                }
                task.onProgressUpdate();
            }

            // Execute web service call
            String response = callWS("GetAttachmentKeysFromMailParts", reqXML.toString());

            if (task != null) {
                if (task.isCancelled()) {
                    return null;
                }
                task.onProgressUpdate();
            }

            // Parse the results
            AttachmentKeysHandler oHandler;
            try {
                oHandler = new AttachmentKeysHandler();
                Utils.xml().parseViaSAX(response, oHandler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }

            if (task != null) {
                task.onProgressUpdate();
            }

            return oHandler.mMessageAttachments;
    }
    
    /**
     * Get the MobileOFF user number data for the supplied email, or null if there is no such user.
     */
    public GetOffUserNumHandler.OffUserNumData getOffUserNumRequestForEmail(final AsyncTask task,
                                                                            final String email)
            throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("Email", email));
        reqXML.append("/>");

        // This method takes a plain AsyncTask, so it can only check for cancellation and never
        // reports progress.
        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }

        // Execute web service call
        String response = callWS("GetOffUserNum", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }
        GetOffUserNumHandler.OffUserNumData result = null;
        // A response containing "No User" returns null without being parsed. Any other response
        // must parse, or WebServicesException is thrown.
        if (!response.contains("No User")) {
            // Parse the results
            try {
                GetOffUserNumHandler oHandler = new GetOffUserNumHandler();
                Utils.xml().parseViaSAX(response, oHandler);
                result = oHandler.mOffUserNumData;
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }
        return result;
    }

    /**
     * Get the list of MobileOFF folders within the supplied parent folder.
     * @param task The asnycTask calling this method for cancel confirmation.
     * @param userId email userId
     * @param parentFolderId Parent folder id
     * @return list of MobileOFFFolders or null if cancelled.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public List<MobileOFFFolder> getOffFolderList(GDMailTask task, int userId,
                                                  String parentFolderId) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("UserNum", userId));
        reqXML.append(Utils.xml().attr("FolderId", parentFolderId));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }

        // Execute web service call
        String response = callWS("GetOffFolderList", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }

        GetOffFolderListHandler oHandler;
        try {
            oHandler = new GetOffFolderListHandler();
            Utils.xml().parseViaSAX(response, oHandler);
        } catch (Exception e) {
            throw new WebServicesException(e);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return oHandler.mMobileOFFFolders;
    }

     /**
     * Get the list of MobileOFF files within the supplied parent folder.
     * @param task The asnycTask calling this method for cancel confirmation.
     * @param userId email userId
     * @param parentFolderId Parent folder id
     * @return list of MobileOFFFile or null if cancelled.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public List<MobileOFFFile> getOffFileList(GDMailTask task, int userId,
                                              String parentFolderId) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("UserNum", userId));
        reqXML.append(Utils.xml().attr("FolderId", parentFolderId));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }

        // Execute web service call
        String response = callWS("GetOffFileList", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }

        GetOffFileListHandler oHandler;
        try {
            oHandler = new GetOffFileListHandler();
            Utils.xml().parseViaSAX(response, oHandler);
        } catch (Exception e) {
            throw new WebServicesException(e);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return oHandler.mMobileOFFFiles;
    }

    /**
     * Get the calendar link.
     * @param task The asnycTask calling this method for cancel confirmation.
     * @return indicates the defaut calendar link or null if cancelled
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public String getDefaultCalendarLink(GDMailTask task) throws WebServicesException {
        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<GetCalendarLink path=\"default\"/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }

        // Execute web service call
        InputStream istream = callWSForStream("GetCalendarLink", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }
        // Parse the results
        final GetCalendarLinkHandler oHandler;
        String ret = null;
        try {
            oHandler = new GetCalendarLinkHandler();
            Utils.xml().parseViaSAX(istream, oHandler);
            ret=oHandler.calendarLink;
        }catch (Exception e) {
            throw new WebServicesException(e);
        }

        return ret;
    }
    
    /**
     * Move a file from MobileOFF to the user session repository.
     * 
     * @param task  The task calling this method for cancel confirmation.
     * @param offFileID  The MobileOFF file id.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public String getAttachmentKeyFromOff(GDMailTask task, String offFileID) throws WebServicesException {
        // check if cancelled
        if ((task != null) && (task.isCancelled())) {
            return null;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("FileID", offFileID));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }
        
        // Execute web service call
        String response = callWS("GetAttachmentFromOff", reqXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return null;
            }
        }

        // Parse the results
        GetAttachmentFromOffHandler oHandler;
        try {
            oHandler = new GetAttachmentFromOffHandler();
            Utils.xml().parseViaSAX(response, oHandler);
        } catch (Exception e) {
            throw new WebServicesException(e);
        } 

        if (task != null) {
            task.onProgressUpdate();
        }
        return oHandler.mKey;
    }
    
    /**
     * Move an attachment to the MobileOFF repository for the current user.
     * 
     * @param task  The task calling this method for cancel confirmation.
     * @param headerNum  The email header number.
     * @param part  The part number of the attachment.
     * @throws WebServicesException Any problems processing the Web Service call
     */
    public boolean moveAttachmentToOff(GDMailTask task, long headerNum, String part) 
            throws WebServicesException {
        // check if cancelled
        boolean success = false;
        // A cancelled task returns false, the same value as a failed move.
        if ((task != null) && (task.isCancelled())) {
            return success;
        }

        // assemble the request xml
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<Parameters ");
        reqXML.append(Utils.xml().attr("HeaderNum", Long.valueOf(headerNum)));
        reqXML.append(Utils.xml().attr("PartNum", part));
        reqXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return success;
            }
            task.onProgressUpdate();
        }

        // Execute web service call
        String response = callWS("MoveAttachmentToOff", reqXML.toString());
        if (task != null) {
            if (task.isCancelled()) {
                return success;
            }
            task.onProgressUpdate();
        }

        // Parse the results
        MoveAttachmentToOffHandler oHandler;
        try {
            oHandler = new MoveAttachmentToOffHandler();
            Utils.xml().parseViaSAX(response, oHandler);
            success = oHandler.mSuccess;
        } catch (Exception e) {
            throw new WebServicesException(e);
        }

        if (task != null) {
            task.onProgressUpdate();
        }
        return success;
    }

    @Override
    public String getSoapHeaderXML() {
        // Element order in the header is Hash, BaseUrl, tracking data, then MCPEnabled.
        final StringBuilder headerXML = new StringBuilder();
        headerXML.append("<AuthHeader xmlns=\"");
        headerXML.append(getWebServiceNS());
        headerXML.append("\">");
        
        final GDMailAccount curAcct = AccountManager.getInstance().getCurrentAccount();
        // With no current account, Hash and BaseUrl are left out. The header still carries the
        // tracking data and MCPEnabled.
        if (curAcct != null) {
            headerXML.append("<Hash>");
            headerXML.append(curAcct.getSessionHash());
            headerXML.append("</Hash>");
            headerXML.append("<BaseUrl>");
            headerXML.append(curAcct.getBaseUrl());
            headerXML.append("</BaseUrl>");
        }
        TrackingInfo.appendXML(headerXML);

        headerXML.append("<MCPEnabled>1</MCPEnabled>");
        
        headerXML.append("</AuthHeader>");
        return headerXML.toString();
    }

    @Override
    public String getSchemaVersion(){
        return "1";
    }

    // **************** Private/internal methods ***************

    private  String joinHeaderNums(List<Long> headerNums) {
        // For example, [101, 102] becomes "101,102", and an empty list becomes an empty string.
        return android.text.TextUtils.join(",", headerNums);
    }

    private String callWSUploadFile(final AttachmentListActivity.UploadFileTask task,
    								final InputStream data, final String filename)
            throws WebServicesException {
        final String action = "UploadFile";
        final String webserviceNS = getWebServiceNS();
        // For example, with the default namespace this is "#MailServiceAggregator/UploadFile".
        final String soapAction = webserviceNS + '/' + action;
        String result = null;

        try {
            final UploadFileHttpRequestor oRequest =
                    new UploadFileHttpRequestor(getWebServiceUrl(),
                    buildPostDataPreRequestXml(action),
                    buildPostDataPostRequestXml(action),
                    filename);
            oRequest.setCookieExtractor(getCookieExtractor());
            oRequest.setSoapHeaderContents(getSoapHeaderXML());
            oRequest.setSoapAction(soapAction);

            result = oRequest.requestChunked(task, data);

        } catch (final Exception e) {
            final WebServicesException wse = new WebServicesException(e);
            System.out.println(e.getMessage());

            throw wse;
        }
        return result;
    }

    /**
     * Builds the shared request for SaveDraft (isDraft true) and SendSimpleMessage (isDraft
     * false). Only the subject and body go through escapeHTML; the address fields are passed to
     * attr as they are.
     */
    private String buildDraftSimpleMessageRequestXml(boolean isDraft, OutgoingMailMessage mssg) {
        // Request XML example:
        // <Parameters To="..." Cc="" 
        // Bcc="" From="..." Subject="..." 
        // Body="..." RevisionNum="..." AttachmentKey=""/>

        String body = StringUtil.escapeHTML(mssg.getBodyField());
        String subject = StringUtil.escapeHTML(mssg.getSubjectField());

        StringBuilder sbXML = new StringBuilder();

        sbXML.append("<Parameters ");
        sbXML.append(Utils.xml().attr("To", mssg.getToField()));
        sbXML.append(Utils.xml().attr("Cc", mssg.getCCField()));
        sbXML.append(Utils.xml().attr("Bcc", mssg.getBccField()));
        sbXML.append(Utils.xml().attr("From", mssg.getFromField()));
        sbXML.append(Utils.xml().attr("Subject", subject));
        sbXML.append(Utils.xml().attr("Body", body));
        final long revisionNum = mssg.getRevisionNum();
        // -1 means the message has no draft revision yet, so the RevisionNum attribute is left out
        // entirely.
        if (revisionNum != -1) {
            sbXML.append(Utils.xml().attr("RevisionNum", Long.valueOf(revisionNum)));
        }
        
        // CopyTo is only sent on a real send; drafts never carry it.
        if (!isDraft) {
            int mailboxCopy = mssg.getCopyTo();
            sbXML.append(Utils.xml().attr("CopyTo", mailboxCopy));
        }
        String attachKey = mssg.getAttachKey();
        // AttachmentName is sent only together with a non-empty AttachmentKey. A null or empty key
        // drops both attributes.
        if (!TextUtils.isEmpty(attachKey)) {
            sbXML.append(Utils.xml().attr("AttachmentKey", attachKey));
            String fileName = mssg.getFileName();
            sbXML.append(Utils.xml().attr("AttachmentName", fileName));
        }

        sbXML.append("/>");
        
        // Every & in the finished request becomes %26. That includes the & of entities produced by
        // escapeHTML for the body and subject, so "&lt;" is sent as "%26lt;".
        return sbXML.toString().replace("&", "%26");
    }

    /**
     * Call the Web Service GetDirectories
     * @throws WebServicesException 
     */
    private ArrayList<MailDirectory> getDirectories() throws WebServicesException {
        // assemble the request xml
        String reqXML = "<GetDirectories />";

        // call the webservice
        String response = callWS("GetDirectories", reqXML);

        // Parse the results
        GetDirectoriesHandler oHandler = new GetDirectoriesHandler();
        try {
            Utils.xml().parseViaSAX(response, oHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oHandler.mDirectoryList;
    }

    /**
     * Call the Web Service GetDirectoryFields
     * 
     */
    private ArrayList<MailDirectoryField> getDirectoryFields(final int dirID) throws WebServicesException {
        // call the webservice
        String response = callWS("GetDirectoryFields",
                "<Parameters " + Utils.xml().attr("DirectoryID", dirID) + "/>");

        // Parse the results
        GetDirectoryFieldsHandler oHandler = new GetDirectoryFieldsHandler();
        try {
            Utils.xml().parseViaSAX(response, oHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oHandler.mMailDirectoryFieldsList;
    }

    /**
     * Call the Web Service GetEntriesByDirectoryST
     * @throws WebServicesException 
     * 
     */
    private ArrayList<MailDirectoryEntry> getEntriesByDirectory(final int dirID, final String entryIDs,
    		final String fieldIDs, final int sortField, final int pageOffset, final int pageLength)
    				throws WebServicesException {
        // call the webservice
        InputStream istream = callWSForStream("GetEntriesByDirectoryST",
                "<Parameters " + Utils.xml().attr("DirID", dirID)
                + Utils.xml().attr("EntryIDs", entryIDs) + Utils.xml().attr("FieldIDs", fieldIDs)
                + Utils.xml().attr("SortField", sortField)
                + Utils.xml().attr("PageOffset", pageOffset)
                + Utils.xml().attr("PageLength", pageLength) + "/>");

        // Parse the results
        GetEntriesByDirectoryHandler oHandler = new GetEntriesByDirectoryHandler();
        try {
            Utils.xml().parseViaSAX(istream, oHandler);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(istream);
        }

        // One builder is passed to every buildDisplayName call in the loop.
        StringBuilder sb = new StringBuilder();
        // Loop through to modify the Display Name.
        for (MailDirectoryEntry mde : oHandler.mMailDirectoryEntriesList) {
            MailDirectoryEntry.buildDisplayName(sb, mde);
        }

        return oHandler.mMailDirectoryEntriesList;
    }
    
    // **************** RETRY Methods **********************

    private InputStream retryCallWSForStream(final String action, final String request) {
        return retryCallWSForStream(action, request, 3, null);
    }

    private InputStream retryCallWSForStream(final String action, final String request, GDMailTask task) {
        return retryCallWSForStream(action, request, 3, task);
    }

    /**
     * Calls callWSForStream until one call returns a stream, the task is cancelled, or
     * retryIterations calls have been made. Each WebServicesException is logged and swallowed,
     * never rethrown, so the caller only ever sees the stream or null. The loop condition is
     * ordered so numIterations is not incremented once a stream arrives or the task is cancelled.
     * With retryIterations = 3 there are at most three calls, logged as attempts 1, 2 and 3. With
     * 0 or less, no call is made and null is returned.
     */
    InputStream retryCallWSForStream(final String action, final String request,
                                     final int retryIterations, GDMailTask task) {
        int numIterations = 0;
        InputStream istream = null;

        // stops at the first stream received, on cancel or after retryIterations attempts
        while ((istream == null) && (task == null || !task.isCancelled())
                && (numIterations++ < retryIterations)) {
            try {
                istream = callWSForStream(action, request);
            } catch (WebServicesException wse) {
                // numIterations was already post-incremented by the loop test, so the logged
                // attempt number starts at 1.
                Log.w("gd", "(" + action + ") attempt: " + numIterations + "ws err: "
                        + wse);
            }
        }
        return istream;
    }

    /**
     * Builds the FieldArray value as a list of JSON objects in the order last name, first name,
     * email. The quotes are written as &quot; entities because the result goes inside an XML
     * attribute. With field ids 12, 10 and 7 the first object is
     * {&quot;field_id&quot;:&quot;12&quot;,&quot;value&quot;:&quot;Doe&quot;}. The directory's
     * field list must already be loaded and must hold a field of type 1, 2 and 4, because all
     * three are dereferenced below without a check.
     */
    private String getFieldString(MailDirectory directory, String firstName, String lastName, String email) {
    	// A null name or email is sent as an empty value, so every object always has a value.
    	if (firstName == null) firstName = "";
    	if (lastName == null) lastName = "";
    	if (email == null) email = "";

        MailDirectoryField fieldEmail = null;
        MailDirectoryField fieldFirst = null;
        MailDirectoryField fieldLast = null;

        ArrayList<MailDirectoryField> fieldList2Set = directory.mDirectoryFieldsList;
        // Same selection rule as populateDirectories: the first type-1 field wins, while for types
        // 2 and 4 the last match wins.
        for (MailDirectoryField mdf : fieldList2Set) {
            if ((mdf.mTypeID == 1) && (fieldEmail == null)) {
                fieldEmail = mdf;
            } else if (mdf.mTypeID == 2) {
                fieldFirst = mdf;
            } else if (mdf.mTypeID == 4) {
                fieldLast = mdf;
            }
        }

        final StringBuilder fldSb = new StringBuilder();
        fldSb.append("{&quot;field_id&quot;:&quot;");
        fldSb.append(fieldLast.mFieldID);
        fldSb.append("&quot;,&quot;value&quot;:&quot;");
        fldSb.append(lastName);
        fldSb.append("&quot;},");

        fldSb.append("{&quot;field_id&quot;:&quot;");
        fldSb.append(fieldFirst.mFieldID);
        fldSb.append("&quot;,&quot;value&quot;:&quot;");
        fldSb.append(firstName);
        fldSb.append("&quot;},");
        
        fldSb.append("{&quot;field_id&quot;:&quot;");
        fldSb.append(fieldEmail.mFieldID);
        fldSb.append("&quot;,&quot;value&quot;:&quot;");
        fldSb.append(email);
        fldSb.append("&quot;}");
        
        return fldSb.toString();
    	}
}
