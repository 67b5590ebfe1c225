/*
 * Checks PADUtilities against the install-time assets packed from src/test/assets. It covers raw
 * bytes, UTF-8 text, a lowercase MD5 hex digest, folder listings, and what comes back for a
 * missing name along with its log line. setUp starts the launcher activity through
 * UnityHostExample before making each new PADUtilities.
 */
package com.alviren.padnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratatra.lokapala.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The install-time assets packed from src/test/assets, read as Unity reads them. */
@RunWith(RobolectricTestRunner.class)
public class PADUtilitiesTest {

    /**
     * The non-ASCII letters make the byte and text checks fail under any charset other than UTF-8.
     * pack.json must hold exactly this text.
     */
    private static final String TEXT = "{\"name\":\"héllo wörld\"}";

    private PADUtilities pad;

    @Before
    public void setUp() {
        UnityHostExample.start();
        pad = new PADUtilities();
    }

    @Test
    public void loadsTheBytesOfAnAsset() {
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), pad.loadInstallTimeBundle("pack.json"));
    }

    @Test
    public void loadsAnAssetAsUtf8Text() {
        assertEquals(TEXT, pad.loadInstallTimeTextAsset("pack.json"));
    }

    @Test
    public void hashesAnAssetAsLowercaseMd5_anEmptyOneToo() {
        // The empty asset must still hash to a 32-character digest rather than "".
        assertEquals("f2f2de32ddb859921e251682f3233183", pad.getFileHash("pack.json"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", pad.getFileHash("empty.bin"));
    }

    @Test
    public void listsTheAssetsAtTheRootAndInAFolder() {
        // containsAll is used because the root can list more entries than these two. A folder
        // lists bare names, without the folder prefix.
        assertTrue(Arrays.asList(pad.getAvailablePath("")).containsAll(Arrays.asList("pack.json", "empty.bin")));
        assertArrayEquals(new String[]{"inner.txt"}, pad.getAvailablePath("folder"));
    }

    @Test
    public void aMissingAssetGivesNothingAndTheReasonInTheLog() {
        // A missing asset gives an empty array, not null. The text and hash calls give "".
        assertEquals(0, pad.loadInstallTimeBundle("missing.bin").length);
        assertTrue(pad.getLog(), pad.getLog().contains("loadInstallTimeBundle Error : missing.bin"));
        assertEquals("", pad.loadInstallTimeTextAsset("missing.txt"));
        assertTrue(pad.getLog(), pad.getLog().contains("missing.txt"));
        assertEquals("", pad.getFileHash("missing.md5"));
        // Two errors were logged before this one, yet the log starts with this one, so the newest
        // error comes first.
        assertTrue(pad.getLog(), pad.getLog().startsWith("getFileHash Error : class java.io.FileNotFoundException"));
    }
}
