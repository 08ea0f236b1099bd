package abs.ra.activity;

import abs.ra.dao.TransactionDTO;

import j$.util.function.Predicate;
import j$.util.function.Predicate$_CC;

/**
 * {@link Predicate} implementation delegating to
 * {@link InvoiceLineAdjustmentProcess#isReasonCodeMatch(TransactionDTO)} of the
 * given process.
 */
public final class InvoiceLineAdjustmentProcessReasonCodePredicate implements
    Predicate<TransactionDTO> {
  public final InvoiceLineAdjustmentProcess process;

  public InvoiceLineAdjustmentProcessReasonCodePredicate(
      final InvoiceLineAdjustmentProcess process) {
    this.process = process;
  }

  @Override
  public Predicate<TransactionDTO> and(final Predicate<? super TransactionDTO> other) {
    return Predicate$_CC.$default$and(this, other);
  }

  @Override
  public Predicate<TransactionDTO> negate() {
    return Predicate$_CC.$default$negate(this);
  }

  @Override
  public Predicate<TransactionDTO> or(final Predicate<? super TransactionDTO> other) {
    return Predicate$_CC.$default$or(this, other);
  }

  @Override
  public boolean test(final TransactionDTO transactionDTO) {
    return this.process.isReasonCodeMatch(transactionDTO);
  }
}
