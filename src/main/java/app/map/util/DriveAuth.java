/*
 * Wraps Google Drive and Google Sheets access behind static methods that share one cached OAuth
 * access token and two static status fields, errorCode and errorMessage. buildDrive and
 * createCredential either reuse the cached token or run a blocking authorization for the Drive
 * file scope plus the email scope. When user consent is needed they park a PendingIntent, which
 * takePendingIntent hands out once and whose returned Intent handleAuthResult inspects. The Drive
 * operations take a wrapper whose service field holds the Drive client, reset the status fields,
 * call the Drive v3 API, and on IllegalStateException call ChatListener.reauthorize and retry with
 * a null job. Every status-reporting call overwrites errorCode and errorMessage, so they describe
 * only the latest such call.
 */
package app.map.util;

import androidx.core.app.JobIntentService;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CancellationSignal;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import com.google.auth.http.HttpCredentialsAdapter;
import app.drive.ChatListener;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Declared abstract with no instance members; all state sits in static fields shared across the
 * whole process and every thread that calls in.
 */
public abstract class DriveAuth
{
    // status of the most recent operation
    public static int errorCode;
    /**
     * Companion text for errorCode: empty on success, otherwise an exception message, a fixed text
     * such as Resolution required, or an ApiException status message; exception messages can
     * themselves be null.
     */
    public static String errorMessage;
    /**
     * Cached token reused by buildDrive and createCredential without asking again; null means the
     * next build runs authorization, and clearAccessToken or a resolution result in
     * handleAuthResult sets it back to null.
     */
    public static String accessToken;

    /**
     * Consent intent parked when authorization needs user interaction (errorCode 6); each later
     * such result overwrites it, and reading it through takePendingIntent clears it.
     */
    public static PendingIntent resolutionIntent;

    /**
     * Drops the cached token both locally and in the account system; a null token makes this a
     * no-op.
     */
    public static void clearAccessToken( Context context )
    {
        if ( accessToken != null )
        {
            // Invalidating under the Google account type removes the token from the AccountManager
            // cache, so a later fetch does not get the same token back.
            AccountManager.get( context ).invalidateAuthToken( "com.google", accessToken );
            accessToken = null;
        }
    }

    /**
     * Returns a Drive client or null. errorCode starts at -1, so a run that ends with no exception
     * and no DRIVE_FILE grant leaves -1 and an empty message. Example: granted scopes holding only
     * the email scope never reach the loop's return and fall through to null with errorCode -1.
     */
    public static Drive buildDrive( Context context )
    {
        errorCode = -1;
        errorMessage = "";

        // A cached token skips authorization entirely and reports success with the returned
        // client.
        if ( accessToken != null )
        {
            errorCode = 0;
            // The fast path checks neither scopes nor expiry; a token is cached only after a
            // DRIVE_FILE grant was seen.
            return new Drive.Builder(
                    new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                    new HttpCredentialsAdapter(
                            GoogleCredentials.create( new AccessToken( accessToken, null ) ) ) )
                    .setApplicationName( "com.example.routeplanner.au" )
                    .build();
        }

        // Asks for the per-file Drive scope, which limits access to files the app created or
        // opened, plus the email scope; only DRIVE_FILE is tested in the result.
        AuthorizationRequest authRequest =
                AuthorizationRequest
                        .builder()
                        .setRequestedScopes( Arrays.asList( new Scope[] {
                                new Scope( DriveScopes.DRIVE_FILE ),
                                new Scope( "https://www.googleapis.com/auth/userinfo.email" ) } ) )
                        .build();

        Task<AuthorizationResult> authResultTask =
                Identity.getAuthorizationClient( context )
                        .authorize( authRequest );

        try
        {
            // Tasks.await blocks the calling thread until authorization finishes. A failed task
            // surfaces as ExecutionException, and an interrupted wait as InterruptedException.
            AuthorizationResult authResult = Tasks.await( authResultTask );
            // Consent is needed, so no client is built; the intent is kept for takePendingIntent
            // and the status is set to code 6.
            if ( authResult.hasResolution() )
            {
                resolutionIntent = authResult.getPendingIntent();
                errorCode = 6;
                errorMessage = "Resolution required";
                return null;
            }

            // Success requires DRIVE_FILE among the granted scopes; the token is cached only then,
            // so a grant lacking that scope leaves accessToken untouched.
            for ( String scope : authResult.getGrantedScopes() )
            {
                if ( DriveScopes.DRIVE_FILE.equals( scope ) )
                {
                    errorCode = 0;
                    errorMessage = "";
                    // From here on, every call takes the cached-token fast path until
                    // clearAccessToken or handleAuthResult resets the field.
                    accessToken = authResult.getAccessToken();

                    // The token is wrapped with a null expiration time, so the credential treats
                    // it as current and never refreshes it itself.
                    return new Drive.Builder(
                            new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                            new HttpCredentialsAdapter(
                                    GoogleCredentials.create( new AccessToken( accessToken, null ) ) ) )
                            .setApplicationName( "com.example.routeplanner.au" )
                            .build();
                }
            }
        }
        catch ( ExecutionException err )
        {
            // Codes 19 and 14 separate a failed authorization task from an interrupted wait; both
            // end with a null return.
            errorCode = 19;
            errorMessage = err.getMessage();
        }
        catch ( InterruptedException err )
        {
            errorCode = 14;
            errorMessage = err.getMessage();
        }

        return null;
    }

