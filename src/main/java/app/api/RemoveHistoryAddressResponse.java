/*
 * Answer to removeHistoryAddress; it adds nothing to the status ApiResponse carries.
 */
package app.api;

public class RemoveHistoryAddressResponse extends ApiResponse {
}
