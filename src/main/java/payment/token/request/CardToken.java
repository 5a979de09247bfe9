package payment.token.request;

/**
 * A token the card gateway issued for a card, with the card's details.
 */
public class CardToken {
    public String id;
    public int createdAt;
    public Boolean used;
    public String company;
    public String last4;
    public int year;
    public int month;
    public String firstName;
    public String lastName;
    public int cardCreatedAt;
    public Boolean authorized;
}
