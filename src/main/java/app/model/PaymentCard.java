package app.model;

/**
 * A saved payment card: its id at the card gateway, its last digits and its brand ("VI", "MC",
 * "MD").
 */
public class PaymentCard {
  public String id;
  public String lastDigits;
  public String type;
}
