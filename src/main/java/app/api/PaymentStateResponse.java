/*
 * Answer to setPaymentState, carrying only the status inherited from ApiResponse.
 */
package app.api;

public class PaymentStateResponse extends ApiResponse {
}
