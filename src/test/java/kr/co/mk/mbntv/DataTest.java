/*
 * Tests the data layer: the content provider that keeps raw responses by service code, the VERSION
 * request in DataAsyncManager with its memory, stored and network sources, the config XML parser,
 * JSON boolean reading and version comparison. store() seeds the provider with one VERSION row
 * saved at a chosen time, and requestVersion() asks as a plain activity and collects each answer's
 * version into versions. The static cacheData is reset by the base class before each test, and
 * must be reset by hand between cases inside one test, or memory would answer first.
 */
package kr.co.mk.mbntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.mk.mbntv.data.BaseResponseData;
import kr.co.mk.mbntv.data.VersionInfo;
import kr.co.mk.mbntv.manager.DataAsyncManager;
import kr.co.mk.mbntv.manager.DatabaseProvider;
import kr.co.mk.mbntv.parser.ParserFactory;
import kr.co.mk.mbntv.utils.AppUtils;
import stubs.StubServers;

public class DataTest extends AppTestBase {

    /**
     * Matches the version that AppTestBase publishes on the stub server before each test.
     */
    private static final String SERVED = "5.0.1";

    /**
     * One entry per callback, in arrival order; a callback without data adds null.
     */
    private final List<String> versions = new ArrayList<>();

    /**
     * Same shape as the document serveVersion writes, but with flag 0 and no message element.
     */
    private static String document(String version) {
        return "<config><review><udpate_flag_android>0</udpate_flag_android><udpate_version_android>" + version
                + "</udpate_version_android></review></config>";
    }

    private void store(String version, long savedAt) {
        // Deleting everything first leaves exactly one VERSION row, so the expiry tests control
        // its age alone.
        app.getContentResolver().delete(DatabaseProvider.URI_DATA_SOURCE, null, null);
        ContentValues values = new ContentValues();
        values.put(DatabaseProvider.COLUMN_SERVICE_CODE, "VERSION");
        values.put(DatabaseProvider.COLUMN_SOURCE_DATA, document(version));
        values.put(DatabaseProvider.COLUMN_REG_DATE, savedAt);
        app.getContentResolver().insert(DatabaseProvider.URI_DATA_SOURCE, values);
    }

