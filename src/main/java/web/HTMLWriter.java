/*
 * Writes HTML to a Writer while keeping two pieces of state: a buffer of pending attributes and a
 * stack of open tag names. setAttribute queues attributes, which the next tag-writing call takes
 * and clears through attributes(). tagOpen pushes names that tagClose and tagsCloseTo pop, so
 * nested markup can be closed back to a saved mark. The static encode and js helpers escape text
 * for HTML and for JavaScript strings.
 */
package web;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HTMLWriter {
	private Writer m_writer;
	private StringBuilder m_attributes = new StringBuilder();
	private ArrayList<String> m_tags = new ArrayList<String>();

	public HTMLWriter(Writer writer) {
		m_writer = writer;
	}

	public static String encode(String s) {
		// Ampersands are replaced first so the entities added for <, > and quotes are not escaped
		// again; null becomes an empty string.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String js(String s) {
		// Backslashes are doubled first so the escapes added after them survive. Double quotes
		// become &quot; so the result can also sit inside an HTML attribute, and carriage returns
		// are dropped.
		return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "&quot;").replace("\n", "\\n").replace("\r", "");
	}

	public HTMLWriter write(String s) throws IOException {
		if (s != null)
			m_writer.write(s);
		return this;
	}

	public HTMLWriter write(int i) throws IOException {
		return write(Integer.toString(i));
	}

	/**
	 * Returns the queued attributes and clears the buffer, so each set of attributes lands on one
	 * tag only.
	 */
	public String attributes() {
		String attributes = m_attributes.toString();
		m_attributes.setLength(0);
		return attributes;
	}

	public HTMLWriter setAttribute(String name, String value) {
		m_attributes.append(' ').append(name).append("=\"").append(encode(value)).append('"');
		return this;
	}

	public int mark() {
		return m_tags.size();
	}

	public HTMLWriter tagOpen(String tag) throws IOException {
		m_tags.add(tag);
		return write("<" + tag + attributes() + ">");
	}

	public HTMLWriter tagClose() throws IOException {
		// Throws IndexOutOfBoundsException when no tag is open.
		return write("</" + m_tags.remove(m_tags.size() - 1) + ">");
	}

	public void tagsCloseTo(int mark) throws IOException {
		while (m_tags.size() > mark)
			tagClose();
	}

	public HTMLWriter tag(String tag, String content) throws IOException {
		// Content is written as given; callers encode text themselves, as a and h2 do.
		return write("<" + tag + attributes() + ">").write(content).write("</" + tag + ">");
	}

	public HTMLWriter a(String text, String href) throws IOException {
		setAttribute("href", href);
		return tag("a", encode(text));
	}

	public HTMLWriter aOnClick(String text, String on_click) throws IOException {
		// Appending return false keeps the browser from following the # link.
		setAttribute("href", "#").setAttribute("onclick", on_click + ";return false;");
		return tag("a", encode(text));
	}

	public HTMLWriter aButtonOnClick(String text, String on_click) throws IOException {
		setAttribute("class", "btn btn-default btn-xs");
		return aOnClick(text, on_click);
	}

	public int buttonShowHideOpen(String show_text, String hide_text, String tag) throws IOException {
		aButtonOnClick(show_text, "var n=this.nextElementSibling,h=n.style.display=='none';n.style.display=h?'':'none';" +
			"this.textContent=h?'" + hide_text + "':'" + show_text + "'");
		// The mark is taken before the hidden tag opens, so tagsCloseTo with the returned value
		// closes that tag and anything nested in it.
		int mark = m_tags.size();
		setAttribute("style", "display:none");
		tagOpen(tag);
		return mark;
	}

	public HTMLWriter br() throws IOException {
		return write("<br />");
	}

	public void h2(String text) throws IOException {
		tag("h2", encode(text));
	}

	public void h4(String text) throws IOException {
		tag("h4", encode(text));
	}

	public void javascript(String script) throws IOException {
		write("<script>").write(script).write("</script>");
	}

	public void input(String type, String name, String value) throws IOException {
		write("<input type=\"" + type + "\" name=\"" + encode(name) + "\"" + (value == null ? "" : " value=\"" + encode(value) + "\"") + attributes() +
			" />");
	}

	public void hiddenInput(String name, String value) throws IOException {
		input("hidden", name, value);
	}

	public void textInput(String name, String size, String value) throws IOException {
		input("text", name, value);
	}

	public void dateInput(String name, String value) throws IOException {
		// Pads single-digit months and days through LocalDate, so "2023-7-4" becomes "2023-07-04".
		// An impossible date such as month 13 throws DateTimeException, and other strings pass
		// through unchanged.
		if (value != null && value.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
			value = LocalDate.of(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.split("-")[1]), Integer.parseInt(value.split("-")[2]))
				.toString();
		input("date", name, value);
	}

	public void textAreaOpen(String name, String rows, String cols) throws IOException {
		setAttribute("name", name).setAttribute("rows", rows).setAttribute("cols", cols);
		tagOpen("textarea");
	}

	public void option(String text, String value, boolean selected) throws IOException {
		write("<option value=\"" + encode(value) + "\"" + (selected ? " selected" : "") + ">" + encode(text) + "</option>");
	}

	public void writeCurrency(double amount) throws IOException {
		// US currency format; for example, 1234.5 is written as $1,234.50.
		write(NumberFormat.getCurrencyInstance(Locale.US).format(amount));
	}

	public void writeDate(Date date) throws IOException {
		// A null date writes nothing.
		write(date == null ? "" : new SimpleDateFormat("M/d/yyyy").format(date));
	}
}
