package app.locale;

import java.util.Locale;

public class LocaleConstants {
    /**
     * Shared constant; it is the same instance as Locale.US.
     */
    public static final Locale US= Locale.US;
}
