/*
 * Runs ULLogoActivity on the app's resource package rebuilt without assets/logos/ul_logo1.png. A
 * custom runner rewrites the android_resource_apk build property to point at the rebuilt package.
 * The test expects the logo screen to start ULSplashActivity and less than 3300 ms of uptime to
 * pass. StartScreensTest shows the fade takes at least that long when a logo is present.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** A game packaged without logos/ul_logo1.png: the logo screen opens the splash at once. */
@RunWith(NoLogoTest.PackagedWithoutLogo.class)
@Config(application = Application.class)
public class NoLogoTest {
    /** Runs the tests on the app's resource package less its logo. */
    public static class PackagedWithoutLogo extends RobolectricTestRunner {
        public PackagedWithoutLogo(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * Copies the properties rather than editing the base set, then writes resources-nologo.ap_
         * next to the original package with every entry except the logo.
         */
        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.putAll(super.getBuildSystemApiProperties());
            File apk = new File(properties.getProperty("android_resource_apk"));
            File withoutLogo = new File(apk.getParentFile(), "resources-nologo.ap_");
            try (ZipFile in = new ZipFile(apk); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(withoutLogo))) {
                for (ZipEntry entry : Collections.list(in.entries())) {
                    if (!entry.getName().equals("assets/logos/ul_logo1.png")) {
                        // The copy keeps the name and metadata; the compressed size is reset to -1
                        // because ZipOutputStream compresses the data again and would reject a
                        // stored size that no longer matches.
                        ZipEntry copy = new ZipEntry(entry);
                        copy.setCompressedSize(-1);
                        out.putNextEntry(copy);
                        in.getInputStream(entry).transferTo(out);
                        out.closeEntry();
                    }
                }
            } catch (IOException e) {
                // This override cannot throw checked exceptions, so the failure is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
            // Later lookups of the resource package now load the package without the logo.
            properties.setProperty("android_resource_apk", withoutLogo.getPath());
            return properties;
        }
    }

    @Test
    public void withoutALogoTheSplashOpensAtOnce() {
        // Robolectric's paused looper moves uptime forward as it runs delayed tasks, so elapsed
        // uptime shows how long the logo screen waited.
        long start = SystemClock.uptimeMillis();
        Robolectric.buildActivity(ULLogoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ULSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue("at once, with no fade", SystemClock.uptimeMillis() - start < 3300);
    }
}
