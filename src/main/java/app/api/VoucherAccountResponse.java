/*
 * Server response holding the inherited status code and nothing else.
 */
package app.api;

public class VoucherAccountResponse extends ApiResponse {
}
