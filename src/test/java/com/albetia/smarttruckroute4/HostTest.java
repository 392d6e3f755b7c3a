package com.albetia.smarttruckroute4;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.route.RouteRepository;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

import stubs.server.LocalServer;

/**
 * Base of the screen tests: each test runs as in a new app process, with the local server as the app's hosts.
 * Robolectric gives each test a new Application but keeps library statics for the whole run, so the local
 * broadcast channel would still deliver to the screens of earlier tests, and job work would go to the job
 * scheduler of an earlier test, and the route repository would keep an earlier test's database.
 */
public abstract class HostTest {
    protected LocalServer server;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        if (RouteRepository.instance != null) {
            RouteRepository.instance.dbHelper.close();
        }
        RouteRepository.instance = null;
        server = LocalServer.start(0);
        System.setProperty("app.hosts", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("app.hosts");
    }
}
