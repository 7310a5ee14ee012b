package rocks.castl.castl.restclient.response;

import java.util.ArrayList;

public class OkResponse extends ArrayList {

    /**
     * Get the "ok" value from the first element of the array.
     */
    public boolean isOk() {
        // A null first element gives false; an empty array throws IndexOutOfBoundsException.
        return "ok".equals(get(0));
    }

}
