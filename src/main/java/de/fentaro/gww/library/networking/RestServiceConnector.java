/*
 * Fetches users, resources, appointments, participants, addresses and dossier-linked addresses
 * from a REST service. Each public getter formats a query path from the constants and wraps a
 * NetworkCallback. That callback parses the response text into a model object and passes it, or
 * null, to the caller's Callback. The getter then hands the query, credentials, server and an
 * ErrorManagement.Operation to a NetworkTask and returns that operation. Parse failures are
 * recorded on the same operation before the callback runs, so a caller that receives null can read
 * the reason from it. makeGetRequest performs an HTTP GET with Basic authentication and records
 * failures on the operation instead of throwing; getDossierAddresses chains one dossier request
 * into one getAddress request per entry.
 */
package de.fentaro.gww.library.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.fentaro.gww.client_lib.json.JAddress;
import de.fentaro.gww.client_lib.json.JAppointment;
import de.fentaro.gww.client_lib.json.JDossierEntry;
import de.fentaro.gww.client_lib.json.JGWObject;
import de.fentaro.gww.client_lib.json.JParticipant;
import de.fentaro.gww.client_lib.json.JResource;
import de.fentaro.gww.client_lib.json.JUser;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.Callback;
import de.fentaro.gww.client_lib.util.DateUtil;
import de.fentaro.gww.client_lib.util.ErrorManagement;
import de.fentaro.gww.client_lib.util.StringUtil;
import de.fentaro.gww.library.UserCredentials;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;

public class RestServiceConnector {

    /**
     * Tag passed to ALog for every debug message in this class.
     */
    private static final String LOG_TAG = "GWW_RC";

    /**
     * Connection timeout in milliseconds for makeGetRequest; the socket read timeout there is set
     * separately to 5000 ms.
     */
    private static final int TIME_OUT = 3000;

    /**
     * makeGetRequest inserts this prefix between the server string and the query, so the server
     * string "H" and the query "user/self" give the URL "H/genesisrest.svc/v3.0/user/self".
     */
    public static final String REST_SERVICE = "/genesisrest.svc/v3.0/";
    public static final String GET_USER_SELF_QUERY = "user/self";
    public static final String USER_QUERY = "user/%s";
    public static final String RESOURCE_QUERY = "resource/%s";
    /**
     * The three slots take the team filter (a user OID), the interval pair from makeQueryDateRange
     * and PARAM_APP_FIELDS; the last two already hold key=value text, which is why they are joined
     * with "&".
     */
    public static final String GET_APPOINTMENTS_QUERY = "type/appointment/full?team-filter=%s&%s&%s";
    public static final String ADDRESS_QUERY = "type/address/%s";
    public static final String DOSSIER_ADDRESSES_QUERY = "type/appointment/%s/dossier/full?object-types=address";
    public static final String GET_PARTICIPANTS_QUERY = "type/appointment/%s/participant/full";
    /**
     * Both slots are filled with dates formatted by DateUtil.dateAsRestQueryDate.
     */
    public static final String QUERY_RANGE = "interval-start=%s&interval-end=%s";
    /**
     * Appointment properties requested from the server; they only take effect through
     * PARAM_APP_FIELDS.
     */
    private final static String[] APPOINTMENT_FIELDS = new String[] {
            JGWObject.GW_KEY_END_DATE,
            JGWObject.GW_KEY_START_DATE,
            JGWObject.GW_KEY_NOTES,
            JGWObject.GW_KEY_KEY_WORD,
            JGWObject.GW_KEY_LOCATION,
            JGWObject.GW_KEY_OWNERNAME,
            JGWObject.GW_KEY_WHOLE_DAY
    };

    /**
     * Built once at class load: "fields=" followed by the seven key constants separated by commas.
     */
    private static final String PARAM_APP_FIELDS = "fields=" + StringUtil.join(",", APPOINTMENT_FIELDS);

