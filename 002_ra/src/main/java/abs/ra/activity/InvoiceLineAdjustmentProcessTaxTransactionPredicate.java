/*
 * Selects transactions of type 701 or 702 whose invoice line has line type 18. It uses no process
 * state, so the one shared INSTANCE serves every caller.
 */
package abs.ra.activity;

import abs.ra.dao.TransactionDTO;

import java.util.function.Predicate;

/**
 * Singleton {@link Predicate} implementation delegating to
 * the tax-line adjustment filter of {@link InvoiceLineAdjustmentProcess} (701/702 on line type 18).
 */
public final class InvoiceLineAdjustmentProcessTaxTransactionPredicate implements
    Predicate<TransactionDTO> {
  public static final InvoiceLineAdjustmentProcessTaxTransactionPredicate INSTANCE = new InvoiceLineAdjustmentProcessTaxTransactionPredicate();

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private InvoiceLineAdjustmentProcessTaxTransactionPredicate() {
    // Nothing to do
  }

  @Override
  public Predicate<TransactionDTO> and(final Predicate<? super TransactionDTO> other) {
    return Predicate.super.and(other);
  }

  @Override
  public Predicate<TransactionDTO> negate() {
    return Predicate.super.negate();
  }

  @Override
  public Predicate<TransactionDTO> or(final Predicate<? super TransactionDTO> other) {
    return Predicate.super.or(other);
  }

  @Override
  public boolean test(final TransactionDTO transactionDTO) {
    // Unlike the reason-code filter, no current line is checked. For example, type 703 on line
    // type 18 is rejected, and so is type 701 on line type 5. A null type or line throws.
    return (transactionDTO.getType().intValue() == 701 || transactionDTO.getType().intValue() == 702)
        && transactionDTO.getInvoiceLineDTO().getLineType() == 18;
  }
}
