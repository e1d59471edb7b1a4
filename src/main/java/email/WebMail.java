package email;

import db.Module;

/**
 * Adds no behaviour to Module.
 */
public class WebMail extends Module {
}
