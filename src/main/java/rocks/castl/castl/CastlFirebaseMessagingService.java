/*
 * Firebase messaging callbacks: every incoming push message only triggers a badge-count refresh,
 * and each new registration token is sent to the backend through CastlRestClient.addUserDevice.
 */
package rocks.castl.castl;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.auth.AppLogger;

import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.requests.AddUserDeviceRequest;
import rocks.castl.castl.store.BadgeCountService;

public class CastlFirebaseMessagingService extends FirebaseMessagingService {

    final static private String TAG = CastlFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        // The message payload is not read here.
        BadgeCountService.getInstance().refresh();
    }


    @Override
    public void onNewToken(String s) {

        super.onNewToken(s);

        // The token sent on is read from FirebaseInstanceId, not taken from the s parameter.
        String token = FirebaseInstanceId.getInstance().getToken();

        AppLogger.debug(TAG, "Refreshed token: " + token);

        // send to own API
        registerDeviceToken(token);
    }

    private void registerDeviceToken(String token)

    {

        // Double-brace initialisation: an anonymous subclass whose instance initialiser sets the
        // token.
        AddUserDeviceRequest addUserDeviceRequest = new AddUserDeviceRequest()

        {{

            setToken(token);

        }

        };



        CastlRestClient.getInstance().addUserDevice(addUserDeviceRequest);

    }



}
