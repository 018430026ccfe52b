/*
 * Parses an encoded X.509 chain, trims it and checks it against the platform's default trust
 * store, returning 0 when trusted and a negative code otherwise. verifyCertChain keeps the leaf
 * and takes the auth type and hostname from it. When the Android X509TrustManagerExtensions class
 * is present and a hostname was found, it calls that class's hostname-aware check through
 * reflection. Otherwise it calls the standard checkServerTrusted. CertLog sends messages to
 * android.util.Log when that class resolves, and otherwise to stdout or stderr.
 */
package com.calverex.smart.android.aistream;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Callers get a status integer rather than an exception, and getDefault hands out one shared
 * instance.
 */
public interface CertVerifier {

    int verifyCertChain(byte[][] chainBytes);

    static CertVerifier getDefault() {
        return DefaultCertVerifier.INSTANCE;
    }

    /**
     * Stateless apart from two static fields, so the single INSTANCE can be shared across callers.
     */
    class DefaultCertVerifier implements CertVerifier {

        static final DefaultCertVerifier INSTANCE = new DefaultCertVerifier();

        /**
         * Set once at class initialization by probing for the class; catching Throwable means
         * linkage errors also count as "absent".
         */
        private static final boolean HAS_ANDROID_EXTENSIONS;
        /**
         * Filled lazily on the non-Android path only; volatile so other threads see the stored
         * manager, though concurrent first calls may each perform a lookup.
         */
        private static volatile X509TrustManager jvmTrustManager;

        static {
            boolean hasAndroidExtensions;
            try {
                Class.forName("android.net.http.X509TrustManagerExtensions");
                hasAndroidExtensions = true;
            } catch (Throwable t) {
                hasAndroidExtensions = false;
            }
            HAS_ANDROID_EXTENSIONS = hasAndroidExtensions;
        }

        private DefaultCertVerifier() {
        }

        @Override
        public int verifyCertChain(byte[][] chainBytes) {
            // Empty input reports -1, the same code as a failed verification.
            if (chainBytes == null || chainBytes.length == 0) {
                CertLog.e("CertVerifier: certChain is null or empty");
                return -1;
            }

            // Any parse or trust exception thrown below reaches the final catch and becomes -1.
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                List<X509Certificate> certs = new ArrayList<>();
                for (byte[] certBytes : chainBytes) {
                    // Each element is parsed on its own; one malformed entry throws and fails the
                    // whole call.
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(certBytes));
                    certs.add(cert);
                }

                // Keep the leaf; drop self-signed and expired intermediates
                Date now = new Date();
                List<X509Certificate> finalChain = new ArrayList<>();
                // Example: [leaf, expired intermediate, self-signed root] becomes [leaf]; index 0
                // is kept even if it is self-signed or expired, so the trust manager still judges
                // the leaf.
                for (int i = 0; i < certs.size(); i++) {
                    X509Certificate currentCert = certs.get(i);

                    if (i == 0) {
                        finalChain.add(currentCert);
                        continue;
                    }

                    if (isSelfSigned(currentCert)) {
                        continue;
                    }

                    try {
                        currentCert.checkValidity(now);
                        finalChain.add(currentCert);
                    } catch (Exception expiredEx) {
                        CertLog.w("CertVerifier: Removing EXPIRED intermediate: "
                                + currentCert.getSubjectX500Principal().getName());
                    }
                }

                // finalChain always holds the leaf whenever certs is non-empty, so the fallback to
                // the untrimmed list applies only when nothing was parsed.
                X509Certificate[] verificationChain = finalChain.isEmpty()
                        ? certs.toArray(new X509Certificate[0])
                        : finalChain.toArray(new X509Certificate[0]);

                CertLog.i("CertVerifier: finalChain.length=" + verificationChain.length);

                if (verificationChain.length == 0) {
                    return -3;
                }

