package com.zalmelix;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/**
 * Tests of the app's screens and services on data synced from the API stand-in: the stand-in
 * runs, and the sync the app scheduled at its start has run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncedAppTest {

    protected ApiServer server;

    @Before
    public void syncFromServer() throws Exception {
        server = Host.startApiServer();
        Host.runNextService();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
