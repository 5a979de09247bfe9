/*
 * Base of the server responses in this package: it holds the numeric status the server returned
 * and turns it into a result. A new response starts at -2, which isSucceeded reports as failure
 * and getErrorMessage maps to the unknown-error text until something overwrites the status.
 * Subclasses add their own payload fields and share these two methods, so the success test and the
 * message lookup live in one place.
 */
package app.api;

import android.content.Context;

import com.quanenor.tma.taxifixy.R;

/**
 * Odpowiedz serwera api
 */
public class ApiResponse {
    /**
     * Odpowiedz serwera - status
     */
    public int status;

    public ApiResponse() {
        // -2 has its own case in getErrorMessage that falls into the default, so an object whose
        // status was never set reads as an unknown error, not as success.
        status = -2;
    }

    public boolean isSucceeded() {
        // The literal 0xFFFFFFFF is the int -1 in two's complement, the same value getErrorMessage
        // treats as success; any other status, including 0, counts as failure.
        return status == 0xFFFFFFFF;
    }

    /**
     * Looks the status up in a fixed table of string resources, one per known code, and needs the
     * Context only to resolve them. Codes without a case, such as 5 or 6, fall to the default and
     * give the unknown-error text.
     */
    public String getErrorMessage(Context context) {
        String str;

        // Case order does not matter: every branch breaks, so only the matching label is used and
        // no two codes share a text except -2 and the default.
        switch (status) {
            case 3: {
                str = context.getString(R.string.http_api_error_3);
                break;
            }
            case 8: {
                str = context.getString(R.string.http_api_error_8);
                break;
            }
            case 7: {
                str = context.getString(R.string.http_api_error_7);
                break;
            }
            case 1300: {
                str = context.getString(R.string.http_api_error_1300);
                break;
            }
            case 1200: {
                str = context.getString(R.string.http_api_error_1200);
                break;
            }
            case 1000: {
                str = context.getString(R.string.http_api_error_1000);
                break;
            }
            case 700: {
                str = context.getString(R.string.http_api_error_700);
                break;
            }
            case 600: {
                str = context.getString(R.string.http_api_error_600);
                break;
            }
            case 500: {
                str = context.getString(R.string.http_api_error_500);
                break;
            }
            case 400: {
                str = context.getString(R.string.http_api_error_400);
                break;
            }
            case 300: {
                str = context.getString(R.string.http_api_error_300);
                break;
            }
            case 212: {
                str = context.getString(R.string.http_api_error_212);
                break;
            }
            case 206: {
                str = context.getString(R.string.http_api_error_206);
                break;
            }
            case 205: {
                str = context.getString(R.string.http_api_error_205);
                break;
            }
            case 204: {
                str = context.getString(R.string.http_api_error_204);
                break;
            }
            case 203: {
                str = context.getString(R.string.http_api_error_203);
                break;
            }
            case 202: {
                str = context.getString(R.string.http_api_error_202);
                break;
            }
            case 201: {
                str = context.getString(R.string.http_api_error_201);
                break;
            }
            case 200: {
                str = context.getString(R.string.http_api_error_200);
                break;
            }
            case 102: {
                str = context.getString(R.string.http_api_error_102);
                break;
            }
            case 101: {
                str = context.getString(R.string.http_api_error_101);
                break;
            }
            case 100: {
                str = context.getString(R.string.http_api_error_100);
                break;
            }
            case 4: {
                str = context.getString(R.string.http_api_error_4);
                break;
            }
            case 1102: {
                str = context.getString(R.string.http_api_error_1102);
                break;
            }
            case 1101: {
                str = context.getString(R.string.http_api_error_1101);
                break;
            }
            case 1100: {
                str = context.getString(R.string.http_api_error_1100);
                break;
            }
            case 1002: {
                str = context.getString(R.string.http_api_error_1002);
                break;
            }
            case 1001: {
                str = context.getString(R.string.http_api_error_1001);
                break;
            }
            case 1405: {
                str = context.getString(R.string.http_api_error_1405);
                break;
            }
            case 1404: {
                str = context.getString(R.string.http_api_error_1404);
                break;
            }
            case 1403: {
                str = context.getString(R.string.http_api_error_1403);
                break;
            }
            case 1402: {
                str = context.getString(R.string.http_api_error_1402);
                break;
            }
            case 1401: {
                str = context.getString(R.string.http_api_error_1401);
                break;
            }
            case 1400: {
                str = context.getString(R.string.http_api_error_1400);
                break;
            }
            case 800: {
                str = context.getString(R.string.http_api_error_800);
                break;
            }
            case 701: {
                str = context.getString(R.string.http_api_error_701);
                break;
            }
            case 401: {
                str = context.getString(R.string.http_api_error_401);
                break;
            }
            case 301: {
                str = context.getString(R.string.http_api_error_301);
                break;
            }
            // 0 is an error code with its own message here, not success; success is -1 below.
            case 0: {
                str = context.getString(R.string.http_api_error_0);
                break;
            }
            case 1: {
                str = context.getString(R.string.http_api_error_1);
                break;
            }
            case 2: {
                str = context.getString(R.string.http_api_error_2);
                break;
            }
            // -1 is the value isSucceeded tests for, so it maps to the success text rather than to
            // an error.
            case -1: {
                str = context.getString(R.string.succeed);
                break;
            }
            // The constructor's initial status shares the unknown-error text by falling into the
            // default branch.
            case -2: {
                // fall through
            }
            default: {
                str = context.getString(R.string.error_unknown);
                break;
            }
        }

        return str;
    }
}
