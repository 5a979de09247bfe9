package app.api;

public class Receipt extends ApiResponse {
}
