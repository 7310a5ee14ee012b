/*
 * A mutable holder for a data id, a navigate string, a fragment type and a parameter array, filled
 * by setters and read back by getters.
 */
package rocks.castl.castl.cordova;

public class OnReadyPackage {
    private long dataId;
    private String navigate;
    private CastlCordovaFragmentType type;
    private Object[] params;

    public long getDataId() {
        return dataId;
    }

    public String getNavigate() {
        return navigate;
    }

    public Object[] getParams() {
        return params;
    }

    public CastlCordovaFragmentType getType() {
        return type;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public void setNavigate(String navigate) {
        this.navigate = navigate;
    }

    /**
     * Varargs means a call with no arguments stores an empty array rather than null.
     */
    public void setParams(Object... params) {
        this.params = params;
    }

    public void setType(CastlCordovaFragmentType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // params is concatenated as an array, so it prints the array's identity string, not its
        // elements.
        return super.toString() + " " + dataId + " " + navigate + " " + type + " " + params;
    }
}
