package app.model;

/**
 * A saved payment card: its id at the card gateway, its last digits and its brand ("VI", "MC",
 * "MD"). A saved card (saved true) is charged without asking for its CVV.
 */
public class PaymentCard {
  public String id;
  public String lastDigits;
  public String type;
  public Boolean saved;

  public String getBrand() {
    if ("VI".equals(type)) return "Visa";
    if ("MC".equals(type)) return "Mastercard";
    if ("MD".equals(type)) return "Maestro";
    return type;
  }
}
