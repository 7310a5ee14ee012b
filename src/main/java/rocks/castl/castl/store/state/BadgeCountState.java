/*
 * Holds a map of badge counts keyed by string; its persistable copy is built around a fresh empty
 * map, so counts are not carried into persistence.
 */
package rocks.castl.castl.store.state;

import java.util.HashMap;

public class BadgeCountState implements PersistableState<BadgeCountState> {
  public BadgeCountState() {}

  public HashMap<String, Integer> getCounts() {
    return counts;
  }

  @Override
  public BadgeCountState getPersistableState() {
    return new BadgeCountState(new HashMap<>());
  }

  public BadgeCountState(HashMap<String, Integer> counts) {
    this.counts = counts;
  }

  private HashMap<String, Integer> counts = new HashMap<>();
}
