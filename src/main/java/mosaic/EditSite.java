/*
 * Lets users with the site role download zip archives of site directories through the web. The
 * Edit Site page, added in init, lists zip files found in the base file path and links to backup
 * actions. handleRequest maps each action to a directory and calls backup. backup sets the
 * download headers and walks the directory tree with addFiles, which writes each file through
 * addFile as an entry named relative to the base path.
 */
package mosaic;

import db.DBConnection;
import db.Module;
import db.Page;
import db.Request;
import db.Roles;
import db.Site;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import web.HTMLWriter;
import web.NavList;
import web.Util;

// this class is for making backups of documents and the db from a web interface.
public class EditSite
	extends Module
{
	private void addFile(
		File				file,
		ZipOutputStream		zos,
		int					base_length)
		throws IOException
	{
		byte[] buffer = new byte[1024];
		String file_path = file.getAbsolutePath();
		FileInputStream in = null;
		// The entry name is the absolute path minus the base path length. A base of /srv/site and
		// a file at /srv/site/documents/a.pdf give the entry /documents/a.pdf.
		zos.putNextEntry(new ZipEntry(file_path.substring(base_length)));
		try
		{
			in = new FileInputStream(file_path);
		    int len;
		    // The file is copied in chunks of up to 1024 bytes until read reports no more data.
		    while ((len = in.read(buffer)) > 0)
		    	zos.write(buffer, 0, len);
		}
	    finally
	    {
	        in.close();
	    }
	}
	

	private void addFiles(
		File				node,
		ZipOutputStream		zos,
		int					base_length,
		String[]			skip)
		throws IOException
	{
		if (node.isFile())
			addFile(node, zos, base_length);
		if (node.isDirectory())
		{
			// Skip names are matched against directory names at any depth, and a skipped
			// directory's whole subtree is left out. For pictures, every directory named thumbs is
			// excluded.
			if (skip != null && Util.indexOf(skip, node.getName()) != -1)
				return;
			for (File file: node.listFiles())
				addFiles(file, zos, base_length, skip);
		}
	}
	
	
	private void backup(
		String		directory,
		String[]	skip,
		Request		request)
		throws IOException
	{
		request.response.setContentType("application/octet-stream;");
		// An empty directory means the whole base path, so the download is named site.zip.
		request.response.setHeader("Content-disposition", "attachment; filename=\"" + (directory.length() == 0 ? "site" : directory) + ".zip\"");
		String base_path = request.getBaseFilePath().toString();
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(request.response.getOutputStream()));
		// The base path length is passed down so every entry is named relative to the base path,
		// not by its absolute location.
		addFiles(new File(base_path + "/" + directory), zos, base_path.length(), skip);
		// Closing the zip stream writes the archive's final directory and flushes the buffered
		// stream. Without it the download would be incomplete.
		zos.close();
	}
	
	
	@Override
	public boolean handleRequest(
		Request	request)
		throws IOException
	{
		// Requests that the parent module handles are not treated as backup actions.
		if (super.handleRequest(request))
			return true;
		String action = request.getParameter("action");
		if ("backup decisions".equals(action))
		{
			backup("decisions", null, request);
			return true;
		}
		if ("backup documents".equals(action))
		{
			backup("documents", null, request);
			return true;
		}
		if ("backup group minutes attachments".equals(action))
		{
			backup("group_minutes", null, request);
			return true;
		}
		if ("backup mail".equals(action))
		{
			backup("mail", null, request);
			return true;
		}
		if ("backup people".equals(action))
		{
			backup("people", null, request);
			return true;
		}
		if ("backup pictures".equals(action))
		{
			backup("pictures", new String[] { "thumbs" }, request);
			return true;
		}
		if ("backup site".equals(action))
		{
			backup("", null, request);
			return true;
		}
		// An unknown or missing action returns false, leaving the request to other handlers.
		return false;
	}
	
	
	@Override
	public void init(
		Site		site,
		DBConnection	db)
	{	
		site.addUserDropdownItem(new Page("Edit Site", this, site)
		{
			public void write(
				Request	request)
				throws IOException
			{
				HTMLWriter writer = request.writer;
				request.site.writePageOpen("Edit Site", request);
				writer.write("<div class=\"container\">");
				NavList nav_list = new NavList(writer).open();
				// Zip files sitting directly in the base path are listed as database backups, each
				// linked by name under the context path.
				String[] files = new File(request.getBaseFilePath().toString()).list(new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						return name.endsWith(".zip");
					}
				});
				if (files.length > 0)
				{
					nav_list.heading("Database Backups");
					for (String file: files)
						nav_list.a(file, request.getContext() + "/" + file);
				}
				// Each link's action value must match one of the strings tested in handleRequest.
				nav_list.heading("File Backups");
				nav_list.a("decisions", request.getContext() + "/EditSite?action=backup decisions&nowriter=true");
				nav_list.a("documents", request.getContext() + "/EditSite?action=backup documents&nowriter=true");
				nav_list.a("group minutes attachments", request.getContext() + "/EditSite?action=backup group minutes attachments&nowriter=true");
				nav_list.a("mail list archives", request.getContext() + "/EditSite?action=backup mail&nowriter=true");
				nav_list.a("people icons", request.getContext() + "/EditSite?action=backup people&nowriter=true");
				nav_list.a("pictures", request.getContext() + "/EditSite?action=backup pictures&nowriter=true");
				nav_list.a("site", request.getContext() + "/EditSite?action=backup site");
				nav_list.close();
				writer.write("</div>");
				request.close();
			}
		}.setRole("site"));
		// Registers the site role that the Edit Site page requires.
		Roles.addRole("site", db);
	}
}
