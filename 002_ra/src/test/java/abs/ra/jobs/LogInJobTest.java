package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in: the first login downloads and saves the routes, REST or SOAP as set. */
@RunWith(RobolectricTestRunner.class)
public class LogInJobTest extends JobTestSupport {

    @Test
    public void firstLoginOverRestDownloadsTheRoutes() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        waitFor(() -> server.getExportedRouteIds().size() == 2);
    }

    @Test
    public void firstLoginOverSoapDownloadsTheRoutes() throws Exception {
        startBackOffice(false);
        logIn(USER, PASSWORD);
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        waitFor(() -> server.getExportedRouteIds().size() == 2);
    }
}
