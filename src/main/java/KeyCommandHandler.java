/**
 * Declares no methods, so implementing it adds nothing but the type.
 */
public interface KeyCommandHandler {
}
