package abs.ra.activity;

import abs.ra.dao.TransactionDTO;

import java.util.function.Predicate;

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
    return this.process.isReasonCodeMatch(transactionDTO);
  }
}
