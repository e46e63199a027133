/*
 * Holds the fixed English texts for the analyzer's report and prompts: summary labels, an accuracy
 * disclaimer, contact and email-consent prompts, and connectivity and version messages. Every
 * field is a public static final String built only from literals, so each is a compile-time
 * constant that the compiler copies into the classes that use it.
 */
package com.vaadin.modernization.minifinder.report.good;

public class GoodNewsConstants {

    public static final String NO_CONVERSION_REQUIRED = "Number of lines of code that likely will not require any conversion when moving to Vaadin Flow";

    /**
     * Ends with a trailing space, so anything appended directly after it stays one word apart.
     */
    public static final String AUTOMATICALLY_TRANSFORMED_OR_EASY_TO_IMPLEMENT = "Number of references that can be automatically transformed to Vaadin Flow today or are easy to implement ";

    public static final String FINE_TUNING = "Vaadin has a fine-tuning process that can significantly increase that coverage, but evaluating further automation is an expert activity that requires our modernization engineers to inspect the application code.";

    /**
     * The pieces are joined with plain concatenation, so each piece ends with a space to keep
     * words apart in the final sentence.
     */
    public static final String DISCLAIMER = "The figures mentioned in this report are generated following the type resolution of "
            + "your project's build (Maven, Eclipse). The measurements aim to "
            + "be precise but there are many factors that could lead to an inaccurate measurement like non-compiling code, "
            + "dependencies on JARs that cannot be found, naming collisions, or differences in behavior of JDKs used at build "
            + "time or at runtime. Because of that, these figures should be seen as estimates only and not a guarantee for automation coverage.";

    /**
     * Contains one %s placeholder, which the patterns value fills in. It must go through
     * String.format with exactly one argument before it is shown.
     */
    public static final String DETAILED_ANALYSIS = "In addition to the above summary, the Analyzer is able to output the full details of each API used by your application that match the given patterns. "
            + "To get full details, please re-run the analysis as: mvn mtk:analyze -DaggregateModules=true -Dpatterns=%s -Demail=youremail@foo.com";

    public static final String CONTACT = "Contact the Vaadin modernization team to evaluate fine-tuning for your application and have any of your questions answered: https://pages.vaadin.com/contact";

    public static final String CONTACT_2 = "Full details are sent to you over email and a Vaadin expert will reach out o help in "
            + "analyzing the results (for no cost). If you need help in running this or have any other questions, please contact us at https://pages.vaadin.com/contact";

    public static final String EMAIL_REQUEST = "A Vaadin modernization expert will review your analysis and reply with a tailored "
            + "migration proposal - at no cost. Enter your company email to request it (you'll review the data before it's sent), or leave blank to skip";

    /**
     * Phrased as a yes/no question ending in "(Y/N)", so it reads as a console prompt that expects
     * a one-letter answer.
     */
    public static final String AGGREGATOR_CONSENT = "MTK Analyzer is in aggregator batch mode: reports from all submodules will be "
            + "sent to Vaadin automatically. See our Vaadin Privacy Policy at https://vaadin.com/privacy-policy. Proceed? (Y/N)";

    public static final String EMAIL_SUBMISSION_CONSENT = "A Vaadin modernization expert will review the attached report, analyze your path to "
            + "Vaadin Flow, and email you a tailored migration proposal - free of charge. By proceeding, you agree to be contacted by email; we "
            + "will receive your email address and the attached data for this purpose.";

    public static final String PRIVACY_NOTICE = "For details on how we use and protect your data, see our Vaadin Privacy Policy at https://vaadin.com/privacy-policy";

    /**
     * Ends with "on " and no address, so the recipient's email is meant to be appended right after
     * it.
     */
    public static final String CONTACT_VIA_EMAIL = "Thank you for your request. A Vaadin expert will reach out to you soon by email on ";

    /**
     * The embedded newline splits the message over two lines when it is printed.
     */
    public static final String CONNECTION_NOT_AVAILABLE = "Internet connection not available.\n"
            + "MTK Analyzer requires internet connection to work properly.";

    /**
     * Holds two %s placeholders. Going by the sentence, the first takes the running analyzer's
     * version and the second the version it must be upgraded to.
     */
    public static final String UPDATE_REQUIRED = "This MTK Analyzer is version %s and is too old to interact with the Vaadin server. Please upgrade to version %s";
}
