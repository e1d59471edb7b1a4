/*
 * Decides for one result row whether it is accepted for the given request.
 */
package db;

import java.sql.ResultSet;

public interface Filter {
	boolean accept(ResultSet rs, Request request);
}
