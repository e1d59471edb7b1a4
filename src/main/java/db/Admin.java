/*
 * An admin page built by reflection. It collects every method marked @AdminTask on the site class,
 * on each module class up to Module, and on the site's registered classes. It runs the task named
 * by the "task" parameter, then writes a form for every task. Site, DBConnection and Request
 * parameters are injected, and the rest come from text fields p0, p1 and so on. Below the tasks,
 * each module with JSON fields gets a form that posts action=save to that module with its current
 * values.
 */
package db;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import web.AdminTask;
import web.HTMLWriter;

class Admin extends Page {
	Admin() {
		super("Admin");
	}

	private static void addTasks(Class<?> c, Class<?> stop, String owner, Object target, ArrayList<Object[]> tasks) {
		// Walks up the class chain, stopping before 'stop'. Static methods get a null target and
		// others get the given object, and each is keyed "owner.methodName".
		for (; c != null && c != stop; c = c.getSuperclass())
			for (Method method : c.getDeclaredMethods())
				if (method.isAnnotationPresent(AdminTask.class))
					tasks.add(new Object[] { owner + "." + method.getName(), method, Modifier.isStatic(method.getModifiers()) ? null : target });
	}

	@Override
	public void write(Request request) throws IOException {
		Site site = request.site;
		HTMLWriter writer = request.writer;
		site.writePageOpen("Admin", request);
		ArrayList<Object[]> tasks = new ArrayList<Object[]>();
		addTasks(site.getClass(), Object.class, site.getClass().getSimpleName(), site, tasks);
		for (Module module : site.getModules())
			addTasks(module.getClass(), Module.class, module.getName(), module, tasks);
		for (Class<?> c : site.getClasses())
			addTasks(c, Object.class, c.getSimpleName(), null, tasks);
		String task = request.getParameter("task");
		writer.write("<div class=\"container\">");
		for (Object[] t : tasks) {
			Method method = (Method)t[1];
			String[] labels = method.getAnnotation(AdminTask.class).value();
			Class<?>[] types = method.getParameterTypes();
			// The matching task runs, and its output section is written just above its own form.
			if (t[0].equals(task)) {
				Object[] args = new Object[types.length];
				for (int i = 0, p = 0; i < types.length; i++)
					if (types[i] == Site.class)
						args[i] = site;
					else if (types[i] == DBConnection.class)
						args[i] = request.db;
					else if (types[i] == Request.class)
						args[i] = request;
					else {
						// Parameters that are not injected are numbered in order, matching the p
						// numbers the form below writes. A blank or missing int becomes 0, and a
						// non-numeric one throws NumberFormatException.
						String value = request.getParameter("p" + p++);
						if (types[i] == int.class)
							args[i] = value == null || value.trim().length() == 0 ? 0 : Integer.valueOf(value.trim());
						else
							args[i] = value;
					}
				writer.write("<h3>" + HTMLWriter.encode(method.getName()) + "</h3><div class=\"task_output\">");
				try {
					method.invoke(t[2], args);
				} catch (IllegalAccessException | InvocationTargetException e) {
					// A failure shows the thrown cause, or the access exception itself, in place
					// of the output.
					writer.write(HTMLWriter.encode(e.getCause() != null ? e.getCause().toString() : e.toString()));
				}
				writer.write("</div><hr />");
			}
			writer.write("<form class=\"form-inline\" method=\"post\" action=\"" + request.getContext() + "/Admin\">");
			writer.hiddenInput("task", (String)t[0]);
			for (int i = 0, p = 0; i < types.length; i++)
				if (types[i] != Site.class && types[i] != DBConnection.class && types[i] != Request.class) {
					// Labels come from the annotation's values in order, falling back to the
					// parameter type's simple name when the values run out.
					writer.write("<label>" + HTMLWriter.encode(p < labels.length ? labels[p] : types[i].getSimpleName()) + "</label> ");
					writer.textInput("p" + p++, null, null);
				}
			writer.write(" <input type=\"submit\" class=\"btn btn-default\" value=\"" + HTMLWriter.encode(method.getName()) + "\" /></form>");
		}
		for (Module module : site.getModules()) {
			if (module.getJSONFields().size() == 0)
				continue;
			writer.write("<form method=\"post\" action=\"" + request.getContext() + "/" + HTMLWriter.encode(module.getName()) + "\"><h4>" +
				HTMLWriter.encode(module.getName()) + "</h4>");
			writer.hiddenInput("action", "save");
			writer.write("<table>");
			try {
				for (Field field : module.getJSONFields()) {
					// The first two characters of the field name are dropped, so "m_show_menu"
					// shows as "show menu" and posts as "show_menu".
					String name = field.getName().substring(2);
					Object value = field.get(module);
					writer.write("<tr><td>" + name.replace('_', ' ') + "</td><td>");
					if (field.getType() == boolean.class) {
						if ((Boolean)value)
							writer.setAttribute("checked", "checked");
						writer.input("checkbox", name, "true");
					} else if (field.getType() == String[].class) {
						writer.textAreaOpen(name, "3", "30");
						// String arrays are edited one element per line.
						writer.write(HTMLWriter.encode(value == null ? "" : String.join("\n", (String[])value))).tagClose();
					} else
						writer.textInput(name, null, value == null ? null : value.toString());
					writer.write("</td></tr>");
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			writer.write("</table><input type=\"submit\" class=\"btn btn-default\" value=\"save\" /></form>");
		}
		writer.write("</div>");
		request.close();
	}
}
