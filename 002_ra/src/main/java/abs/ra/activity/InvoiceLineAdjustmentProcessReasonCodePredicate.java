/*
 * Keeps only transactions whose type is 701 or 702 and whose invoice line has the same id as the
 * wrapped process's current invoice line. The current line is read from the process on every test
 * call, not at construction.
 */
package abs.ra.activity;

import abs.ra.dao.TransactionDTO;

import java.util.function.Predicate;

/**
 * {@link Predicate} implementation delegating to
 * the reason-code filter of
 * {@link InvoiceLineAdjustmentProcess}: 701/702 transactions of the process's current line.
 */
public final class InvoiceLineAdjustmentProcessReasonCodePredicate implements
    Predicate<TransactionDTO> {
  /**
   * Because only the process is held, the predicate follows the process as its current line
   * changes.
   */
  public final InvoiceLineAdjustmentProcess process;

  public InvoiceLineAdjustmentProcessReasonCodePredicate(
      final InvoiceLineAdjustmentProcess process) {
    this.process = process;
  }

  /**
   * and, negate and or only call the interface defaults, so combining behaves as for any
   * Predicate.
   */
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
    // Both conditions must hold. A null type or null invoice line throws instead of returning
    // false.
    return (transactionDTO.getType().intValue() == 701 || transactionDTO.getType().intValue() == 702)
        && transactionDTO.getInvoiceLineDTO().getId() == this.process.currentInvoiceLine.getId();
  }
}
