/*
 * Sends each file-manager operation to a REST endpoint as an HTTP POST and turns the reply into a
 * result object. Every public method builds form parameters and names an action. offActionPost and
 * createPostForAction then post them to getOFFURL() plus "?page_action=<action>", and either a SAX
 * handler fills a typed result or getBooleanResultFromTextResponse judges success from the status
 * code. The base URL lives in two static fields shared by all calls: setInitialOFFURL or
 * setPodDomainURL must run before any request, and a pod domain, once set, takes precedence.
 * Uploads use a multipart body, and downloads first ask for a URL and then fetch it with a GET.
 */
package com.landeto.mobile.android.off;

import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.off.response.BooleanSuccessResult;
import com.landeto.mobile.android.off.response.CopyFileResult;
import com.landeto.mobile.android.off.response.CreateFolderResult;
import com.landeto.mobile.android.off.response.FileViewResult;
import com.landeto.mobile.android.off.response.FolderContentsResult;
import com.landeto.mobile.android.off.response.GetDownloadURLResult;
import com.landeto.mobile.android.off.response.MoveFileResult;
import com.landeto.mobile.android.off.response.MoveFolderResult;
import com.landeto.mobile.android.off.response.OFFError;
import com.landeto.mobile.android.off.response.OFFLoginResult;
import com.landeto.mobile.android.off.response.OFFResult;
import com.landeto.mobile.android.off.response.UploadFileResult;
import com.landeto.mobile.android.off.response.UserInfoResult;
import com.landeto.mobile.android.off.sax.CopyFileHandler;
import com.landeto.mobile.android.off.sax.CopyFolderHandler;
import com.landeto.mobile.android.off.sax.CreateFolderHandler;
import com.landeto.mobile.android.off.sax.FolderContentsHandler;
import com.landeto.mobile.android.off.sax.GetDownloadURLHandler;
import com.landeto.mobile.android.off.sax.MoveFileHandler;
import com.landeto.mobile.android.off.sax.MoveFolderHandler;
import com.landeto.mobile.android.off.sax.OFFResponseErrorHandler;
import com.landeto.mobile.android.off.sax.OFFResultHandler;
import com.landeto.mobile.android.off.sax.OFFUserInfoHandler;
import com.landeto.mobile.android.off.sax.OFFUserLoginHandler;
import com.landeto.mobile.android.off.sax.RenameFileHandler;
import com.landeto.mobile.android.off.sax.RenameFolderHandler;
import com.landeto.mobile.android.off.sax.UploadFileHandler;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Worker class to make http calls to the GoDaddy Online File Manager
 *
 */
public class OFFRestClient {

    /**
     * Appended to the pod domain's external form, so a pod domain of X gives the endpoint
     * X/rest_api.php; it is not used with initialOFFURL, which must already be a full endpoint.
     */
    private static final String OFF_REST_API_PHP = "/rest_api.php";

    /**
     * Encoding declared on the plain-text multipart parts in uploadFile; the form-encoded requests
     * in offActionPost do not use it.
     */
    private final static Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Sits between the base URL and the action name, so the action travels in the query string
     * while every other parameter goes in the POST body.
     */
    private static final String PAGE_ACTION_QUERY_STR_BEGINNING = "?page_action=";

    /**
     * Static, so one value serves every request in the process; it is used only while podDomainURL
     * is null.
     */
    private static String initialOFFURL;
    /**
     * When non-null it overrides initialOFFURL in getOFFURL; setting it back to null falls back to
     * the initial URL.
     */
    private static URL podDomainURL;

