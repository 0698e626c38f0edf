/*
 * Serves a firmware folder through StandInWebService and calls RetrofitInstance.checkUpdateFirm
 * twice. The first call reports firmware 1-1.8-1.0.21, and its response must describe the 1.0.22
 * release given in release.json. The second call reports 1.0.22 and must come back with no package
 * size. The service is stopped in a finally block, so a failed assertion still releases it.
 */
package com.galriro.core.network.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galriro.core.BaseApplication;
import com.galriro.core.network.request.CheckUpdateFirmRequest;
import com.galriro.core.network.response.CheckUpdateFirmResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.web.StandInWebService;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class RetrofitInstanceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFirmwareCheckReadsTheServicesRelease() throws Exception {
        File firmware = folder.newFolder("firmware");
        // The package file holds the seven UTF-8 bytes of "package", which is the size the first
        // response must report.
        Files.write(new File(firmware, "hover_1.0.22.bin").toPath(), "package".getBytes(StandardCharsets.UTF_8));
        // release.json names the package file and carries the version, force flag and changelog
        // that the response is checked against field by field.
        Files.write(new File(firmware, "release.json").toPath(), ("{\"firmware_version\":\"1-1.8-1.0.22\","
                + "\"file\":\"hover_1.0.22.bin\",\"force\":true,"
                + "\"changelog\":[{\"style\":\"list\",\"content\":[\"Steadier orbit\"]}]}").getBytes(StandardCharsets.UTF_8));
        // The service is rooted at the temporary folder, so the firmware folder sits under it; the
        // download URL is checked only for its /files/firmware/ ending.
        StandInWebService web = StandInWebService.start(folder.getRoot());
        web.pointAppAtIt();
        try {
            CheckUpdateFirmResponse update = RetrofitInstance.checkUpdateFirm(new CheckUpdateFirmRequest(
                    BaseApplication.getAppContext(), "3.0.0", "1-1.8-1.0.21")).execute().body();
            assertEquals("1-1.8-1.0.22", update.getVersion());
            assertEquals(7, update.getSize());
            assertEquals("efe90a8e604a7c840e88d03a67f6b7d8", update.getHash());
            assertTrue(update.getUrl().endsWith("/files/firmware/hover_1.0.22.bin"));
            assertTrue(update.getForce());
            assertEquals("Steadier orbit", update.getChangelog().get(0).getContent().get(0));

            CheckUpdateFirmResponse current = RetrofitInstance.checkUpdateFirm(new CheckUpdateFirmRequest(
                    BaseApplication.getAppContext(), "3.0.0", "1-1.8-1.0.22")).execute().body();
            // Asking with the version that is already the release gives a body whose size is 0.
            assertEquals(0, current.getSize());
        } finally {
            web.stop();
        }
    }
}
