/*
 * Checks under Robolectric that Glide's manifest parser finds GlideConfiguration and that the
 * Glide instance built from it prefers ARGB_8888 decoding.
 */
package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;
import com.mivorio.dev781143.app1042051.GlideConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In Glide's package, to read the decode format that Glide was built with. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleAndDecodesAsArgb8888() {
        // get(0) needs the app's module to be the first one parsed from the manifest.
        assertEquals(GlideConfiguration.class,
                new ManifestParser(RuntimeEnvironment.getApplication()).parse().get(0).getClass());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, Glide.get(RuntimeEnvironment.getApplication()).getDecodeFormat());
    }
}
