/*
 * Starts the stand-ins for the platform's servers (PlatformServer over HTTP and PresenceServer over
 * socket.io) on loopback, for running the SDK or its example by hand; not the real service.
 * Usage: StubServers [httpPort=8765] [socketPort=8766]
 */
package com.nortavo.platform.stubserver;

public final class StubServers {
    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8766;
        final PresenceServer presence = new PresenceServer(socketPort);
        presence.start();
        final PlatformServer platform = new PlatformServer(httpPort);
        platform.setSocketUrl(presence.url());
        platform.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            platform.stop();
            presence.stop();
        }));
        System.out.println("config URL (SdkConfig.primaryConfigUrl): " + platform.configUrl());
        System.out.println("socket URL: " + presence.url());
        Thread.currentThread().join();
    }
}
