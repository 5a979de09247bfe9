package payment.token.request;

/**
 * A token the card gateway issued for a CVV, valid until validTo.
 */
public class CvvToken {
    public String id;
    public int validTo;
    public int createdAt;
    public Boolean used;
}
