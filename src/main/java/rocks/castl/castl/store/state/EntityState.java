/*
 * Maps entity ids to cached entity data and builds a persistable copy that only keeps entries
 * which actually hold data.
 */
package rocks.castl.castl.store.state;

import java.util.HashMap;

public class EntityState implements PersistableState<EntityState> {
  public EntityState() {}

  public HashMap<String, EntityDataState> getById() {
    return byId;
  }

  @Override
  public EntityState getPersistableState() {
    var byIdP = new HashMap<String, EntityDataState>(this.byId.size());
    for (var entry: this.byId.entrySet()) {
      // Entries whose data is still null are left out, so they are absent from the persisted map.
      if (entry.getValue().getData() != null) {
        byIdP.put(entry.getKey(), entry.getValue().getPersistableState());
      }
    }

    return new EntityState(byIdP);
  }

  public EntityState(HashMap<String, EntityDataState> byId) {
    this.byId = byId;
  }

  private HashMap<String, EntityDataState> byId = new HashMap<>();
}
