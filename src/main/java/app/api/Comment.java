package app.api;

public class Comment extends ApiResponse {
    public String text;

    public Comment() {
        // Text stays null until it is set.
        super();
    }
}