    /**
     * Same authorization flow and shared state as buildDrive, but the result is a Sheets client;
     * the job service serves as the Context for the authorization client.
     */
    public static Sheets createCredential( GeoPlacesJobIntentService service )
    {
        errorCode = -1;
        errorMessage = "";

        // A token cached by either builder serves both, since both request the same two scopes.
        if ( accessToken != null )
        {
            errorCode = 0;
            Sheets sheetsService =
                    new Sheets.Builder(
                            new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                            new HttpCredentialsAdapter( GoogleCredentials.create( new AccessToken( accessToken, null ) ) ) )
                            .build();

            return sheetsService;
        }

        AuthorizationRequest authRequest =
                AuthorizationRequest
                        .builder()
                        .setRequestedScopes( Arrays.asList( new Scope[] {
                                new Scope( DriveScopes.DRIVE_FILE ),
                                new Scope( "https://www.googleapis.com/auth/userinfo.email" ) } ) )
                        .build();

        Task<AuthorizationResult> authResultTask =
                Identity.getAuthorizationClient( service )
                        .authorize( authRequest );

        try
        {
            AuthorizationResult authResult = Tasks.await( authResultTask );
            if ( authResult.hasResolution() )
            {
                resolutionIntent = authResult.getPendingIntent();
                errorCode = 6;
                errorMessage = "Resolution required";
                return null;
            }

            // As in buildDrive, only a granted DRIVE_FILE scope counts, and the Sheets client uses
            // the token from that grant.
            for ( String scope : authResult.getGrantedScopes() )
            {
                if ( DriveScopes.DRIVE_FILE.equals( scope ) )
                {
                    errorCode = 0;
                    errorMessage = "";
                    accessToken = authResult.getAccessToken();

                    Sheets sheetsService =
                            new Sheets.Builder(
                                    new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                                    new HttpCredentialsAdapter( GoogleCredentials.create( new AccessToken( accessToken, null ) ) ) )
                                    .build();

                    return sheetsService;
                }
            }
        }
        catch ( ExecutionException err )
        {
            errorCode = 19;
            errorMessage = err.getMessage();
        }
        catch ( InterruptedException err )
        {
            errorCode = 14;
            errorMessage = err.getMessage();
        }

        return null;
    }

