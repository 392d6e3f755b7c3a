package com.albetia.smarttruckroute4;

import com.albetia.smarttruckroute4.services.ServiceHost;

import org.junit.After;
import org.junit.Before;

import stubs.server.LocalServer;

/** Base of the screen tests: each test runs as in a new app process, with the local server as the app's hosts. */
public abstract class HostTest {
    protected LocalServer server;

    @Before
    public void newProcess() {
        // Process state is reset before the server starts, so nothing carries over between tests.
        ServiceHost.newProcess();
        // Port 0 takes any free port. The app finds the server through the app.hosts property.
        server = LocalServer.start(0);
        System.setProperty("app.hosts", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so no later test points at a stopped server.
        System.clearProperty("app.hosts");
    }
}
