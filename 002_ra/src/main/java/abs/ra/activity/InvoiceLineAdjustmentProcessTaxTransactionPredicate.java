package abs.ra.activity;

import abs.ra.dao.TransactionDTO;

import j$.util.function.Predicate;
import j$.util.function.Predicate$_CC;

/**
 * Singleton {@link Predicate} implementation delegating to
 * {@link InvoiceLineAdjustmentProcess#isAdjustmentTransaction(TransactionDTO)}.
 */
public final class InvoiceLineAdjustmentProcessTaxTransactionPredicate implements
    Predicate<TransactionDTO> {
  public static final InvoiceLineAdjustmentProcessTaxTransactionPredicate INSTANCE = new InvoiceLineAdjustmentProcessTaxTransactionPredicate();

  private InvoiceLineAdjustmentProcessTaxTransactionPredicate() {
    // Nothing to do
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
    return InvoiceLineAdjustmentProcess.isAdjustmentTransaction(transactionDTO);
  }
}
