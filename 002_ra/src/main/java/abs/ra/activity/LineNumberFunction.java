package abs.ra.activity;

import abs.ra.dao.InvoiceLineDTO;

import java.util.function.Function;

/**
 * Singleton {@link Function} implementation. Returns
 * {@link InvoiceLineDTO#getLineNumber()} for the provided {@link InvoiceLineDTO}
 * (the Function input).
 */
public final class LineNumberFunction implements Function<InvoiceLineDTO, Object> {
  public static final LineNumberFunction INSTANCE = new LineNumberFunction();

  private LineNumberFunction() {
    // Nothing to do
  }

  @Override
  public <V> Function<InvoiceLineDTO, V> andThen(final Function<? super Object, ? extends V> after) {
    return Function.super.andThen(after);
  }

  @Override
  public Object apply(final InvoiceLineDTO invoiceLineDTO) {
    return invoiceLineDTO.getLineNumber();
  }

  @Override
  public <V> Function<V, Object> compose(final Function<? super V, ? extends InvoiceLineDTO> before) {
    return Function.super.compose(before);
  }
}
