package meetings;

import db.Module;

/**
 * Adds no behaviour to Module.
 */
public class Meetings extends Module {
}
