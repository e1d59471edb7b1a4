/*
 * Hook given a view, its mode and a printer-friendly flag, which may write output.
 */
package db;

import java.io.IOException;

public interface FormHook {
	void after(View view, View.Mode mode, boolean printer_friendly, Request request) throws IOException;
}
