/*
 * Runs one authenticated GET on a background thread and hands the response to the callback on the
 * main thread. The callback also gets the operation handle that tracks errors. It receives null
 * when there is no connection or the task is cancelled.
 */
package de.fentaro.gww.library.networking;

import android.content.Context;
import android.os.AsyncTask;

import de.fentaro.gww.client_lib.util.ErrorManagement;

public class NetworkTask extends AsyncTask<String, Void, String>
{
    private ErrorManagement.Operation operation;

    private Context context;

    private final NetworkCallback callback;

    private final String username;

    private final String password;

    private final String server;

    public NetworkTask(Context context, String username, String password, String server, NetworkCallback callback, ErrorManagement.Operation operation)
    {
        this.context = context;
        this.username = username;
        this.password = password;
        this.server = server;
        this.callback = callback;
        this.operation = operation;
    }

    public NetworkTask(Context context, String username, String password, String server, NetworkCallback callback)
    {
        // Without an explicit operation, a new one is registered through ErrorManagement for this
        // task.
        this(context, username, password, server, callback, ErrorManagement.addOperation());
    }

    @Override
    protected String doInBackground(String... params)
    {
        String result;
        // The connectivity check runs first, so no request is made while offline.
        if (!RestServiceConnector.isConnected(context, operation))
        {
            result = null;
        } else
        {
            // Only params[0] is used; calling execute with no arguments would throw here.
            result = RestServiceConnector.makeGetRequest(username, password, server, params[0], operation);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        callback.call(operation, result);
    }

    @Override
    protected void onCancelled()
    {
        // After cancellation the callback still runs once, with null data.
        callback.call(operation, null);
    }


}
