package com.selnera;

import android.content.Context;

public class OaidSourceFactory {

    private static OaidProvider primaryProvider = null;
    private static OaidProvider secondaryProvider = null;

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

    private static OaidProvider createProvider(Context context) {
        OaidProvider provider = null;
        try {
            if (DeviceVariant.isVariant1() || DeviceVariant.isVariant2()) {
                provider = new ProviderOne(context);
            } else if (DeviceVariant.isVariant3() || DeviceVariant.isVariant4()) {
                provider = new ProviderSix(context);
            } else if (DeviceVariant.isVariant5()) {
                provider = new ProviderTwo(context);
            } else if (DeviceVariant.isVariant6()) {
                provider = new ProviderSeven(context);
            } else if (DeviceVariant.isVariant7() || DeviceVariant.isVariant8() || DeviceVariant.isVariant9()) {
                provider = new ProviderEight(context);
            } else if (DeviceVariant.isVariant10()) {
                provider = new ProviderThree(context);
            } else if (DeviceVariant.isVariant11()) {
                provider = new NubiaOaidProvider(context);
            } else if (DeviceVariant.isVariant12() || DeviceVariant.isVariant13()) {
                provider = new ProviderFour(context);
            } else if (DeviceVariant.isVariant14()) {
                provider = new ProviderFive(context);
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
