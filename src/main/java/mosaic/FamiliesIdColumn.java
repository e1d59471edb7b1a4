/*
 * A hidden families_id column whose default value is the current user's family id, or null when
 * the user has no family.
 */
package mosaic;

import db.Request;
import db.column.ColumnBase;

public class FamiliesIdColumn
	extends ColumnBase<FamiliesIdColumn>
{
	public FamiliesIdColumn()
	{
		super("families_id");
		m_is_hidden = true;
	}

	
	public String getDefaultValue(
		Request	request)
	{
		Family family = ((Person)request.getUser()).getFamily();
		return family == null ? null : family.getId();
	}
}
