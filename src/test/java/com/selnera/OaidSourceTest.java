/*
 * Robolectric tests of how OaidSourceFactory picks its OAID providers. The primary provider
 * follows the device manufacturer and brand, set through ShadowBuild, and the secondary one
 * follows whether the Google Play services package is installed. The factory caches both providers
 * in static fields, so resetFactory clears them before each pick. A Nubia provider is then served
 * by IdentityProvider, a content provider registered under the Nubia authority that answers with a
 * preset id.
 */
package com.selnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OaidSourceTest {

    /** Answers getOAID with the id it was given. */
    public static class IdentityProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; it is read on
         * each call.
         */
        static String id;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            // Only the "getOAID" method gets code 0; any other method gets -1 with the same id.
            bundle.putInt("code", "getOAID".equals(method) ? 0 : -1);
            bundle.putString("id", id);
            return bundle;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * Without this, the factory would keep the provider cached by an earlier pick and ignore the
     * new manufacturer or installed packages.
     */
    private static void resetFactory() throws Exception {
        for (String name : new String[]{"primaryProvider", "secondaryProvider"}) {
            Field field = OaidSourceFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * The array lets the lambda store a value; only a callback made before fetchOaid returns is
     * seen, otherwise the result is null.
     */
    private static String fetch(OaidProvider provider) {
        String[] result = {null};
        provider.fetchOaid(oaid -> result[0] = oaid);
        return result[0];
    }

    @Test
    public void primaryProviderFollowsVendor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        resetFactory();
        ShadowBuild.setManufacturer("nubia");
        OaidProvider nubia = OaidSourceFactory.getPrimary(app);
        assertTrue(nubia instanceof NubiaOaidProvider);
        // No provider is registered under the Nubia authority yet, so the fetch gives "empty".
        assertEquals("empty", fetch(nubia));
        // nanoTime makes the id unique, so a match cannot come from a leftover value.
        IdentityProvider.id = "oaid-" + System.nanoTime();
        Robolectric.buildContentProvider(IdentityProvider.class).create("cn.nubia.identity");
        assertEquals(IdentityProvider.id, fetch(nubia));

        resetFactory();
        // Both manufacturer and brand are set to an unknown vendor, and the factory falls back to
        // the no-op provider.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setBrand("acme");
        OaidProvider unknown = OaidSourceFactory.getPrimary(app);
        assertTrue(unknown instanceof NoopOaidProvider);
        assertEquals("empty", fetch(unknown));
    }

    @Test
    public void secondaryProviderNeedsPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        resetFactory();
        // Without the com.google.android.gms package the secondary provider is a no-op; once it is
        // installed, the fallback provider is picked.
        assertTrue(OaidSourceFactory.getSecondary(app) instanceof NoopOaidProvider);
        resetFactory();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        assertTrue(OaidSourceFactory.getSecondary(app) instanceof FallbackOaidProvider);
    }
}
