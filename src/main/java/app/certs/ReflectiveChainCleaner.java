/*
 * Adapts a reflectively found method to the CertificateCleaner contract. cleanChain copies the
 * certificate list into an array and invokes cleanMethod on clientProvider with that array, the
 * fixed key type "RSA" and the hostname. The List it gets back is the cleaned chain, and a failure
 * inside the invoked method leaves as SSLPeerUnverifiedException.
 */
package app.certs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import tls.CertificateCleaner;

public final class ReflectiveChainCleaner extends CertificateCleaner {
    public final Object clientProvider;
    public final Method cleanMethod;

    public ReflectiveChainCleaner(Object clientProvider, Method cleanMethod) {
        this.clientProvider = clientProvider;
        this.cleanMethod = cleanMethod;
    }

    @Override
    public final boolean equals(Object obj) {
        // Any two instances are equal whatever their provider or method, which matches the
        // constant hashCode below.
        return obj instanceof ReflectiveChainCleaner;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final List cleanChain(String hostname, List chain) {
        try {
            try {
                X509Certificate[] x509CertificateArr = (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
                Method method = this.cleanMethod;
                Object provider = this.clientProvider;
                return (List) method.invoke(provider, x509CertificateArr, "RSA", hostname);
            } catch (InvocationTargetException e) {
                // initCause returns Throwable, so this throw is caught by the outer handler. That
                // handler passes it through rethrowUnchecked, which keeps the checked type without
                // declaring it.
                throw new SSLPeerUnverifiedException(e.getMessage()).initCause(e);
            } catch (IllegalAccessException e2) {
                throw new AssertionError(e2);
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