    /**
     * Returns true as soon as any reported network is in state CONNECTED. It returns false when
     * the ConnectivityManager or its network list is null. On a false result with a non-null
     * operation, the operation is marked NoInternetConnection with no exception attached; a true
     * result leaves the operation untouched.
     */
    public static boolean isConnected(Context context, ErrorManagement.Operation operation){
        boolean result = false;

        final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos != null) {
                // The result == false condition ends the scan at the first connected network.
                for (int i = 0; result == false && i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                    }
                }
            }
        }

        if(operation != null && result == false){
            operation.setException(null, ErrorManagement.FailureReason.NoInternetConnection);
        }

        return result;
    }

    /**
     * Covers the span from now to exactly seven days later in the device's default time zone, so
     * each call moves the window forward with the clock.
     */
    private static String makeQueryDateRange(){
        DateTime date = new DateTime(DateTimeZone.getDefault());
        return String.format(QUERY_RANGE, DateUtil.dateAsRestQueryDate(date), DateUtil.dateAsRestQueryDate(date.plusDays(7)));
    }

    /**
     * Unlike the other getters, this one does not create an operation; it uses and returns the one
     * the caller passes in.
     */
    public static ErrorManagement.Operation getUserSelf(final String username, final String password,
                                                        final String server, final Callback<JUser> callback,
                                                        Context context, ErrorManagement.Operation operation){
        final NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void call(ErrorManagement.Operation operation, String text) {
                // Parsing is attempted only when no earlier failure is recorded and text arrived;
                // an invalid user still reaches the callback as null, but only after
                // JSONParseError has been set.
                if(!operation.hasFailed() && text != null){
                    JUser user = new JUser(text);
                    if(!user.isValid()){
                        ALog.d(LOG_TAG, "Failed to parse user JSON.");
                        operation.setException(ErrorManagement.FailureReason.JSONParseError, "Failed to parse user JSON.");
                        user = null;
                    }
                    callback.call(user);
                }
                else{
                    callback.call(null);
                }
            }
        };

        NetworkTask task = new NetworkTask(context, username, password, server, nCallback, operation);
        task.execute(GET_USER_SELF_QUERY);

        return operation;
    }

    public static ErrorManagement.Operation getAppointments(final Context context, final String username, final String password,
                                                            final String userOID, final String server,
                                                            final Callback<ArrayList<JAppointment>> callback){
        // A fresh operation is registered for each request and returned, so the caller can track
        // this request's outcome.
        final ErrorManagement.Operation operation = ErrorManagement.addOperation();
        // For userOID "U" this yields
        // "type/appointment/full?team-filter=U&interval-start=…&interval-end=…&fields=…", where
        // the dates come from makeQueryDateRange.
        String query = String.format(GET_APPOINTMENTS_QUERY, userOID, makeQueryDateRange(), PARAM_APP_FIELDS);

        final NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void call(ErrorManagement.Operation operation, String text) {
                // A null result from appointmentsFromJson is treated as a parse error, and that
                // null list is still passed to the callback.
                if(!operation.hasFailed() && text != null){
                    ArrayList<JAppointment> data = JAppointment.appointmentsFromJson(text);
                    if(data == null){
                        operation.setException(ErrorManagement.FailureReason.JSONParseError, "Failed to parse JSON");
                        ALog.d(LOG_TAG, "Failed to parse JSON: " + operation.failureReason);
                    }
                    callback.call(data);

                }
                else{
                    ALog.d(LOG_TAG, "Appointment request failed: " + operation.failureReason);
                    callback.call(null);
                }
            }
        };
        NetworkTask task = new NetworkTask(context, username, password, server, nCallback, operation);
        task.execute(query);

        return operation;
    }

    /**
     * Returns the body only for a 2xx status; in every other case it returns null and sets a
     * failure reason on the operation. A new client is created and shut down on each call, so no
     * connection is reused across requests.
     */
    public static String makeGetRequest(String username, String password, String server, String urlPostfix, ErrorManagement.Operation operation){
        String responseText = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(server + REST_SERVICE + urlPostfix);
            // Builds the Authorization header up front from the credentials (UTF-8, not for a
            // proxy), so they go out with the first request rather than after a 401 challenge.
            Header authHeader = BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), "UTF-8", false);

            request.setHeader(authHeader);
            // Both timeouts are set on this request's parameters rather than on the client.
            HttpConnectionParams.setConnectionTimeout(request.getParams(), TIME_OUT);
            HttpConnectionParams.setSoTimeout(request.getParams(), 5000);
            request.setHeader("Accept-Charset", "utf-8");

            // toURL can throw MalformedURLException, which the first catch below handles.
            ALog.d(LOG_TAG, "Fetching data from: " + request.getURI().toURL().toString());

            HttpResponse response = httpclient.execute(request);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any status from 200 to 299 counts as success. Otherwise the status code becomes the
            // failure message, for example 404 is stored as "404".
            if (statusCode >= 200 && statusCode <= 299) {
                responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
                ALog.d(LOG_TAG, "Request successful.");
            } else{
                ALog.d(LOG_TAG, "Request failed with status: " + statusCode);
                operation.setException(ErrorManagement.FailureReason.HttpFailureStatus, String.valueOf(statusCode));
            }

        } catch(MalformedURLException e){
            ALog.d(LOG_TAG, "Request failed due to malformed URL.");
            operation.setException(e, ErrorManagement.FailureReason.MalformedURL);
        } catch (Exception e) {
            ALog.d(LOG_TAG, "Request failed due to an networking error.");
            operation.setException(e, ErrorManagement.FailureReason.NetworkingError);
        } finally {
            // Runs on success and failure alike, closing the per-call client's connections.
            httpclient.getConnectionManager().shutdown();
        }

        return responseText;
    }

    public static ErrorManagement.Operation getParticipants(Context context, String aGGUID,
                                                            final String username, final String password,
                                                            final String server, final Callback<ArrayList<JParticipant>> callback){
        final ErrorManagement.Operation operation = ErrorManagement.addOperation();

        // aGGUID is placed into the path as given.
        String query = String.format(GET_PARTICIPANTS_QUERY, aGGUID);

        final NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void call(ErrorManagement.Operation operation, String text) {
                // As in the other getters, a parse failure sets JSONParseError and then still
                // calls the callback with the null list.
                if(!operation.hasFailed() && text != null){
                    ArrayList<JParticipant> data = JParticipant.participantsFromJson(text);
                    if(data == null){
                        ALog.d(LOG_TAG, "Failed to parse JSON.");
                        operation.setException(ErrorManagement.FailureReason.JSONParseError, "Failed to parse participants.");
                    }
                    callback.call(data);
                }
                else {
                    ALog.d(LOG_TAG, "Participant request failed: " + operation.failureReason);
                    callback.call(null);
                }
            }
        };

        NetworkTask task = new NetworkTask(context, username, password, server, nCallback, operation);
        task.execute(query);

        return operation;
    }


    public static ErrorManagement.Operation getAddress(Context context, final String username, final String password,
                                                       final String server, final Callback<JAddress> callback, String addressGGUID) {
        final ErrorManagement.Operation operation = ErrorManagement.addOperation();

        // addressGGUID is placed into the path as given.
        String query = String.format(ADDRESS_QUERY, addressGGUID);

        final NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void call(ErrorManagement.Operation operation, String text) {
                if(!operation.hasFailed() && text != null){
                    // The address is parsed straight from the response text; if it is invalid, it
                    // is replaced by null after the operation is marked failed.
                    JAddress a = new JAddress(text);
                    if(!a.isValid()){
                        a = null;
                        ALog.d(LOG_TAG, "Failed to parse address JSON.");
                        operation.setException(ErrorManagement.FailureReason.JSONParseError, "Failed to parse address JSON.");
                    }
                    callback.call(a);
                }
                else {
                    ALog.d(LOG_TAG, "Address request failed!");
                    callback.call(null);
                }
            }
        };

        NetworkTask task = new NetworkTask(context, username, password, server, nCallback, operation);
        task.execute(query);

        return operation;
    }

    public static ErrorManagement.Operation getUser(Context context, final String username, final String password,
                                                    String server, final Callback<JUser> callback, String userGGUID){
        final ErrorManagement.Operation operation = ErrorManagement.addOperation();

        // userGGUID fills the single path slot.
        String query = String.format(USER_QUERY, userGGUID);

        final NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void call(ErrorManagement.Operation operation, String text) {
                // Same flow as getUserSelf, but it runs against the operation created above.
                if(!operation.hasFailed() && text != null){
                    JUser u = new JUser(text);
                    if(!u.isValid()){
                        ALog.d(LOG_TAG, "Failed to parse user JSON.");
                        operation.setException(ErrorManagement.FailureReason.JSONParseError, "Failed to parse user json.");
                        u = null;
                    }
                    callback.call(u);
                }
                else {
                    ALog.d(LOG_TAG, "Failed to get user JSON.");
                    callback.call(null);
                }
            }
        };

        NetworkTask task = new NetworkTask(context, username, password, server, nCallback, operation);
        task.execute(query);

        return operation;
    }

    public static ErrorManagement.Operation getResource(Context context, final String username, final String password,
                                                        final String server, final Callback<JResource> callback, String resourceGGUID){
        final ErrorManagement.Operation operation = ErrorManagement.addOperation();

        // resourceGGUID fills the single path slot.
        String query = String.format(RESOURCE_QUERY, resourceGGUID);

        final NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void call(ErrorManagement.Operation operation, String text) {
                // An invalid resource becomes null after JSONParseError is recorded, so the
                // callback cannot tell a parse error from a network error without checking the
                // operation.
                if(!operation.hasFailed() && text != null){
                    JResource r = new JResource(text);
                    if(!r.isValid()){
                        ALog.d(LOG_TAG, "Failed to parse resource JSON.");
                        operation.setException(ErrorManagement.FailureReason.JSONParseError, "Failed to parse resource json.");
                        r = null;
                    }
                    callback.call(r);
                }
                else {
                    ALog.d(LOG_TAG, "Failed to get resource JSON.");
                    callback.call(null);
                }
            }
        };

        NetworkTask task = new NetworkTask(context, username, password, server, nCallback, operation);
        task.execute(query);

        return operation;
    }

    public static ErrorManagement.Operation getDossierAddresses(final Context context, final String username, final String password,
                                                                String appGGUID, final String server, final Callback<ArrayList<JAddress>> callback){
        // The query restricts the dossier to objects of type address.
        final String query = String.format(DOSSIER_ADDRESSES_QUERY, appGGUID);
        final ErrorManagement.Operation operation = ErrorManagement.addOperation();

        final NetworkCallback nCallback = new NetworkCallback() {
            @Override
            public void call(ErrorManagement.Operation operation, String aResponse) {
                if (!operation.hasFailed() && aResponse != null) {
                    JSONArray ja = null;
                    try {
                        // The response must be a JSON array; any other shape throws JSONException
                        // and is handled in the catch below.
                        ja = new JSONArray(aResponse);
                        ArrayList<JDossierEntry> dossiers = new ArrayList<JDossierEntry>();
                        for(int i =0; i < ja.length(); ++i){
                           JDossierEntry entry = new JDossierEntry(ja.getJSONObject(i));
                            if(entry.isValid()){
                                dossiers.add(entry);
                            } else {
                               // One invalid entry aborts the whole list with a null callback and
                               // marks the operation failed.
                               ALog.d(LOG_TAG, "Failed to parse dossier entry!");
                               operation.setException(ErrorManagement.FailureReason.JSONParseError, "Failed to parse dossier entry.");
                                callback.call(null);
                                return;
                            }
                        }
                        // Each entry's address is fetched; the list goes on once all have answered.
                        final ArrayList<JAddress> addresses = new ArrayList<JAddress>();
                        // A one-element array lets the anonymous callbacks share and decrement a
                        // count, since captured locals must be final.
                        final int[] pending = {dossiers.size()};
                        // With no entries, the loop below never runs, so the empty list must be
                        // delivered here, or the callback would never fire.
                        if (dossiers.isEmpty()) {
                            callback.call(addresses);
                        }
                        for (JDossierEntry d : dossiers) {
                            // Each entry links two objects; if the first is of type address its
                            // gguid1 is used, otherwise gguid2 is assumed to be the address.
                            String addressGGUID = JGWObject.GW_OBJECT_TYPE_ADDRESS.equals(d.type1) ? d.gguid1 : d.gguid2;
                            getAddress(context, username, password, server, new Callback<JAddress>() {
                                @Override
                                public void call(JAddress address) {
                                    // A failed lookup is dropped rather than failing the whole
                                    // list. With three entries and one failure, two addresses are
                                    // delivered, in reply order rather than entry order.
                                    if (address != null) {
                                        addresses.add(address);
                                    }
                                    // Every reply, including a null one, counts down, so the
                                    // callback fires once, on the last reply.
                                    if (--pending[0] == 0) {
                                        callback.call(addresses);
                                    }
                                }
                            }, addressGGUID);
                        }
                    } catch (JSONException e) {
                        ALog.e(e, "Failed to parse dossier addresses.");
                        // The JSONException is logged, but the operation records a new
                        // IllegalArgumentException in its place.
                        operation.setException(new IllegalArgumentException("Failed to parse JSON."), ErrorManagement.FailureReason.JSONParseError);
                        callback.call(null);
                    }
                } else {
                    ALog.d(LOG_TAG, "Failed to get dossier addresses.");
                    callback.call(null);
                }
            }
        };

        NetworkTask task = new NetworkTask(context, username, password, server, nCallback, operation);
        task.execute(query);

        return operation;
    }

    /**
     * Convenience overload that unpacks server, user name, password and user OID from
     * UserCredentials.
     */
    public static ErrorManagement.Operation getAppointments(Context context, UserCredentials credentials,
                                                            Callback<ArrayList<JAppointment>> callback){
        return RestServiceConnector.getAppointments(context, credentials.username, credentials.password, credentials.getUserOID(),
                credentials.server, callback);
    }
}
