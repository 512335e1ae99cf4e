// Stand-in for another mod's network message, of a name that a default throttle rule matches.
package standin;

public class SavedDataSyncMessage {
}
