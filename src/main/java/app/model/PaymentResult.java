package app.model;

/**
 * The result of charging a card: a 3-D Secure page to open, or a failure with its message.
 */
public class PaymentResult {
  public String redirectUrl;
  public boolean failed;
  public String errorMessage;
}