    /**
     * Posts the credentials to the "authenticate" action; the result comes from the status-code
     * check in getBooleanResultFromTextResponse, so no token or user data is read from the body.
     */
    public static BooleanSuccessResult authenticate(final String username, final String password) throws OFFClientException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user_name", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        BooleanSuccessResult result = getBooleanResultFromTextResponse(
                "authenticate", nameValuePairs);
        return result;
    }

    /**
     * Parses the reply with OFFUserLoginHandler and casts the handler's resultObj to
     * OFFLoginResult; a null resultObj is returned as null.
     */
    public static OFFLoginResult login(final String username, final String password) throws OFFClientException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user_name", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        return (OFFLoginResult)getResultObjectFromTextResponse("login",
                new OFFUserLoginHandler(), nameValuePairs);
    }

    /**
     * Sends only the session ID and reuses OFFUserLoginHandler, casting its resultObj to
     * UserInfoResult.
     */
    public static UserInfoResult loginBySession(final String sessionID) throws OFFClientException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("session_id", sessionID));

        return (UserInfoResult)getResultObjectFromTextResponse("login_by_session",
                new OFFUserLoginHandler(), nameValuePairs);
    }

    /**
     * Success is judged by getBooleanResultFromTextResponse: an HTTP 200 counts as success without
     * the body being read.
     */
    public static BooleanSuccessResult logout(final String authToken) throws OFFClientException {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("auth_token", authToken));

        return getBooleanResultFromTextResponse("logout", nvp);
    }

    /**
     * The reply is parsed by OFFUserInfoHandler, and its resultObj is returned after the cast.
     */
    public static UserInfoResult getUserInfo(final String authToken) throws  OFFClientException {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("auth_token", authToken));

        return (UserInfoResult)getResultObjectFromTextResponse("user_info",
                new OFFUserInfoHandler(), nvp);
    }

    /**
     * fcp must be non-null, and auth_token and folder_id are always sent. Each optional field is
     * sent only when FolderContentsParams reports it is not at its default, which leaves the
     * server's own default in force. For example, if only sortBy differs, the body holds
     * auth_token, folder_id and sort_by.
     */
    public static FolderContentsResult getFolderContents(
            final String authToken, final FolderContentsParams fcp) throws OFFClientException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("folder_id", fcp.folderID));
        if (!FolderContentsParams.isDefault(fcp.listType)) {
            nameValuePairs.add(new BasicNameValuePair("list_type",
                    fcp.listType.toString()));
        }
        if (!FolderContentsParams.isDefault(fcp.sortBy)) {
            nameValuePairs.add(new BasicNameValuePair("sort_by",
                    fcp.sortBy.toString()));
        }
        if (!FolderContentsParams
                .isDefaultIncludeShares(fcp.includeShares)) {
            nameValuePairs.add(new BasicNameValuePair("include_shares",
                    Boolean.toString(fcp.includeShares)));
        }
        if (!FolderContentsParams.isDefaultIncludeMD5(fcp.includeMD5)) {
            nameValuePairs.add(new BasicNameValuePair("include_md5",
                    Boolean.toString(fcp.includeMD5)));
        }
        if (!FolderContentsParams.isDefaultOffset(fcp.offset)) {
            nameValuePairs.add(new BasicNameValuePair("offset", Integer
                    .toString(fcp.offset)));
        }
        if (!FolderContentsParams.isDefaultLimit(fcp.limit)) {
            nameValuePairs.add(new BasicNameValuePair("Limit", Integer
                    .toString(fcp.limit)));
        }

        return (FolderContentsResult)getResultObjectFromTextResponse(
                "get_folder_contents", new FolderContentsHandler(),
                nameValuePairs);
    }

    /**
     * Unlike most calls here, the result's success flag is not taken from the parser alone but
     * recomputed below from the response.
     */
    public static RenameFolderResult renameFolder(final String authToken, final RenameFolderParams fcp)
            throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("new_name", fcp.newName));
        nameValuePairs.add(new BasicNameValuePair("folder_id", fcp.folderId));
        // res must be non-null for the next statement, so the handler has to produce a result
        // object even for an error reply. With newName "Docs" and a returned folderName of "Docs
        // 2", success becomes false even though no error was reported.
        RenameFolderResult res = (RenameFolderResult)getResultObjectFromTextResponse("rename_folder",
                new RenameFolderHandler(), nameValuePairs);
        //also double check that the new name matches the folder name in the response:
        res.success = res.getError() == null && fcp.newName.equals(res.folderName);
        return res;
    }

    /**
     * Deletes by folder ID; the outcome comes only from the HTTP status and any error element in a
     * non-200 body.
     */
    public static BooleanSuccessResult deleteFolder(final String authToken, final String folderID) throws OFFClientException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("folder_id", folderID));

        return getBooleanResultFromTextResponse("delete_folder", nameValuePairs);
    }

    /**
     * The destination ID is both posted as destination_folder_id and handed to CreateFolderHandler
     * when the handler is built.
     */
    public static CreateFolderResult createFolder(final String authToken, final String folderName, final String destFolderID) throws OFFClientException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("destination_folder_id", destFolderID));
        nameValuePairs.add(new BasicNameValuePair("folder_name", folderName));

        return (CreateFolderResult)getResultObjectFromTextResponse("create_folder",
                new CreateFolderHandler(destFolderID), nameValuePairs);
    }

    /**
     * Posts to the "last_sync" action, while setLastBackup uses "set_last_backup"; both send the
     * same two parameters.
     */
    public static BooleanSuccessResult setLastSync(final String authToken,
            final String folderId) throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("folder_id", folderId));

        return getBooleanResultFromTextResponse("last_sync", nameValuePairs);
    }

    public static BooleanSuccessResult setLastBackup(final String authToken,
            final String folderId) throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("folder_id", folderId));

        return getBooleanResultFromTextResponse("set_last_backup", nameValuePairs);
    }

    /**
     * Same pattern as renameFolder: after parsing, success is overwritten so that it holds only
     * when no error was reported and the returned fileName equals newName exactly.
     */
    public static RenameFileResult renameFile(final String authToken, final RenameFileParams fcp)
            throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("new_name", fcp.newName));
        nameValuePairs.add(new BasicNameValuePair("file_id", fcp.fileID));
        RenameFileResult res = (RenameFileResult)getResultObjectFromTextResponse("rename_file",
                new RenameFileHandler(), nameValuePairs);
        //also double check that the new name matches the filename in the response:
        res.success = res.getError() == null && fcp.newName.equals(res.fileName);
        return res;
    }

    /**
     * Deletes by file ID; an HTTP 200 counts as success without the body being parsed.
     */
    public static BooleanSuccessResult deleteFile(final String authToken, final String fileID) throws OFFClientException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("file_id", fileID));

        return getBooleanResultFromTextResponse("delete_file", nameValuePairs);
    }

    /**
     * overwrite is optional: when it is null, overwrite_option is left out and the server decides
     * how to handle a name clash.
     */
    public static MoveFileResult moveFile(final String authToken, final String fileID, final String destFolderNum, final OFFRestApi.OverwriteOption overwrite)
    throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("file_id", fileID));
        nameValuePairs.add(new BasicNameValuePair("destination_folder_id", destFolderNum));
        if (overwrite != null) {
            nameValuePairs.add(new BasicNameValuePair("overwrite_option", overwrite.toString()));
        }
        MoveFileResult result = (MoveFileResult)getResultObjectFromTextResponse("move_file", new MoveFileHandler(), nameValuePairs);
        return result;
    }

    /**
     * Folders are identified by source_folder_id here, while the file operations use file_id; the
     * rest matches moveFile.
     */
    public static MoveFolderResult moveFolder(final String authToken, final String folderID, final String destFolderNum, final OFFRestApi.OverwriteOption overwrite)
    throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("source_folder_id", folderID));
        nameValuePairs.add(new BasicNameValuePair("destination_folder_id", destFolderNum));
        if (overwrite != null) {
            nameValuePairs.add(new BasicNameValuePair("overwrite_option", overwrite.toString()));
        }
        MoveFolderResult result = (MoveFolderResult)getResultObjectFromTextResponse("move_folder", new MoveFolderHandler(), nameValuePairs);
        return result;
    }

    /**
     * Mirrors moveFile with the "copy_file" action and CopyFileHandler; a null overwrite omits the
     * option.
     */
    public static CopyFileResult copyFile(final String authToken, final String fileID, final String destFolderNum, final OFFRestApi.OverwriteOption overwrite)
    throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("file_id", fileID));
        nameValuePairs.add(new BasicNameValuePair("destination_folder_id", destFolderNum));
        if (overwrite != null) {
            nameValuePairs.add(new BasicNameValuePair("overwrite_option", overwrite.toString()));
        }
        CopyFileResult result = (CopyFileResult)getResultObjectFromTextResponse("copy_file", new CopyFileHandler(), nameValuePairs);
        return result;
    }

    /**
     * Mirrors moveFolder with the "copy_folder" action, again sending source_folder_id and leaving
     * out overwrite_option when overwrite is null.
     */
    public static CopyFolderResult copyFolder(final String authToken, final String folderID, final String destFolderNum, final OFFRestApi.OverwriteOption overwrite)
    throws OFFClientException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("source_folder_id", folderID));
        nameValuePairs.add(new BasicNameValuePair("destination_folder_id", destFolderNum));
        if (overwrite != null) {
            nameValuePairs.add(new BasicNameValuePair("overwrite_option", overwrite.toString()));
        }
        CopyFolderResult result = (CopyFolderResult)getResultObjectFromTextResponse("copy_folder", new CopyFolderHandler(), nameValuePairs);
        return result;
    }

    /**
     * Builds one multipart POST for all uploads and always asks for the "unique" overwrite option.
     * The body is parsed twice, first for a request-level error and then for the upload result,
     * and any exception along the way is wrapped in OFFClientException.
     */
    public static UploadFileResult uploadFile(FoldersListActivity.UploadFileTask uploadFileTask, final String authToken,
            final List<FileUpload> uploads,
            final String destFolderID) throws OFFClientException {
                UploadFileHandler handler = new UploadFileHandler();
                try {
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    // Browser-compatible mode writes the part headers the way an HTML form upload
                    // would.
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    StringBody authStringBody = new StringBody(authToken, "text/plain", UTF8);
                    builder.addPart("auth_token", authStringBody);
                    StringBody folderStringBody = new StringBody(destFolderID, "text/plain", UTF8);
                    builder.addPart("folder_id", folderStringBody);
                    StringBody overwriteOptionBody = new StringBody(OFFRestApi.OverwriteOption.unique.toString(), "text/plain", UTF8);
                    builder.addPart("overwrite_option", overwriteOptionBody);
                    // Each upload adds one "incoming[]" part, so several files share the same
                    // field name. A non-null file is used in preference to inputStream, and an
                    // entry with both null is skipped.
                    for (FileUpload upload: uploads) {
                        if (upload.file != null) {
                            FileBody fileBody = new FileBody(upload.file, "application/octet-stream");
                            builder.addPart("incoming[]", fileBody);
                        } else if (upload.inputStream != null) {
                            // With a stream there is no file to take a name from, so
                            // upload.filename is passed as the part's file name.
                            InputStreamBody inputStrBody = new InputStreamBody(upload.inputStream, "application/octet-stream", upload.filename);
                            builder.addPart("incoming[]", inputStrBody);
                        }
                    }
                    // Uses the same URL building as the form posts, so uploads go to the pod
                    // domain once it is set.
                    HttpPost post = createPostForAction("upload_file");
                    post.setEntity(builder.build());
                    // A new client is created for each request, as in offActionPost and
                    // downloadFromURL.
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse resp = client.execute(post);

                    // The body is read into a string once because it has to be parsed twice; an
                    // entity stream could be consumed only once.
                    String resultStr = Utils.getStringFromHttpEntity(resp.getEntity());
                    OFFResponseErrorHandler errhandler = new OFFResponseErrorHandler();
                    // examine response for OFF Error containing message about the request itself
                    Utils.xml().parseViaSAX(resultStr, errhandler);

                    UploadFileResult result = null;
                    // The result handler runs only when no error element was found; otherwise an
                    // empty UploadFileResult carries the error instead.
                    if (errhandler.offError == null) {
                        Utils.xml().parseViaSAX(resultStr, handler);
                        result = handler.resultObj;
                    } else {
                        result = new UploadFileResult();
                        result.setError(errhandler.offError);
                    }
                    return result;
                } catch(Exception e) {
                    // Network, parsing and part-building failures all reach the caller as
                    // OFFClientException.
                    throw new OFFClientException(e);
                }
    }

    /**
     * Downloads in two steps: it gets a download URL from the "get_download_url" action, then
     * fetches it with downloadFromURL. A missing URL throws OFFClientException, while failures of
     * the fetch itself come back as an error on the returned result.
     */
    public static FileViewResult downloadFile(final String authToken, final FileObject filey) throws OFFClientException {
        // 1. get download URL
        FileViewResult res = new FileViewResult();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("auth_token", authToken));
        nameValuePairs.add(new BasicNameValuePair("file_id", filey.id));
        // The "strict_xml" flag is sent with the value "1" on this request only.
        nameValuePairs.add(new BasicNameValuePair("strict_xml", "1"));

        OFFResultHandler<? extends OFFResult> handler = new GetDownloadURLHandler();
        GetDownloadURLResult result =
                (GetDownloadURLResult)getResultObjectFromTextResponse("get_download_url",
                handler, nameValuePairs, false);

        // The request can succeed and still return no URL; this case is turned into an exception
        // that carries the download error message.
        if (StringUtil.isBlank(result.downloadURL)) {
            //got a response but no download url
            OFFError offError = new OFFError();
            offError.displayMessage = GDAndroidApp.getInstance().getString(R.string.OFF_error_download_info);
            throw new OFFClientException(offError);
        }
        // download raw blob with the download URL we obtained
        return downloadFromURL(authToken, filey, result.downloadURL, res);
    }

    /**
     * Issues a GET on the given URL and fills res in place. A status other than 200, or any
     * exception, sets the download error and returns normally. On success the entity's content
     * stream is handed over unread, so the caller must consume and close it. If there is no
     * entity, res comes back with neither a stream nor an error.
     */
    private static FileViewResult downloadFromURL(final String authToken, final FileObject filey, final String url, FileViewResult res) {
        // 2. do the download with the download URL
        HttpGet get = new HttpGet(url);
        try {
            HttpClient client = new DefaultHttpClient();
            HttpResponse httpResp = client.execute(get);
            StatusLine status = httpResp.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                // Only the status line is logged; the user-facing message comes from
                // createDownloadError.
                Log.e("gd", "download status not OK: " + status);
                res.setError(createDownloadError());
                return res;
            }
            if (httpResp.getEntity() != null) {
                // get the file ready for the activity to display it
                InputStream instream = httpResp.getEntity().getContent();
                res.inputStream = instream;
            }
        } catch (Exception e) {
            e.printStackTrace();
            res.setError(createDownloadError());
        }
        return res;

    }

    /**
     * Builds a new OFFError each time with the same localized message that downloadFile uses for a
     * missing URL.
     */
    private static OFFError createDownloadError() {
        OFFError offError = new OFFError();
        offError.displayMessage = GDAndroidApp.getInstance().getString(R.string.OFF_error_download_info);
        return offError;
    }

    /**
     * Convenience overload that parses the response stream directly, without the ampersand
     * cleanup.
     */
    protected static OFFResult getResultObjectFromTextResponse(
            final String action,
            final OFFResultHandler<? extends OFFResult> handler,
            final List<NameValuePair> nameValuePairs) throws OFFClientException {

        return getResultObjectFromTextResponse(action, handler, nameValuePairs, false);
    }

    /**
     * Posts the action and feeds the reply to the handler, then returns whatever the handler
     * stored in resultObj, which may be null. The HTTP status is not checked, so error bodies are
     * left to the handler. With cleanString true, the whole body is read as text, passed through
     * cleanNakedAmpInXML, re-encoded as UTF-8 and parsed from memory; otherwise the stream goes
     * straight to SAX.
     */
    protected static OFFResult getResultObjectFromTextResponse(
            final String action,
            final OFFResultHandler<? extends OFFResult> handler,
            final List<NameValuePair> nameValuePairs,
            final boolean cleanString) throws OFFClientException {

        HttpResponse resp = offActionPost(action, nameValuePairs);
        String responseXML;
        try {
            if (cleanString) {
                responseXML = Utils.getStringFromHttpEntity(resp.getEntity());
                responseXML = Utils.xml().cleanNakedAmpInXML(responseXML);
                byte[] cleanedBytes = responseXML.getBytes("UTF-8");
                ByteArrayInputStream in = new ByteArrayInputStream(cleanedBytes);
                Utils.xml().parseViaSAX(in, handler);
            } else {
                Utils.xml().parseViaSAX(resp.getEntity().getContent(), handler);
            }
        } catch (Exception e) {
            throw new OFFClientException(e);
        }
        return handler.resultObj;
    }

    /**
     * An HTTP 200 means success without reading the body. Any other status parses the body for an
     * error element, and success is true only if none was found. For example, a 400 with an error
     * body gives success false with that error, while a 500 whose body holds no error element
     * still reports success true.
     */
    protected static BooleanSuccessResult getBooleanResultFromTextResponse(
            final String action, final List<NameValuePair> nameValuePairs)
            throws OFFClientException {

        BooleanSuccessResult result = new BooleanSuccessResult();

        HttpResponse resp = offActionPost(action, nameValuePairs);
        try {
            if (resp.getStatusLine().getStatusCode() != 200) {
                // case of GD custom API errors
                InputStream is = resp.getEntity().getContent();
                OFFResponseErrorHandler handler = new OFFResponseErrorHandler();
                Utils.xml().parseViaSAX(is, handler);
                result.setError(handler.offError);
                result.success = (handler.offError == null) ? true : false;
            } else {
                result.success = true;
            }
        } catch (Exception e) {
            throw new OFFClientException(e);
        }
        return result;
    }

    /**
     * Form-encodes the pairs into the POST body and executes it on a new client. The response is
     * returned unchecked, and callers are left to read its status and entity. Failures in encoding
     * or sending are wrapped in OFFClientException.
     */
    protected static HttpResponse offActionPost(final String pageAction,
            final List<NameValuePair> nameValuePairs) throws OFFClientException {
        HttpResponse resp = null;
        HttpPost post = createPostForAction(pageAction);
        try {
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpClient client = new DefaultHttpClient();
            resp = client.execute(post);
        } catch (Exception e) {
            throw new OFFClientException(e);
        }
        return resp;
    }

    /**
     * For the action "delete_file" this produces getOFFURL() followed by
     * "?page_action=delete_file".
     */
    private static HttpPost createPostForAction(final String pageAction) {
        String postURL = getOFFURL() + PAGE_ACTION_QUERY_STR_BEGINNING
                + pageAction;
        return new HttpPost(postURL);
    }

    /**
     * The pod domain wins when it is set. If neither value has been set, this returns null, and
     * string concatenation in createPostForAction then turns it into the text "null" at the start
     * of the request URL.
     */
    public static String getOFFURL() {
        if (podDomainURL != null) {
            return podDomainURL.toExternalForm() + OFF_REST_API_PHP;
        } else {
            return initialOFFURL;
        }
    }

    /**
     * Stored as given, and used only while no pod domain is set.
     */
    public static void setInitialOFFURL(final String url) {
        initialOFFURL = url;
    }

    /**
     * Changes the endpoint for every later request made through this class; pass null to return to
     * the initial URL.
     */
    public static void setPodDomainURL(final URL podDomain) {
        podDomainURL = podDomain;
    }
}
