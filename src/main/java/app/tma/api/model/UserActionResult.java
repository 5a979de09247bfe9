/*
 * Answer to TmaApi.postUserAction, carrying only the status ApiResponse holds.
 */
package app.tma.api.model;

import app.api.ApiResponse;

public class UserActionResult extends ApiResponse {
}
