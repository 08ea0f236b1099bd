/*
 * Accepts an invoice when the transaction manager from the DatabaseHelper singleton reports a
 * full-credit transaction for the invoice's id. The lookup is made anew on every test.
 */
package abs.ra.activity;

import abs.ra.dao.InvoiceDTO;

import java.util.function.Predicate;

/**
 * Singleton {@link Predicate} implementation delegating to
 * the full-credit filter of {@link InvoicesActivity}.
 */
public final class InvoicesActivityViewPredicate implements Predicate<InvoiceDTO> {
  public static final InvoicesActivityViewPredicate INSTANCE = new InvoicesActivityViewPredicate();

  private InvoicesActivityViewPredicate() {
    // Nothing to do
  }

  @Override
  public Predicate<InvoiceDTO> and(final Predicate<? super InvoiceDTO> other) {
    return Predicate.super.and(other);
  }

  @Override
  public Predicate<InvoiceDTO> negate() {
    return Predicate.super.negate();
  }

  @Override
  public Predicate<InvoiceDTO> or(final Predicate<? super InvoiceDTO> other) {
    return Predicate.super.or(other);
  }

  @Override
  public boolean test(final InvoiceDTO invoiceDTO) {
    // Nothing is cached, so filtering n invoices calls the lookup n times. Results reflect the
    // database at the moment of each call.
    return abs.ra.db.DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(invoiceDTO.getId());
  }
}
