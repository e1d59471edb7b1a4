/*
 * Implemented by modules listed on the accounting page; it supplies the nav label shown for each
 * one.
 */
package accounting;

public interface AccountingModule {
	String getAccountingLabel();
}
