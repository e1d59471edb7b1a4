<%@ page buffer="none" import="db.Request,db.ViewState,calendar.CalendarView,mosaic.Person,todos.ToDos" %><%
Request r = (Request)request.getAttribute("request");
Person user = (Person)r.getUser();
r.site.writePageOpen("family", r);
if (user.getFamily() != null) {
	String id = user.getFamily().getId();
	r.setSessionAttribute("families_id", id);
	r.writer.write("<table class=\"family\"><tr><td valign=\"top\">");
	CalendarView.getInstance(user.getFamily().getName(), user.getFamily().getName(), CalendarView.View.MONTH, r).writeComponent(r);
	r.writer.write("</td><td valign=\"top\">");
	for (String view : new String[] { "contacts", "notes" }) {
		ViewState.setBaseFilter(view, "families_id=" + id, r);
		r.site.newView(view, r).writeComponent();
	}
	((ToDos)r.site.getModule("ToDos")).write(r);
	r.writer.write("<p>HOA dues: ");
	r.writer.writeCurrency(user.getFamily().getHOADues(r.db));
	r.writer.write("</td></tr></table>");
}
r.close();
%>
