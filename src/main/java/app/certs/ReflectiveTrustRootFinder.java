/*
 * Finds the trusted certificate that issued a given certificate by invoking issuerMethod
 * reflectively on the wrapped trust manager, which must return a TrustAnchor or null. Two finders
 * are equal only when they hold equal trust managers and equal methods, and hashCode combines the
 * same two fields.
 */
package app.certs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import errors.CertificateErrors;
import trust.TrustRootFinder;

public final class ReflectiveTrustRootFinder implements TrustRootFinder {
    public final Method issuerMethod;
    public final X509TrustManager trustManager;

    public ReflectiveTrustRootFinder(X509TrustManager x509TrustManager, Method method) {
        this.issuerMethod = method;
        this.trustManager = x509TrustManager;
    }

    @Override
    public final X509Certificate findTrustAnchor(X509Certificate x509Certificate) {
        try {
            TrustAnchor trustAnchor = (TrustAnchor) this.issuerMethod.invoke(this.trustManager, x509Certificate);
            // A null anchor means the trust manager knows no trusted issuer, so the caller gets
            // null.
            if (trustAnchor != null) {
                return trustAnchor.getTrustedCert();
            }
            return null;
        } catch (IllegalAccessException e) {
            throw CertificateErrors.create("unable to get issues and signature", e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the invoked method is also treated as no issuer found,
            // while a method that cannot be accessed is reported as an error above.
            return null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReflectiveTrustRootFinder)) {
            return false;
        }
        ReflectiveTrustRootFinder reflectiveTrustRootFinder = (ReflectiveTrustRootFinder) obj;
        return this.trustManager.equals(reflectiveTrustRootFinder.trustManager) && this.issuerMethod.equals(reflectiveTrustRootFinder.issuerMethod);
    }

    @Override
    public final int hashCode() {
        // Mixes both hashes as trustManager + 31 × method, the same two fields equals compares.
        return this.trustManager.hashCode() + (this.issuerMethod.hashCode() * 31);
    }
}