                // Both values come from the leaf, e.g. an RSA key gives "ECDHE_RSA" and the first
                // dNSName SAN gives the hostname.
                String authType = getAuthType(verificationChain[0]);
                String hostname = extractHostnameFromCert(verificationChain[0]);

                CertLog.i("CertVerifier: extracted hostname=" + hostname);

                // Without the extensions class, the hostname is not used and the cached JVM trust
                // manager does the check.
                if (!HAS_ANDROID_EXTENSIONS) {
                    X509TrustManager tm = jvmTrustManager;
                    if (tm == null) {
                        tm = lookupTrustManager();
                        if (tm == null) {
                            CertLog.e("CertVerifier: No X509TrustManager found");
                            return -4;
                        }
                        jvmTrustManager = tm;
                    }
                    CertLog.i("CertVerifier: calling standard checkServerTrusted...");
                    // Rejection throws a CertificateException, which the outer catch maps to -1.
                    tm.checkServerTrusted(verificationChain, authType);
                    CertLog.i("CertVerifier: verification SUCCESS (Standard)");
                    return 0;
                }
                // On Android a fresh factory is built for each call; a null KeyStore selects the
                // default system store.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm()
                );
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();

                // Only the first X509TrustManager is used, because every path inside the if block
                // returns.
                for (TrustManager tm : trustManagers) {
                    if (tm instanceof X509TrustManager) {
                        X509TrustManager x509tm = (X509TrustManager) tm;

                        // A null hostname skips the extension path and goes straight to the
                        // standard check.
                        if (hostname != null) {
                            try {
                                Class<?> extensionsClass = Class.forName("android.net.http.X509TrustManagerExtensions");
                                // Reflection keeps this code loadable where the Android classes
                                // are absent.
                                Object extensions = extensionsClass.getConstructor(X509TrustManager.class).newInstance(x509tm);
                                Method checkMethod = extensionsClass.getMethod("checkServerTrusted",
                                        X509Certificate[].class, String.class, String.class);

                                CertLog.i("CertVerifier: calling X509TrustManagerExtensions...");
                                checkMethod.invoke(extensions, verificationChain, authType, hostname);
                                CertLog.i("CertVerifier: verification SUCCESS (Android Extensions)");
                                return 0;
                            } catch (InvocationTargetException e) {
                                // The reflective call wraps the verifier's own exception, so the
                                // cause is unwrapped for logging before returning -1.
                                Throwable cause = e.getCause();
                                CertLog.e("CertVerifier: Extended verification FAILED", cause != null ? cause : e);
                                return -1;
                            } catch (ClassNotFoundException | NoSuchMethodException e) {
                                CertLog.i("CertVerifier: Extension API not found, fallback to standard.");
                            } catch (Exception e) {
                                // Other reflection problems, such as instantiation or access
                                // failures, return -2.
                                CertLog.e("CertVerifier: unexpected reflection failure", e);
                                return -2;
                            }
                        }

                        CertLog.i("CertVerifier: calling standard checkServerTrusted...");
                        x509tm.checkServerTrusted(verificationChain, authType);
                        CertLog.i("CertVerifier: verification SUCCESS (Standard)");
                        return 0;
                    }
                }

