package abs.ra.activity;

import abs.ra.dao.TransactionDTO;

import java.util.function.Function;

/**
 * Singleton {@link Function} implementation. Returns
 * {@link TransactionDTO#getReasonCodeDTO()} for the provided
 * {@link TransactionDTO} (the Function input).
 */
public final class ReasonCodeDtoFunction implements Function<TransactionDTO, Object> {
  public static final ReasonCodeDtoFunction INSTANCE = new ReasonCodeDtoFunction();

  private ReasonCodeDtoFunction() {
    // Nothing to do
  }

  @Override
  public <V> Function<TransactionDTO, V> andThen(final Function<? super Object, ? extends V> after) {
    return Function.super.andThen(after);
  }

  @Override
  public Object apply(final TransactionDTO transactionDTO) {
    return transactionDTO.getReasonCodeDTO();
  }

  @Override
  public <V> Function<V, Object> compose(final Function<? super V, ? extends TransactionDTO> before) {
    return Function.super.compose(before);
  }
}
