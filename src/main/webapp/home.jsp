<%@ page buffer="none" import="db.Request,calendar.CalendarView,social.News" %><%
Request r = (Request)request.getAttribute("request");
r.site.writePageOpen("Home", r);
r.writer.write("<table class=\"home\"><tr><td valign=\"top\"><h3>Today</h3>");
CalendarView.getInstance("Main Calendar", "today", CalendarView.View.DAY, r).writeComponent(r);
r.writer.write("<h3>Upcoming</h3>");
CalendarView.getInstance("Main Calendar", "upcoming", CalendarView.View.UPCOMING, r).writeComponent(r);
r.writer.write("</td><td valign=\"top\"><h3>News</h3>");
((News)r.site.getModule("News")).write(r);
r.writer.write("</td></tr></table>");
r.close();
%>