                CertLog.e("CertVerifier: No X509TrustManager found");
                return -4;
            } catch (Exception e) {
                CertLog.e("CertVerifier: Verification failed", e);
                return -1;
            }
        }

        /**
         * Returns the first X509TrustManager from the default factory, or null if the factory
         * yields none.
         */
        private static X509TrustManager lookupTrustManager() throws Exception {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            return null;
        }

        /**
         * Prefers the first dNSName subject alternative name, falls back to the subject CN, and
         * returns null when neither yields a usable value.
         */
        private String extractHostnameFromCert(X509Certificate cert) {
            try {
                // Returns null when the extension is absent; each entry is a list whose element 0
                // is the Integer type and element 1 is the value.
                Collection<List<?>> sans = cert.getSubjectAlternativeNames();
                if (sans != null) {
                    for (List<?> san : sans) {
                        // type 2 is dNSName
                        if (san.size() >= 2 && ((Integer) san.get(0)).intValue() == 2) {
                            String domain = (String) san.get(1);
                            if (domain != null) {
                                return sanitizeHostname(domain);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                String name = cert.getSubjectX500Principal().getName();
                // Matches CN at the start or after a comma and captures up to the next comma, e.g.
                // "CN=api.host.test,O=Org" gives "api.host.test".
                Matcher matcher = Pattern.compile("(?:^|,)\\s*CN\\s*=\\s*([^,]*)", Pattern.CASE_INSENSITIVE).matcher(name);
                if (matcher.find()) {
                    String cn = matcher.group(1);
                    if (cn != null) {
                        return sanitizeHostname(cn.trim());
                    }
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        /**
         * Empty or null gives null, and one leading "*." is stripped, so "*.host.test" becomes
         * "host.test".
         */
        private String sanitizeHostname(String hostname) {
            if (hostname == null || hostname.isEmpty()) {
                return null;
            }
            if (hostname.startsWith("*.")) {
                return hostname.substring(2);
            }
            return hostname;
        }

        private boolean isSelfSigned(X509Certificate cert) {
            try {
                // Only the principals are compared and no signature is checked; an exception
                // counts as not self-signed, so the certificate still faces the validity check.
                return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Maps the leaf's key algorithm to an auth type string; "EC" and "ECDSA" both give
         * "ECDHE_ECDSA", and anything else gives "UNKNOWN".
         */
        private String getAuthType(X509Certificate cert) {
            String algorithm = cert.getPublicKey().getAlgorithm();
            switch (algorithm) {
                case "RSA":
                    return "ECDHE_RSA";
                case "EC":
                case "ECDSA":
                    return "ECDHE_ECDSA";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * The Log methods are resolved once when the class initializes; a null Method means the
         * console fallback is used.
         */
        private static final class CertLog {
            private static final String TAG = "ai_stream";

            private static final Method ANDROID_I = androidLogMethod("i", false);
            private static final Method ANDROID_W = androidLogMethod("w", false);
            private static final Method ANDROID_E = androidLogMethod("e", true);

            /**
             * withThrowable selects the (tag, message, Throwable) overload that e needs.
             */
            private static Method androidLogMethod(String name, boolean withThrowable) {
                try {
                    Class<?> logClass = Class.forName("android.util.Log");
                    if (withThrowable) {
                        return logClass.getMethod(name, String.class, String.class, Throwable.class);
                    }
                    return logClass.getMethod(name, String.class, String.class);
                } catch (Throwable ignored) {
                    return null;
                }
            }

            static void i(String msg) {
                if (invoke(ANDROID_I, msg, null)) {
                    return;
                }
                System.out.println(TAG + " " + msg);
            }

            static void w(String msg) {
                if (invoke(ANDROID_W, msg, null)) {
                    return;
                }
                System.err.println(TAG + " " + msg);
            }

            static void e(String msg) {
                e(msg, null);
            }

            /**
             * A null throwable still goes through the three-argument Log.e, and the console
             * fallback adds the stack trace only when one is given.
             */
            static void e(String msg, Throwable tr) {
                if (invoke(ANDROID_E, msg, tr)) {
                    return;
                }
                System.err.println(TAG + " " + msg + (tr != null ? " - " + tr : ""));
                if (tr != null) {
                    tr.printStackTrace(System.err);
                }
            }

            /**
             * Dispatches on parameter count; false, from a missing method or a failed invocation,
             * tells the caller to print instead.
             */
            private static boolean invoke(Method m, String msg, Throwable tr) {
                if (m == null) {
                    return false;
                }
                try {
                    if (m.getParameterTypes().length == 3) {
                        m.invoke(null, TAG, msg, tr);
                    } else {
                        m.invoke(null, TAG, msg);
                    }
                    return true;
                } catch (Throwable ignored) {
                    return false;
                }
            }
        }
    }
}
