package common;

/**
 * Supplies one untyped value on request; createChannel passes one to BitmapIconBuilder.
 */
public interface ValueProvider {
    Object getValue();
}
