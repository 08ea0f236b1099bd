package abs.ra.activity;

import abs.ra.dao.InvoiceDTO;

import j$.util.function.Predicate;
import j$.util.function.Predicate$_CC;

/**
 * Singleton {@link Predicate} implementation delegating to
 * {@link InvoicesActivity#isVisibleInvoice(InvoiceDTO)}.
 */
public final class InvoicesActivityViewPredicate implements Predicate<InvoiceDTO> {
  public static final InvoicesActivityViewPredicate INSTANCE = new InvoicesActivityViewPredicate();

  private InvoicesActivityViewPredicate() {
    // Nothing to do
  }

  @Override
  public Predicate<InvoiceDTO> and(final Predicate<? super InvoiceDTO> other) {
    return Predicate$_CC.$default$and(this, other);
  }

  @Override
  public Predicate<InvoiceDTO> negate() {
    return Predicate$_CC.$default$negate(this);
  }

  @Override
  public Predicate<InvoiceDTO> or(final Predicate<? super InvoiceDTO> other) {
    return Predicate$_CC.$default$or(this, other);
  }

  @Override
  public boolean test(final InvoiceDTO invoiceDTO) {
    return InvoicesActivity.isVisibleInvoice(invoiceDTO);
  }
}
