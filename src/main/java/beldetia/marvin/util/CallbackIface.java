package beldetia.marvin.util;

/**
 * A procedure that can be called by name with one argument.
 */
public interface CallbackIface {

    /**
     * Runs the procedure named {@code proc} with the argument {@code evt}.
     * @return the result of the procedure, or null
     */
    Object callback(String proc, Object evt);
}
