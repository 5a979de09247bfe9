package app.api;

public class Invoice extends ApiResponse {
}
