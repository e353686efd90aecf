package insta360.arashivision.com.sdk.support;

public final /* synthetic */ class IWork$_CC {
    /**
     * Forwards the Object overload to compareTo(IWork); an argument that is not an IWork throws
     * ClassCastException.
     */
    public static int $default$compareTo(IWork work, Object obj) {
        return work.compareTo((IWork) obj);
    }
}
