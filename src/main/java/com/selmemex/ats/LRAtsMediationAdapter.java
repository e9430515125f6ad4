package com.selmemex.ats;

import ats.helper.AtsSdkHelper;

import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.rtb.RtbAdapter;
import com.google.android.gms.ads.mediation.rtb.RtbSignalData;
import com.google.android.gms.ads.mediation.rtb.SignalCallbacks;
import com.selmemex.ats.model.LRAtsConfiguration;
import com.selmemex.ats.model.LRIdentifierData;

import app.consent2.LogExtensionsKt;

import java.util.List;

/**
 * SelmeMex's mediation adapter, which provides the ATS envelope as a bidding signal.
 *
 * Configure it (see {@link #configure(LRAtsConfiguration)}), provide an identifier
 * (see {@link #setIdentifier(LRIdentifierData)}) and initialize it so that an envelope can be generated
 * ({@link #collectSignals(RtbSignalData, SignalCallbacks)}).
 *
 * @see #initialize(Context, InitializationCompleteCallback, List)
 */
public class LRAtsMediationAdapter extends RtbAdapter {
    /**
     * Tag identifying this adapter.
     */
    public static final String TAG = "LRAtsMediationAdapter";

    /**
     * Read once when the class loads. Later changes go only through setHasConsentForNoLegislation,
     * which keeps this cache and the helper in step.
     */
    private static Boolean noLegislationConsent = AtsSdkHelper.INSTANCE.getConsentForNoLegislation();
    /**
     * Static, so every adapter instance shares the same configuration and identifier.
     */
    private static LRAtsConfiguration configuration;
    private static LRIdentifierData identifierData;

    /**
     * Parses text such as "1.2.3-beta" into 1, 2, 3 by dropping everything after the first dash.
     * Any parse failure returns 0.0.0 instead of throwing. Fewer than three dot parts, or a null
     * version, ends in the generic catch.
     */
    private VersionInfo parseSdkVersion() {
        String sdkVersion = AtsSdkHelper.INSTANCE.getSdkVersion();

        try {
            // For "2.10.1-rc" this yields "2.10.1".
            String sdkVersionBeforeSplit = sdkVersion.split("-")[0];
            // The dot is escaped because split takes a regular expression, and an unescaped "."
            // would match every character.
            String[] versionSplit = sdkVersionBeforeSplit.split("\\.");

            return new VersionInfo(Integer.parseInt(versionSplit[0]), Integer.parseInt(versionSplit[1]), Integer.parseInt(versionSplit[2]));
        } catch (NumberFormatException numberFormatException) {
            LogExtensionsKt.logSevere(this, String.format("Unexpected version format: %s. Returning 0.0.0 for version.", sdkVersion));

        } catch (Exception exception) {
            // The generic catch also reaches the 0.0.0 return below.
            LogExtensionsKt.logSevere(this, exception.getLocalizedMessage());

        }

        return new VersionInfo(0, 0, 0);
    }

    /**
     * Configure mediation adapter with the ATS configuration.
     *
     * This is mandatory before any initialisation operation
     *
     *
     * @see #initialize(Context, InitializationCompleteCallback, List)
     *
     * @param configuration ATS configuration
     */
    public static void configure(LRAtsConfiguration configuration) {
        LRAtsMediationAdapter.configuration = configuration;
    }

    /**
     * Indicates whether the user has consented to share personal information in situations where no consent
     * management platform exists.
     *
     * @return true if the user has already given consent, false if it has not. If null, then the value has not been set.
     */
    public static Boolean hasConsentForNoLegislation() {
        return noLegislationConsent;
    }

    /**
     * Accepts or denies the user's consent to share personal information in situations where no consent
     * management platform exists.
     *
     * @param consent - pass true to indicate that the user has given consent, or false to indicate that the user
     * has not given consent
     * @see #initialize(Context, InitializationCompleteCallback, List)
     */
    public static void setHasConsentForNoLegislation(Boolean consent) {
        // Updates the cached value and the helper together, so hasConsentForNoLegislation matches
        // what the helper stores.
        noLegislationConsent = consent;
        AtsSdkHelper.INSTANCE.setConsentForNoLegislation(consent);
    }

    /**
     * Set the user's identifier in order to generate the envelope later on.
     *
     * It can be called independently of the initialisation as it will be used later on to generate the envelope.
     *
     * @param identifier - the user's identifier
     *
     * @see #collectSignals(RtbSignalData, SignalCallbacks)
     */
    public static void setIdentifier(LRIdentifierData identifier) {
        identifierData = identifier;
    }

    /**
     * Reports exactly one outcome per call. Without an identifier, the result is an immediate
     * empty success rather than a failure.
     */
    @Override
    public void collectSignals(RtbSignalData signalData, final SignalCallbacks signalCallbacks) {
        if (identifierData == null) {
            // Succeeds with an empty signal, so bidding can continue without an envelope.
            signalCallbacks.onSuccess("");
            LogExtensionsKt.logSevere(this, "LR ATS SDK Identifier data not set; using empty signal. To get signal, set an identifier.");
            return;
        }

        AtsSdkHelper.INSTANCE.getEnvelope(identifierData, (envelope, state) -> {
            if (envelope != null) {
                // Prefers envelope27 when present. It falls back to the plain envelope, then to an
                // empty string, so onSuccess never receives null.
                if (envelope.getEnvelope27() != null) {
                    signalCallbacks.onSuccess(envelope.getEnvelope27());
                    return;
                }

                signalCallbacks.onSuccess(envelope.getEnvelope() != null ? envelope.getEnvelope() : "");
            } else {
                // Error code 101 and the "com.selmemex.ats" domain are used only when no envelope
                // was returned.
                AdError adError = new AdError(
                        101,
                        state != null ? state.getMessage() : "Unable to return envelope. Unknown error occurred.",
                        "com.selmemex.ats"
                );
                signalCallbacks.onFailure(adError);
            }
        });
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Both version getters report the same parsed SDK version.
        return parseSdkVersion();
    }

    @Override
    public VersionInfo getVersionInfo() {
        return parseSdkVersion();
    }

    /**
     * configure should be called before this. The callback is invoked either from the helper's
     * result or from one of the catch blocks below.
     */
    @Override
    public void initialize(
            Context context,
            InitializationCompleteCallback initializationCompleteCallback,
            List<MediationConfiguration> list
    ) {
        String defaultErrorMessage = "Unable to initialize ats library. Unknown error occurred.";

        try {
            // Passes the static configuration as it stands, which may be null if configure was
            // never called.
            AtsSdkHelper.INSTANCE.initialize(configuration, (success, state) -> {
                if (success) {
                    initializationCompleteCallback.onInitializationSucceeded();
                } else {
                    String errorMessage = state != null ? state.getMessage() : defaultErrorMessage;
                    initializationCompleteCallback.onInitializationFailed(errorMessage);
                }
            });
        } catch (NullPointerException nullPointerException) {
            // A NullPointerException thrown during the call is treated as missing configuration.
            // Its message is forwarded, or the default message if it has none.
            LogExtensionsKt.logSevere(this, "You need to configure SDK in order to initialize it.");

            initializationCompleteCallback.onInitializationFailed(
                    nullPointerException.getLocalizedMessage() != null ? nullPointerException.getLocalizedMessage() : defaultErrorMessage
            );
        } catch (Exception exception) {
            LogExtensionsKt.logSevere(this, exception.getLocalizedMessage());

            // Any other exception also reports failure, so the callback still receives a result.
            initializationCompleteCallback.onInitializationFailed(
                    exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : defaultErrorMessage
            );
        }
    }
}
