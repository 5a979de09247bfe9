/*
 * Answer to updateUser; it adds nothing to the status ApiResponse carries.
 */
package app.api;

public class UpdateUserResponse extends ApiResponse {
}
