// Stand-in for Firebase Cloud Messaging's message (Google's push delivery can't be had here): a
// push made from the key-value data it carries, of which the app reads nothing, so none is kept.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    public RemoteMessage(Bundle bundle) {
    }
}
