/*
 * Reuses the blog table layout and view for a separate "discussions" table, with its own feed
 * action text and record name.
 */
package social;

public class Discussions extends Blog {
	public Discussions() {
		super("discussions", "started a discussion", "Discussion");
	}
}
