/*
 * Receives the request's operation handle and response, possibly null.
 */
package de.fentaro.gww.library.networking;

import de.fentaro.gww.client_lib.util.ErrorManagement;

public interface NetworkCallback
{
    void call(ErrorManagement.Operation result, String data);

}