    /** Asks for VERSION as ActivityIntro does and waits for the answers it expects. */
    private void requestVersion(int answers) throws Exception {
        // A bare Activity is enough to host the request; setup drives it to the resumed state.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataAsyncManager.request(activity, DataAsyncManager.RequestType.VERSION,
                data -> versions.add(data == null ? null : ((VersionInfo) data).getUpdateVersion()));
        // The count is cumulative: a second call passes 2 because versions still holds the first
        // answer.
        waitFor(() -> versions.size() >= answers);
    }

    @Test
    public void providerInsertsQueriesAndDeletesByServiceCode() {
        ContentResolver resolver = app.getContentResolver();
        store("1.0", 42);
        try (Cursor cursor = resolver.query(DatabaseProvider.URI_DATA_SOURCE, null, "service_code = ?", new String[] { "VERSION" }, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(42, cursor.getLong(cursor.getColumnIndex(DatabaseProvider.COLUMN_REG_DATE)));
        }
        // Delete returns the number of rows matched, 0 for a code that was never stored.
        assertEquals(0, resolver.delete(DatabaseProvider.URI_DATA_SOURCE, "service_code = ?", new String[] { "OTHER" }));
        assertEquals(1, resolver.delete(DatabaseProvider.URI_DATA_SOURCE, "service_code = ?", new String[] { "VERSION" }));

        // A path the provider does not match: query throws, insert yields null and delete removes
        // nothing.
        Uri unknown = Uri.parse("content://kr.co.mk.mbntv.manager.DatabaseProvider/unknown");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, new ContentValues()));
        assertEquals(0, resolver.delete(unknown, null, null));
    }

    @Test
    public void versionComesFromTheNetworkIsStoredAndThenServedFromMemory() throws Exception {
        requestVersion(1);
        assertEquals(SERVED, versions.get(0));
        // The network answer was written to the provider as a single row.
        try (Cursor cursor = app.getContentResolver().query(DatabaseProvider.URI_DATA_SOURCE, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }

        // The server now offers 9.9.9, yet the second answer is still 5.0.1, so it came from
        // memory without asking the network.
        serveVersion(0, "9.9.9", "");
        requestVersion(2);
        assertEquals(SERVED, versions.get(1));
    }

    @Test
    public void aStoredCopyWithinTheHourIsUsedWithoutTheNetwork() throws Exception {
        // Saved 30 × 60 × 1000 = 1,800,000 ms ago, inside the one-hour window, so the stored copy
        // answers alone.
        store("4.0.0", System.currentTimeMillis() - 30 * 60 * 1000);
        requestVersion(1);
        // Gives a late network answer time to arrive; the list must still hold the stored answer
        // only.
        Thread.sleep(300);
        assertEquals(List.of("4.0.0"), versions);
    }

    @Test
    public void anExpiredCopyIsShownFirstAndStandsInWhenTheNetworkFailsOrAnswersWhatDoesNotParse() throws Exception {
        // Two hours (7,200,000 ms) is past the window: the stored copy answers first, then the
        // network.
        store("4.0.0", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        requestVersion(2);
        assertEquals(List.of("4.0.0", SERVED), versions);

        versions.clear();
        ReflectionHelpers.setStaticField(DataAsyncManager.class, "cacheData", null);
        store("4.0.0", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        // No file exists at this path; the stored copy is expected to answer a second time in
        // place of the network.
        StubServers.versionFile = folder.getRoot().toPath().resolve("missing.xml");
        requestVersion(2);
        assertEquals(List.of("4.0.0", "4.0.0"), versions);

        versions.clear();
        ReflectionHelpers.setStaticField(DataAsyncManager.class, "cacheData", null);
        store("4.0.0", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        StubServers.versionFile = folder.newFile().toPath();
        // A body that is not a config document parses to nothing, and the stored copy stands in
        // again.
        Files.writeString(StubServers.versionFile, "<html>점검 중입니다</html>");
        requestVersion(2);
        assertEquals(List.of("4.0.0", "4.0.0"), versions);
    }

    @Test
    public void versionDocumentIsReadFromTheFirstReviewOnly() throws Exception {
        // The version outside review is ignored and only the first review is read, so 3.0 in the
        // second one is never seen; " x " is no number and gives flag 0, while the message is
        // trimmed.
        VersionInfo info = ParserFactory.getConfigParser().parseVersion("<config><udpate_version_android>1.0</udpate_version_android>"
                + "<review><udpate_flag_android> x </udpate_flag_android><udpate_msg_android> 안내 </udpate_msg_android></review>"
                + "<review><udpate_version_android>3.0</udpate_version_android></review></config>");
        assertEquals(0, info.getUpdateFlag());
        assertNull(info.getUpdateVersion());
        assertEquals("안내", info.getUpdateMessage());
        // A document without any review element parses to null.
        assertNull(ParserFactory.getConfigParser().parseVersion("<config><udpate_flag_android>1</udpate_flag_android></config>"));
    }

    /**
     * Field names match the JSON keys used below.
     */
    static class Flags extends BaseResponseData {
        boolean bool, one, two, yes, lowerYes;
    }

    @Test
    public void jsonBooleansAcceptTrueOneAndCapitalY() {
        // true, 1 and "Y" read as true; 2 and lower-case "y" read as false.
        Flags flags = ParserFactory.getJsonParser().parseJson("{\"bool\":true,\"one\":1,\"two\":2,\"yes\":\"Y\",\"lowerYes\":\"y\"}", Flags.class);
        assertTrue(flags.bool && flags.one && flags.yes);
        assertFalse(flags.two || flags.lowerYes);
        // An array where a boolean belongs makes the whole parse return null rather than throw.
        assertNull(ParserFactory.getJsonParser().parseJson("{\"bool\":[true]}", Flags.class));
    }

    @Test
    public void versionIsHigherOnlyWhenAPartIsGreater() {
        // Parts compare as numbers, so 10 beats 9 in the third part although "10" sorts before "9"
        // as text.
        assertTrue(AppUtils.checkVersionHigher("2.1.0", "2.0.9"));
        assertTrue(AppUtils.checkVersionHigher("5.0.10", "5.0.9"));
        // With all shared parts equal the longer version is higher, even when its extra part is 0;
        // equal versions and a null first argument give false.
        assertTrue(AppUtils.checkVersionHigher("1.2.0", "1.2"));
        assertFalse(AppUtils.checkVersionHigher("1.2", "1.2.0"));
        assertFalse(AppUtils.checkVersionHigher("5.0.1", "5.0.1"));
        assertFalse(AppUtils.checkVersionHigher("4.9", "5.0.1"));
        assertFalse(AppUtils.checkVersionHigher(null, "5.0.1"));
    }
}
