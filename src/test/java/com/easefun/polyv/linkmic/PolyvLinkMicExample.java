/*
 * Drives the library once through its whole lifecycle: key pair, init, handler, room
 * authorisation, link-status query, join, local mutes, leave and destroy. Countdown latches pair
 * each asynchronous step with the callback that ends it, and the API address property is set first
 * so every client built later points at the local server.
 */
package com.easefun.polyv.linkmic;

import com.easefun.polyv.foundationsdk.net.PolyvrResponseCallback;
import com.easefun.polyv.linkmic.model.PolyvLinkMicJoinStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.liveapi.LiveApiServer;

/**
 * What an app does with the library, against the live API stand-in and the RTC stand-in, printing each
 * result. Not part of the test run: {@code mvn test -Dtest=PolyvLinkMicExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PolyvLinkMicExample {

    @Test
    public void run() throws Exception {
        // Port 0 takes a free port, read back below; the app id and secret must match the pair set
        // on the client, or the server answers 403 as the unit test shows.
        HttpServer server = LiveApiServer.start(0, "example-app", "example-secret", "example-rtc-app", "1001=open,viewer-1");
        // Set before any request, as each client reads the property when it is built.
        System.setProperty(PolyvLinkMicApiManager.API_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/");

        PolyvLinkMicClient.getInstance().setAppIdSecret("example-app", "example-secret");
        PolyvLinkMicWrapper wrapper = PolyvLinkMicWrapper.getInstance().init(RuntimeEnvironment.getApplication());
        // await gives up after five seconds without failing, so a missing event shows only as a
        // missing printed line.
        final CountDownLatch joined = new CountDownLatch(1), left = new CountDownLatch(1), status = new CountDownLatch(1);
        wrapper.addEventHandler(new PolyvLinkMicAGEventHandler() {
            @Override
            public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
                System.out.println("event: first remote video of " + uid + ", " + width + "x" + height);
            }

            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                System.out.println("event: joined channel " + channel + " as uid " + uid);
                joined.countDown();
            }

            @Override
            public void onLeaveChannel() {
                System.out.println("event: left the channel");
                left.countDown();
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                System.out.println("event: " + uid + " went offline");
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
                System.out.println("event: " + uid + " joined");
            }

            @Override
            public void onUserMuteVideo(int uid, boolean muted) {
                System.out.println("event: " + uid + " video muted " + muted);
            }

            @Override
            public void onUserMuteAudio(int uid, boolean muted) {
                System.out.println("event: " + uid + " audio muted " + muted);
            }
        });

        // Authorisation finishes in the background, and joinChannel only works once it has
        // succeeded.
        wrapper.intialConfig("1001");
        // Only onSuccess is overridden, so a failed request just logs and the latch times out.
        wrapper.getLinkStatus(new PolyvrResponseCallback<PolyvLinkMicJoinStatus>() {
            @Override
            public void onSuccess(PolyvLinkMicJoinStatus data) {
                System.out.println("link status of room 1001: " + data.getStatus() + ", viewer-1 joined: " + data.isJoin());
                status.countDown();
            }
        }, "1001", "viewer-1", false);
        status.await(5, TimeUnit.SECONDS);

        wrapper.joinChannel("1001");
        joined.await(5, TimeUnit.SECONDS);
        // Read after the join latch, so the uid matches the one the join event printed.
        System.out.println("uid " + wrapper.getLinkMicUid() + ", in the channel: " + wrapper.isJoinStatus());
        System.out.println("muteLocalAudio(true): " + wrapper.muteLocalAudio(true));
        System.out.println("muteLocalAudio(false): " + wrapper.muteLocalAudio(false));
        System.out.println("muteLocalVideo(true): " + wrapper.muteLocalVideo(true));
        System.out.println("muteLocalVideo(false): " + wrapper.muteLocalVideo(false));

        // isJoinStatus is read after onLeaveChannel, when the unit test expects it to be false.
        wrapper.leaveChannel();
        left.await(5, TimeUnit.SECONDS);
        System.out.println("in the channel: " + wrapper.isJoinStatus());
        // destroy also ends the processor thread and makes getInstance build a new wrapper.
        wrapper.destroy(null);
        server.stop(0);
    }
}
