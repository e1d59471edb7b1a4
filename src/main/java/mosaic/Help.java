/*
 * Serves help pages: handleRequest answers AJAX actions for one topic's text or the topic list,
 * and otherwise writes a page with the topic list on the left and an empty help area that get_help
 * fills when a topic is clicked. The list and the topic text on that page are fetched over HTTP
 * from a help server, whose own write_help and get_nav_list actions read the local help table of
 * category, title and text, edited through the help view definition.
 */
package mosaic;

import db.DBConnection;
import db.Module;
import db.Request;
import db.Site;
import db.ViewDef;
import db.column.Column;
import db.column.TextAreaColumn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.HTMLWriter;
import web.HTTPConnection;
import web.NavList;

public class Help extends Module
{

	public Help()
	{
		// Marked not secured.
		m_is_secured = false;
	}
	
	
	
	public boolean handleRequest(Request request) throws IOException
	{
		// The base module gets the request first.
		if (super.handleRequest(request))
			return true;
		String action = request.getParameter("action");

		if ("get_help".equals(action))
		{
			String id = request.getParameter("id");
			// Topic text is fetched from the help server's write_help action rather than read
			// locally.
			if (id != null && id.matches("\\d+"))
				request.writer.write(new HTTPConnection("http://help.example/Help?action=write_help&id=" + id).getString());
		}
		else if ("get_nav_list".equals(action))
		{
			writeNavList(request);
		}
		else if ("write_help".equals(action))
		{
			String id = request.getParameter("id");
			// Missing or non-numeric ids write nothing but still count as handled.
			if (id == null || !id.matches("\\d+"))
				return true;
			// values holds category, title and text in select order.
			String[] values = request.db.readRow("SELECT category,title,text FROM help WHERE id=" + id);
			request.writer.setAttribute("class", "help");
			request.writer
				.tag("h2", values[0] + ": " + values[1])
				.write(values[2]);
		}
		else
		{
			request.response.setContentType("text/html");
			request.site.writePageOpen("Help", request);
			
			request.writer.write("<table><tr><td valign=\"top\">");
			request.writer.write(new HTTPConnection("http://help.example/Help?action=get_nav_list").getString());
			request.writer.write("</td><td class=\"help\" valign=\"top\"><div id=\"help\"></div></td></tr></table>");
			
			request.writer.javascript("function get_help(id){var h=$('help');h.replace(context+'/Help?action=get_help&id='+id);h.set('class','help');}");
			String id = request.getParameter("id");
			// A numeric id on the page request opens that topic once the page has loaded.
			if (id != null && id.matches("\\d+"))
				request.writer.javascript("document.addEvent('domready',function(){get_help('" + id + "');});");
			request.close();
		}
		return true;
	}

	
	
	public void init(Site site, DBConnection db)
	{
		db.createTable("help", "category VARCHAR(20),title VARCHAR(60),text VARCHAR");
	}
	
	
	
	public ViewDef newViewDef(String name, Site site)
	{
		if (name.equals("help"))
			return new ViewDef(name)
				.setDefaultOrderBy("category,title")
				.setColumnNamesTable(new String[] { "category", "title" })
				.setColumn(new Column("category").setIsRequired(true).setShowPreviousValuesDropdown(true))
				.setColumn(new TextAreaColumn("text").setIsRichText(true));
		else
			return null;
	}
	
	
	
	/** help topics as a nav list grouped by category */
	
	public void writeNavList(Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"well well-sm\" style=\"white-space:nowrap;\">");
		NavList nav_list = new NavList(writer);
		nav_list.open();
		
		String previous_category = null;
		ResultSet rs = request.db.select("SELECT id,category,title FROM help ORDER BY category,title");
		try
		{
			while (rs.next())
			{
				String category = rs.getString(2);
				// Rows come ordered by category, so a heading is written only when the category
				// changes.
				if (!category.equals(previous_category))
				{
					nav_list.heading(category);
					previous_category = category;
				}
				// Each title calls get_help with its row id.
				nav_list.aOnClick(rs.getString(3), "get_help('" + rs.getInt(1) + "')");
			}
			rs.getStatement().close();
		}
		catch (SQLException e) { throw new RuntimeException(e); }
		
		nav_list.close();
		writer.write("</div>");
	}
	
	
	
}
