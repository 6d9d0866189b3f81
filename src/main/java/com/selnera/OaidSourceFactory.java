/*
 * Chooses identifier providers and caches them in static fields. The primary provider is picked by
 * manufacturer checks, and the secondary is a generic fallback. Either one becomes a no-op
 * provider when it is unsupported or its construction throws. Neither create method returns null,
 * so after the first call each getter returns its cached provider, built with the first context
 * passed in.
 */
package com.selnera;

import android.content.Context;

public class OaidSourceFactory {

    private static OaidProvider primaryProvider = null;
    private static OaidProvider secondaryProvider = null;

    /**
     * Once a provider is cached, later calls return it without using the new context.
     */
    public static OaidProvider getPrimary(Context context) {
        if (primaryProvider != null) return primaryProvider;
        primaryProvider = createProvider(context);
        return primaryProvider;
    }

    public static OaidProvider getSecondary(Context context) {
        if (secondaryProvider != null) return secondaryProvider;
        secondaryProvider = createFallback(context);
        return secondaryProvider;
    }

    /**
     * The fallback is used only if it reports support, and otherwise the no-op provider is
     * returned.
     */
    private static OaidProvider createFallback(Context context) {
        try {
            OaidProvider fallback = new FallbackOaidProvider(context);
            if (fallback.isSupported()) {
                return fallback;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return new NoopOaidProvider();
    }

    /**
     * The checks run in order and the first match wins. An unmatched manufacturer leaves provider
     * null, which falls through to the no-op provider.
     */
    private static OaidProvider createProvider(Context context) {
        OaidProvider provider = null;
        try {
            if (DeviceVariant.isHuawei() || DeviceVariant.isHonor()) {
                provider = new HuaweiOaidProvider(context);
            } else if (DeviceVariant.isXiaomi() || DeviceVariant.isBlackShark()) {
                provider = new XiaomiOaidProvider(context);
            } else if (DeviceVariant.isVivo()) {
                provider = new VivoOaidProvider(context);
            } else if (DeviceVariant.isSamsung()) {
                provider = new SamsungOaidProvider(context);
            } else if (DeviceVariant.isOppo() || DeviceVariant.isOnePlus() || DeviceVariant.isRealme()) {
                provider = new OppoOaidProvider(context);
            } else if (DeviceVariant.isMeizu()) {
                provider = new MeizuOaidProvider(context);
            } else if (DeviceVariant.isNubia()) {
                provider = new NubiaOaidProvider(context);
            } else if (DeviceVariant.isLenovo() || DeviceVariant.isMotorola()) {
                provider = new LenovoOaidProvider(context);
            } else if (DeviceVariant.isAsus()) {
                provider = new AsusOaidProvider(context);
            }
            if (provider != null && provider.isSupported()) {
                return provider;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return new NoopOaidProvider();
    }
}
