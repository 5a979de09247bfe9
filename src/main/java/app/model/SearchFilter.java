/*
 * Search query made of text, category and a nearby-only flag; equals compares all three by value
 * and needs text and category to be non-null on both sides.
 */
package app.model;

public class SearchFilter {

  public String text = "";
  public String category = "";
  public boolean nearbyOnly = false;

  @Override
  public boolean equals(Object other) {
    boolean result = false;
    if (other instanceof SearchFilter) {
      SearchFilter that = (SearchFilter) other;
      result = (
        this.text.compareTo(that.text) == 0 && this.category.compareTo(that.category) == 0 && this.nearbyOnly == that.nearbyOnly
      );
    } else {
      result = super.equals(other);
    }
    return result;
  }

}