    /**
     * Creates an empty Drive file with the given name and MIME type inside parentFolder, or inside
     * the Drive root when parentFolder is null. Because of the fields mask, the returned File
     * carries only id and modifiedTime. Returns null on failure, with errorCode set.
     */
    public static File createFile(
            JobIntentService job,
            ChatListener effectiveDrive,
            String filename,
            String mimeType,
            File parentFolder )
    {
        errorCode = 0;
        errorMessage = "";

        File newFile = null;
        Drive drive;
        try
        {
            // Any IllegalStateException raised from here on, including one from checkInitialized,
            // goes to the reauthorize branch; the cast expects service to hold a Drive.
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            newFile = new File();

            // The root alias names the user's top-level My Drive folder, so no folder id is
            // needed.
            if ( parentFolder == null )
                newFile.setParents( Collections.singletonList( "root" ) );
            else
            {
                // parentFolder must carry its mimeType, as Files from getFile and findFiles do. A
                // non-folder parent throws IllegalArgumentException, which the handler below turns
                // into code 13 and a null return.
                if ( !"application/vnd.google-apps.folder".equals( parentFolder.getMimeType() ) )
                    throw new IllegalArgumentException( "@parentFolder is not a Folder" );
                newFile.setParents( Collections.singletonList( parentFolder.getId() ) );
            }

            newFile.setName( filename );
            newFile.setMimeType( mimeType );

            // The fields mask limits the response to id and modifiedTime; name and parents are not
            // echoed back.
            return drive
                    .files()
                    .create( newFile )
                    .setFields( "id, modifiedTime" )
                    .execute();
        }
        catch ( IllegalStateException excp )
        {
            // The retry passes a null job and its result replaces this call's. When reauthorize
            // returns false, the method returns null with code 19 kept.
            errorCode = 19;
            errorMessage = excp.getMessage();
            // re-authorize once and retry
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return createFile( null, effectiveDrive, filename, mimeType, parentFolder );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
        }

        return null;
    }

    /**
     * Creates the app's fixed-name folder directly under the Drive root without checking for an
     * existing one. Drive allows duplicate names, so calling this when findAppFolders already
     * finds a folder adds a second one.
     */
    public static File createRootFolder(
            JobIntentService job,
            ChatListener effectiveDrive )
    {
        errorCode = 0;
        errorMessage = "";

        File newFile = null;
        Drive drive;
        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            newFile = new File()
                    .setMimeType( "application/vnd.google-apps.folder" )
                    .setName( "SmartTruckRoute" );
            // Parent is the root alias, matching the in-parents clause that findAppFolders
            // searches.
            newFile.setParents( Collections.singletonList( "root" ) );

            // No fields mask is set, so the returned File carries the API's default metadata
            // fields.
            return drive
                    .files()
                    .create( newFile )
                    .execute();
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return createRootFolder( null, effectiveDrive );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
        }

