package api;

public class ErrorMessage {
  public String title = "";
  public String message = "";

  /**
   * Valid only when both the title and the message are non-empty.
   */
  public boolean isValid() {
    return !title.isEmpty() && !message.isEmpty();
  }
}
