package de.fentaro.gww.library.broadcast;

import android.content.Context;
import android.content.Intent;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.util.ALog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class BroadcastConnector
{
    private static final String LOG_TAG = "";

    /**
     * Broadcast that the user is logged in or not by using an intent with action
     * {@code de.fentaro.gww.action.login} with boolean extra {@code extra_login_status}
     *
     **/
    public static void sendLoginAction(Context context, boolean loggedIn)
    {
        Intent statusIntent = new Intent(Constants.LOGIN_ACTION);
        statusIntent.putExtra(Constants.EXTRA_LOGIN_STATUS, loggedIn);
        context.sendBroadcast(statusIntent);
        ALog.d(LOG_TAG, "Send user login status broadcast. Logged in: " + loggedIn);
    }

    /**
     * Broadcast that the notification state of appointments has changed.
     * Broadcast is a intent with action {@code de.fentaro.gww.action.notification_state_changed}.
     */
    public static void sendNotificationStateChanged(Context context)
    {
        Intent statusIntent = new Intent(Constants.NOTIFICATION_STATE_CHANGED);
        context.sendBroadcast(statusIntent);
        ALog.d(LOG_TAG, "Sent notification state changed broadcast.");
    }

    /**
     * Broadcast if the associated appointment fetcher is active or not.
     */
    public static void sendActiveStateStatus(Context context, boolean active)
    {
        Intent statusIntent = new Intent(Constants.ACTIVE_STATE_ACTION);
        statusIntent.putExtra(Constants.EXTRA_ACTIVE_STATE_STATUS, active);
        context.sendBroadcast(statusIntent);
        ALog.d(LOG_TAG, "Send active state broadcast. Is active: " + active);
    }

    /**
     * Send an ended update broadcast for a non user triggered update.
     */
    public static void sendUpdateEndedBroadcast(Context context, Constants.UpdateType type)
    {
        sendUpdateEndedBroadcast(context, type, false);
    }

    /**
     * Send an ended update broadcast.
     *
     * @param manual If it was an user triggered update then TRUE otherwise FALSE
     */
    public static void sendUpdateEndedBroadcast(Context context, Constants.UpdateType type, boolean manual)
    {
        Intent statusIntent = new Intent(Constants.UPDATE_ACTION);
        statusIntent.putExtra(Constants.UPDATE_ENDED, true);
        statusIntent.putExtra(Constants.UPDATE_TYPE, type.name());
        statusIntent.putExtra(Constants.UPDATE_MANUAL, manual);
        context.sendBroadcast(statusIntent);
        ALog.d(LOG_TAG, "Send update ended broadcast.");
    }

    /**
     * Send an started update broadcast.
     */
    public static void sendUpdateStartedBroadcast(Context context, Constants.UpdateType type)
    {
        sendUpdateStartedBroadcast(context, type, false);
    }

    /**
     * Send an started update broadcast.
     */
    public static void sendUpdateStartedBroadcast(Context context, Constants.UpdateType type, boolean manual)
    {
        Intent statusIntent = new Intent(Constants.UPDATE_ACTION);
        statusIntent.putExtra(Constants.UPDATE_ENDED, false);
        statusIntent.putExtra(Constants.UPDATE_TYPE, type.name());
        statusIntent.putExtra(Constants.UPDATE_MANUAL, manual);
        context.sendBroadcast(statusIntent);
        ALog.d(LOG_TAG, "Send update started broadcast.");
    }

    private void test()
    {
        try
        {
            SecretKey key = null;

            DESKeySpec keySpec = new DESKeySpec("YourSecr".getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            key = keyFactory.generateSecret(keySpec);

            byte[] cleartext = "".getBytes("UTF8");

            Cipher cipher = Cipher.getInstance("DES"); // cipher is not thread safe
            cipher.init(Cipher.ENCRYPT_MODE, key);
            Cipher decipher = Cipher.getInstance("DES");
            decipher.init(Cipher.DECRYPT_MODE, key);
            decipher.doFinal(null);

        } catch (InvalidKeyException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        } catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
    }
}
