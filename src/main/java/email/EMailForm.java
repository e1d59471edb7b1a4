/*
 * A module that takes a table name but keeps no state and adds no behaviour.
 */
package email;

import db.Module;

public class EMailForm extends Module {
	public EMailForm(String table) {
	}
}