        return null;
    }

    /**
     * Deletes the file by id through files().delete, which removes it outright instead of trashing
     * it. Nothing is returned, so success shows only as errorCode 0.
     */
    public static void deleteFile(
            TripStatsJobIntentService job,
            ChatListener effectiveDrive,
            File file )
    {
        errorCode = 0;
        errorMessage = "";

        Drive drive;
        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            drive
                    .files()
                    .delete( file.getId() )
                    .execute();
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            // The retried call resets the status fields again, so afterwards they reflect the
            // retry's outcome.
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                deleteFile( null, effectiveDrive, file );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
        }
    }


    /**
     * Fetches metadata only for fileId, never content. Including mimeType lets the result serve as
     * parentFolder for createFile and findFiles. The result is null on any failure.
     */
    public static File getFile(
            JobIntentService job,
            ChatListener effectiveDrive,
            String fileId )
    {
        errorCode = 0;
        errorMessage = "";

        File file = null;
        Drive drive;
        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            file = drive
                    .files()
                    .get( fileId )
                    .setFields( "id, mimeType, name, modifiedTime" )
                    .execute();
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return getFile( null, effectiveDrive, fileId );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
        }

        return file;
    }


    /**
     * Downloads the file's bytes into memory and decodes them as UTF-8 text, so the whole content
     * is held at once. Returns null on failure.
     */
    public static String downloadFileContent(
            JobIntentService job,
            ChatListener effectiveDrive,
            File file )
    {
        errorCode = 0;
        errorMessage = "";

        Drive drive;
        ByteArrayOutputStream outputStream;
        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;
            outputStream = new ByteArrayOutputStream();
            // executeMediaAndDownloadTo fetches the content (media), not the metadata, and writes
            // the response body into the in-memory stream.
            drive
                    .files()
                    .get( file.getId() )
                    .executeMediaAndDownloadTo( outputStream );

            // toString(Charset) exists only from API 33. Older versions use the charset-name
            // overload, whose checked UnsupportedEncodingException is an IOException handled
            // below.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    outputStream.toString( StandardCharsets.UTF_8 ) :
                    outputStream.toString( StandardCharsets.UTF_8.name() );
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return downloadFileContent( null, effectiveDrive, file );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();

            return null;
        }

        return null;
    }


    /**
     * Collects live user permissions with the reader role from the file's permission list,
     * following nextPageToken while a response carries one. On an IOException or
     * IllegalArgumentException it returns whatever was gathered before the error, possibly an
     * empty list.
     */
    public static ArrayList<Permission> listSharedUsers(
            TripStatsJobIntentService job,
            ChatListener effectiveDrive,
            File file )
    {
        ArrayList<Permission> accounts = new ArrayList<>();
        String pageToken;
        Drive drive;

        errorCode = 0;
        errorMessage = "";

        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            String fileId = file.getId();
            // The fields mask requests only the permission attributes the filter and the caller
            // use.
            PermissionList permissions = drive
                    .permissions()
                    .list( fileId )
                    .setFields( "permissions(id)," +
                            "permissions(displayName)," +
                            "permissions(type)," +
                            "permissions(emailAddress)," +
                            "permissions(role)," +
                            "permissions(deleted)" )
                    .execute();

            // The do-while always processes the first response before any page token is examined.
            do
            {
                for ( final Permission permission : permissions.getPermissions() )
                {
                    // getDeleted is a Boolean that may be absent, so null counts as not deleted.
                    // Example: entries (user, reader), (user, writer), (anyone, reader) and (user,
                    // reader, deleted) yield one result. Clones are added, not the response
                    // objects.
                    if ( (permission.getDeleted() == null || !permission.getDeleted()) &&
                            "user".equals( permission.getType() ) &&
                            "reader".equals( permission.getRole() ) )
                        accounts.add( permission.clone() );
                }

                // The loop stops once a response has no nextPageToken; each further page reuses
                // the same fields mask.
                pageToken = permissions.getNextPageToken();
                if ( pageToken != null )
                    permissions = drive
                            .permissions()
                            .list( fileId )
                            .setFields( "permissions(id)," +
                                    "permissions(displayName)," +
                                    "permissions(type)," +
                                    "permissions(emailAddress)," +
                                    "permissions(role)," +
                                    "permissions(deleted)" )
                            .setPageToken( pageToken )
                            .execute();
            } while ( pageToken != null );
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return listSharedUsers( null, effectiveDrive, file );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
        }

        return accounts;
    }


    /**
     * Finds non-trashed, non-folder files directly inside parentFolder, or inside the root when it
     * is null, whose name and MIME type match exactly. Returns an empty list after a caught
     * exception; otherwise it returns getFiles as received.
     */
    public static List<File> findFiles(
            JobIntentService job,
            ChatListener effectiveDrive,
            String filename,
            String mimeType,
            File parentFolder )
    {
        errorCode = 0;
        errorMessage = "";

        List<File> files;
        FileList result;
        Drive drive;
        StringBuilder queryText;

        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;
            // a null parentFolder means the root folder
            if ( parentFolder != null &&
                    !"application/vnd.google-apps.folder".equals( parentFolder.getMimeType() ) )
                throw new IllegalArgumentException( "@parentFolder is not a Folder" );

            queryText = new StringBuilder();
            // Example for filename a'b.csv and text/csv under the root: trashed != true and 'root'
            // in parents and mimeType != 'application/vnd.google-apps.folder' and name =
            // 'a\'b.csv' and mimeType = 'text/csv'. Passing the folder MIME type matches nothing
            // because of the exclusion clause.
            queryText
                    .append( "trashed != true and '" )
                    .append( parentFolder == null ? "root" : parentFolder.getId() )
                    .append( "' in parents" )
                    .append( " and mimeType != 'application/vnd.google-apps.folder'" )
                    .append( " and name = '" + escapeQueryValue( filename ) + "'" )
                    .append( " and mimeType = '" + escapeQueryValue( mimeType ) + "'" );

            // Only the first page of results is read; no page token is followed.
            result = drive
                    .files()
                    .list()
                    .setQ( queryText.toString() )
                    .setFields( "files(id, mimeType, name, modifiedTime)" )
                    .setSpaces( "drive" )
                    .execute();
            if ( result != null )
                files = result.getFiles();
            else
                files = new ArrayList<>( 0 );
        }
        catch ( IllegalStateException excp )
        {
            // files is set before the retry check so that an empty list is returned when
            // reauthorize returns false.
            errorCode = 19;
            errorMessage = excp.getMessage();
            files = new ArrayList<>( 0 );
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return findFiles(
                        null, effectiveDrive,
                        filename, mimeType,
                        parentFolder );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
            files = new ArrayList<>( 0 );
        }

        return files;
    }

    // escapes backslashes and quotes for use inside a quoted Drive query value
    private static String escapeQueryValue( String value )
    {
        // A null value passes through, and string concatenation then writes it into the query as
        // the text null.
        if ( value == null )
            return null;
        // Backslashes must be doubled before quotes are escaped, or the backslash added before
        // each quote would be doubled too. Example: a\b'c becomes a\\b\'c.
        return value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
    }


    /**
     * Lists non-trashed folders in the Drive root that carry the app's fixed folder name. Several
     * can match, since duplicates are possible. The list is empty when none exists or on error.
     */
    public static List<File> findAppFolders(
            JobIntentService job,
            ChatListener effectiveDrive )
    {
        errorCode = 0;
        errorMessage = "";

        List<File> files;
        StringBuilder queryText;
        FileList result;
        Drive drive;

        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            queryText = new StringBuilder();
            queryText
                    .append( "trashed != true and mimeType = '" )
                    .append( "application/vnd.google-apps.folder" )
                    .append( "' and '" )
                    .append( "root" )
                    .append( "' in parents" )
                    .append( " and name = 'SmartTruckRoute'" );

            result = drive
                    .files()
                    .list()
                    .setQ( queryText.toString() )
                    .setSpaces( "drive" )
                    .execute();
            // The empty statement keeps the list from getFiles when both the response and the list
            // are non-null; any null falls back to an empty list, unlike findFiles.
            if ( result != null && ( files = result.getFiles() ) != null )
                ;
            else
                files = new ArrayList<>( 0 );
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            files = new ArrayList<>( 0 );
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return findAppFolders( null, effectiveDrive );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
            files = new ArrayList<>( 0 );
        }

        return files;
    }

    /**
     * Always returns a new wrapper, even when buildDrive fails; service is then null, and
     * errorCode, errorMessage and resolutionIntent record why.
     */
    public static ChatListener createDriveWrapper( Context context )
    {
        Drive drive;
        ChatListener wrapper;

        drive = buildDrive( context );

        wrapper = new ChatListener();
        wrapper.service = drive;

        return wrapper;
    }

    /**
     * The finally block runs after the return value has been read, so the caller gets the intent
     * and the field is cleared in one step. A second call returns null until a new resolution is
     * parked.
     */
    public static PendingIntent takePendingIntent()
    {
        try
        {
            return resolutionIntent;
        }
        finally
        {
            resolutionIntent = null;
        }
    }

    /**
     * Writes sheetsRequest into the spreadsheet starting at cell A1 and returns the raw HTTP
     * response; null on failure. RAW input stores values as given, without parsing them as
     * formulas or numbers.
     */
    public static HttpResponse executeRequest(
            GeoPlacesJobIntentService job,
            SheetsClientHolder client,
            String spreadsheetId,
            ValueRange sheetsRequest )
    {
        HttpResponse httpResponse;

        errorCode = 0;
        errorMessage = "";

        try
        {
            SheetsClientHolder.checkInitialized( client );
            // The request is built through a fresh holder that points at the same Sheets client.
            SheetsClientHolder holder = new SheetsClientHolder();
            holder.sheetsClient = client.sheetsClient;
            Sheets.Spreadsheets.Values.Update request =
                    holder.sheetsClient.spreadsheets().values()
                            .update( spreadsheetId, "A1", sheetsRequest );
            request.setValueInputOption( "RAW" );
            // executeUnparsed returns the HTTP response without turning its body into a model
            // object.
            httpResponse = request.executeUnparsed();
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            // Only a call with a non-null job clears the token and builds a new Sheets client. The
            // retry passes null, so a second IllegalStateException ends with null and code 19, and
            // recursion goes at most one level deep.
            if ( job != null )
            {
                clearAccessToken( job );
                Sheets client4;

                client4 = createCredential( job );
                if ( client4 != null )
                {
                    // The caller's holder receives the new client, so later calls through it also
                    // use the fresh token.
                    client.sheetsClient = client4;

                    return executeRequest( null, client, spreadsheetId, sheetsRequest );
                }
            }
            httpResponse = null;
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
            httpResponse = null;
        }

        return httpResponse;
    }

    /**
     * Reads the authorization result carried by the Intent from the consent flow and reports
     * whether DRIVE_FILE was granted. It does not store the returned token, so the next buildDrive
     * without a cached token runs authorization again.
     */
    public static boolean handleAuthResult( Context context, Intent result )
    {
        boolean succeeded = false;
        if ( result == null )
        {
            errorCode = 13;
            errorMessage = "signInPendingIntent is null";
        }
        else try
        {
            AuthorizationResult authResult = Identity.getAuthorizationClient( context ).getAuthorizationResultFromIntent( result );
            if ( authResult.hasResolution() )
            {
                // A result that still needs resolution drops the cached token; unlike buildDrive,
                // it does not park the new intent.
                accessToken = null;
                errorCode = 6;
                errorMessage = "Resolution required";
            }
            else
            {
                for ( String scope : authResult.getGrantedScopes() )
                {
                    if ( DriveScopes.DRIVE_FILE.equals( scope ) )
                    {
                        succeeded = true;
                        errorCode = 0;
                        errorMessage = "";
                        return succeeded;
                    }
                }
                // Granted scopes that lack DRIVE_FILE give code 8 and a false result.
                errorCode = 8;
                errorMessage = "Unknown error";
            }
        }
        catch ( ApiException err )
        {
            // The ApiException's own status code and message pass through, so errorCode can hold
            // values other than this class's fixed codes.
            errorCode = err.getStatusCode();
            errorMessage = err.getStatus().getStatusMessage();
        }


        return succeeded;
    }

    /**
     * Replaces the file's content with newData and leaves its metadata alone (null metadata, no
     * media type). Returns a File carrying only modifiedTime, or null on failure.
     */
    public static File updateFileContent(
            JobIntentService job,
            ChatListener effectiveDrive,
            File file,
            byte[] newData )
    {
        errorCode = 0;
        errorMessage = "";

        Drive drive;
        File newFile;
        ByteArrayContent mc;
        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;
            // Offset 0 and the full length upload the whole array; an empty array leaves the file
            // with empty content.
            mc = new ByteArrayContent( null, newData, 0, newData.length );
            newFile = drive
                    .files()
                    .update( file.getId(), null, mc )
                    .setFields( "modifiedTime" )
                    .execute();
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                return updateFileContent( null, effectiveDrive, file, newData );
            newFile = null;
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
            newFile = null;
        }

        return newFile;
    }


    /**
     * Gives emailId reader access. If a live user permission for that address already exists, it
     * is updated in place and keeps any role it has. Example: an existing writer stays writer; an
     * entry without a role gets reader; no match on the last page creates a new reader permission.
     */
    public static void shareFile(
            TripStatsJobIntentService job,
            ChatListener effectiveDrive,
            File file, String emailId )
    {
        errorCode = 0;
        errorMessage = "";

        Drive drive;

        String pageToken;
        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            String fileId = file.getId();
            PermissionList info =
                drive
                    .permissions()
                    .list( fileId )
                    .setFields( "permissions(id),permissions(type),permissions(emailAddress),permissions(role),permissions(deleted)" )
                    .execute();

            do
            {
                // permission is reset for each page, so a match found on one page is never carried
                // onto the next.
                Permission permission = null;
                for ( final Permission perm : info.getPermissions() )
                    if ( (perm.getDeleted() == null || !perm.getDeleted()) &&
                            "user".equals( perm.getType() ) && emailId.equals( perm.getEmailAddress() ) )
                    {
                        permission = perm;
                        break;
                    }

                // The token is read before acting so the loop can tell a last page from one with
                // more to come. Setting it to null after an update or create ends the loop after
                // exactly one write.
                pageToken = info.getNextPageToken();
                if ( permission != null )
                {
                    if ( permission.getRole() == null )
                        permission.setRole( "reader" );
                    // The update sends the permission object as fetched, with role filled in if it
                    // was missing.
                    drive.permissions().update( fileId, permission.getId(), permission ).execute();
                    pageToken = null;
                }
                else if ( pageToken == null )
                {
                    permission = new Permission()
                            .setType("user")
                            .setEmailAddress( emailId )
                            .setRole( "reader" );
                    // A new permission is created only after the final page has been checked
                    // without a match.
                    drive.permissions().create( fileId, permission ).execute();
                    pageToken = null;
                }
                else
                    info = drive
                        .permissions()
                        .list( fileId )
                        .setFields( "permissions(id),permissions(type),permissions(emailAddress),permissions(role),permissions(deleted)" )
                        .setPageToken( pageToken )
                        .execute();
            } while ( pageToken != null );
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                shareFile( null, effectiveDrive, file, emailId );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
        }
    }

    /**
     * Deletes the first live permission whose address equals emailId on each page, whatever its
     * type or role. No match leaves the file unchanged and still reports code 0.
     */
    public static void unshareFile(
            TripStatsJobIntentService job,
            ChatListener effectiveDrive,
            File file, String emailId )
    {
        errorCode = 0;
        errorMessage = "";

        Drive drive;

        String pageToken;
        try
        {
            ChatListener.checkInitialized( effectiveDrive );
            drive = (Drive)effectiveDrive.service;

            String fileId = file.getId();
            PermissionList info =
                    drive
                            .permissions()
                            .list( fileId )
                            .setFields( "permissions(id),permissions(emailAddress),permissions(deleted)" )
                            .execute();

            do
            {
                Permission permission = null;
                // Matching uses the address only; unlike shareFile, the type is not checked.
                for ( final Permission perm : info.getPermissions() )
                    if ( emailId.equals( perm.getEmailAddress() ) &&
                            (perm.getDeleted() == null || !perm.getDeleted()) )
                    {
                        permission = perm;
                        break;
                    }

                // At most one permission per page is deleted, since the scan stops at the first
                // match.
                if ( permission != null )
                    drive.permissions().delete( fileId, permission.getId() ).execute();

                pageToken = info.getNextPageToken();
                if ( pageToken != null )
                    info = drive
                        .permissions()
                        .list( fileId )
                        .setFields( "permissions(id),permissions(emailAddress),permissions(deleted)" )
                        .setPageToken( pageToken )
                        .execute();
            } while ( pageToken != null );
        }
        catch ( IllegalStateException excp )
        {
            errorCode = 19;
            errorMessage = excp.getMessage();
            if ( ChatListener.reauthorize( effectiveDrive, job ) )
                unshareFile( null, effectiveDrive, file, emailId );
        }
        catch ( IllegalArgumentException | IOException excp )
        {
            errorCode = 13;
            errorMessage = excp.getMessage();
        }

    }

    // the end of clearCredentialState's clearing, success or failure (ContinuationResumer): nothing
    // is left to do for the job that asked for it, which has already sent its result
    public static void resumeJob( JobIntentService job )
    {
    }

    // asks the best available credential provider to clear its stored credential state
    public static void clearCredentialState( JobIntentService context )
    {
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();

        ContinuationResumer observer = new ContinuationResumer( context );

        // Calls the suspending API from Java by passing observer as its Continuation. The call
        // either returns COROUTINE_SUSPENDED, meaning completion arrives later through observer,
        // or a result right away; both cases end here with a plain return.
        Object coroutineResult = CredentialManager.create( context ).clearCredentialState( request, observer );
        if ( coroutineResult == CoroutineSingletons.COROUTINE_SUSPENDED )
            return;
    }

}
