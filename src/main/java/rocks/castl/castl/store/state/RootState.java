/*
 * Top of the state tree: profiles and media items as separate entity maps, chats, and badge
 * counts. getPersistableState rebuilds the whole tree by delegating to each branch, and each
 * branch decides what it trims or resets.
 */
package rocks.castl.castl.store.state;

public class RootState implements PersistableState<RootState> {
  private static final String TAG = "RootState";

  public RootState() {
  }

  public BadgeCountState getBadgeCounts() {
    return badgeCounts;
  }

  public ChatState getChats() {
    return chats;
  }

  public EntityState getMediaItems() {
    return mediaItems;
  }

  public EntityState getProfiles() {
    return profiles;
  }

  @Override
  public RootState getPersistableState() {
    // The arguments follow the constructor's order of profiles, media items, chats, badge counts;
    // swapping the two EntityState arguments would still compile but exchange the branches.
    return new RootState(this.profiles.getPersistableState(), this.mediaItems.getPersistableState(), this.chats.getPersistableState(), this.badgeCounts.getPersistableState());
  }

  public RootState(EntityState profiles, EntityState mediaItems, ChatState chats, BadgeCountState badgeCounts) {
    this.profiles = profiles;
    this.mediaItems = mediaItems;
    this.chats = chats;
    this.badgeCounts = badgeCounts;
  }

  private EntityState profiles = new EntityState();
  private EntityState mediaItems = new EntityState();
  private ChatState chats = new ChatState();
  private BadgeCountState badgeCounts = new BadgeCountState();
}
