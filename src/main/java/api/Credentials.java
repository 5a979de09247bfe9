package api;

public class Credentials {
  public String phoneNumber = "";
  public String password = "";
  public String login = "";
  public String account = "";

  /**
   * Valid only when both the phone number and the password are non-empty.
   */
  public boolean isValid() {
    return !phoneNumber.isEmpty() && !password.isEmpty();
  }

  public boolean hasSavedToken() {
    return isValid();
  }
}
