// Rule of the family portal (FamilyExceptionRecord.sendNotification): whether an occurrence's family
// classification is the one a system parameter names.
package rules;

public class ClassifMatcher {

    /** True when the classification is set and equals the expected id. */
    public static boolean matches(long expectedClassifId, Long classifId) {
        return classifId != null && classifId.longValue() == expectedClassifId;
    }
}
