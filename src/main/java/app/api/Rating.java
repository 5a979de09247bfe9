package app.api;

public class Rating extends ApiResponse {
}
