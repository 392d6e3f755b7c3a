// Request MainActivity keeps pending (the field is never set in the code).
package core;

public final class PendingRequest {
}
