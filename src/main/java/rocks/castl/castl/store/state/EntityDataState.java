/*
 * Caches one entity's JSON data with its id, a fetching flag and three long timestamps for last
 * access, update and patch. Its persistable copy keeps everything except the fetching flag.
 */
package rocks.castl.castl.store.state;

import com.google.gson.JsonObject;

public class EntityDataState implements PersistableState<EntityDataState> {
  public EntityDataState() {
  }

  public JsonObject getData() {
    return data;
  }

  public String getId() {
    return id;
  }

  public long getLastAccess() {
    return lastAccess;
  }

  public long getLastPatch() {
    return lastPatch;
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  public boolean isFetching() {
    return isFetching;
  }

  @Override
  public EntityDataState getPersistableState() {
    // isFetching is forced to false so a restored entry never appears to be in the middle of a
    // fetch; the three timestamps and the JSON object are carried over without copying.
    return new EntityDataState(this.id, false, this.lastAccess, this.lastUpdate, this.lastPatch, this.data);
  }

  public EntityDataState(String id, boolean isFetching, long lastAccess, long lastUpdate, long lastPatch, JsonObject data) {
    this.id = id;
    this.isFetching = isFetching;
    this.lastAccess = lastAccess;
    this.lastUpdate = lastUpdate;
    this.lastPatch = lastPatch;
    this.data = data;
  }

  private String id;
  private boolean isFetching = false;
  private long lastAccess = 0;
  private long lastUpdate = 0;
  private long lastPatch = 0;
  private JsonObject data;
}
