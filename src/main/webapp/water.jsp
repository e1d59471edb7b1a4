<%@ page buffer="none" import="db.Request,mosaic.Water" %><%
Request r = (Request)request.getAttribute("request");
r.site.writePageOpen("Water", r);
r.writer.write("<div id=\"readings\">");
Water.writeMeterReadingsTable(r.getParameter("from"), r.getParameter("to"), r.db, r.writer);
r.writer.write("</div><h4>Create Invoices</h4>");
Water.writeInvoicesForm(r);
r.writer.write("<table><tr><td valign=\"top\"><h4>City Bills</h4>");
Water.writeChecks(r.db, r.writer);
r.writer.write("</td><td valign=\"top\"><h4>Invoice Dates</h4>");
Water.writeInvoiceDates(r.db, r.writer);
r.writer.write("</td><td valign=\"top\" id=\"invoices\"></td></tr></table>");
r.close();
%>
