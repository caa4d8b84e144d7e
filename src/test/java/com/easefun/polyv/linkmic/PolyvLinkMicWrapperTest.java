/*
 * Robolectric tests of the wrapper against one local HTTP server, started once for the class, and
 * the in-process RTC engine. Most tests init the singleton wrapper, authorise with intialConfig
 * and join, then check the lines a Recorder handler wrote, the log or the latest toast; a second
 * engine joined to the same channel plays the remote member. Callbacks arrive on other threads, so
 * checks poll through await, which fails after five seconds. tearDown destroys the peer and the
 * wrapper, so the next test's getInstance builds a fresh wrapper.
 */
package com.easefun.polyv.linkmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;

import com.easefun.polyv.foundationsdk.net.PolyvrResponseCallback;
import com.easefun.polyv.linkmic.model.PolyvLinkMicJoinStatus;
import com.plv.rtc.PLVARTCAudioVolumeInfo;
import com.plv.rtc.PLVARTCEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stub.liveapi.LiveApiServer;

@RunWith(RobolectricTestRunner.class)
public class PolyvLinkMicWrapperTest {
    /**
     * CHANNEL is both the room seeded on the server and the RTC channel both engines join.
     */
    private static final String APP_ID = "app-1", SECRET = "secret-1", CHANNEL = "1001";
    private static HttpServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder events = new Recorder();
    private final Recorder peerEvents = new Recorder();
    private PolyvLinkMicWrapper wrapper;
    private PLVARTCEngine peer;

    /**
     * Port 0 takes a free port; the last argument seeds what getLinkStatus reads back, status open
     * with session-1 joined.
     */
    @BeforeClass
    public static void startApi() throws Exception {
        server = LiveApiServer.start(0, APP_ID, SECRET, "rtc-app-1", CHANNEL + "=open,session-1");
        System.setProperty(PolyvLinkMicApiManager.API_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopApi() {
        server.stop(0);
    }

    /**
     * The client is a shared singleton and one test sets a wrong secret on it, so each test
     * restores the right pair.
     */
    @Before
    public void setUp() {
        PolyvLinkMicClient.getInstance().setAppIdSecret(APP_ID, SECRET);
    }

    /**
     * Either may be null if a test failed before creating it; the destroy test sets wrapper to
     * null after destroying it itself.
     */
    @After
    public void tearDown() {
        if (peer != null) {
            peer.destroy();
        }
        if (wrapper != null) {
            wrapper.destroy(null);
        }
    }

    /**
     * The processor thread is found by name, so it must be running right after init.
     */
    @Test
    public void initStartsTheProcessorThread() {
        wrapper = PolyvLinkMicWrapper.getInstance().init(context);
        assertTrue(processorThread().isAlive());
    }

    @Test
    public void intialConfigAuthorisesAndCreatesTheEngine() throws Exception {
        wrapper = PolyvLinkMicWrapper.getInstance().init(context);
        // Before authorisation no engine exists and setupLocalVideo answers -1; authorise then
        // polls until it answers 0.
        assertEquals(-1, wrapper.setupLocalVideo(new SurfaceView(context), 1, 0));
        authorise();
    }

    @Test
    public void joinChannelReachesTheHandlersAndSetsTheUid() throws Exception {
        String uid = join();
        assertEquals(uid, wrapper.getLinkMicUid());
        assertTrue(wrapper.isJoinStatus());
    }

    @Test
    public void peerEventsReachEachHandlerButNotARemovedOne() throws Exception {
        join();
        // Added and then removed before any peer event, so it must end up recording nothing.
        Recorder removed = new Recorder();
        wrapper.addEventHandler(removed);
        wrapper.removeEventHandler(removed);
        String peerUid = peerJoins();
        peer.muteLocalAudioStream(true);
        await(events.lines, "muteAudio " + peerUid + " true");
        peer.muteLocalVideoStream(true);
        await(events.lines, "muteVideo " + peerUid + " true");
        // Volume reports list only members whose audio is not muted, each at volume 0.
        assertEquals("volume [" + wrapper.getLinkMicUid() + "]", await(events.lines, "volume"));
        peer.leaveChannel();
        await(events.lines, "offline " + peerUid);
        assertTrue(removed.lines.isEmpty());
    }

    @Test
    public void localMediaReachesThePeer() throws Exception {
        String uid = join();
        peerJoins();
        SurfaceView view = new SurfaceView(context);
        // The engine decodes a first frame only while the sender's local video is enabled, so the
        // call before re-enabling adds no line and exactly one video line results.
        wrapper.enableLocalVideo(false);
        peer.setupRemoteVideo(view, 1, Integer.parseInt(uid));
        wrapper.enableLocalVideo(true);
        peer.setupRemoteVideo(view, 1, Integer.parseInt(uid));
        await(peerEvents.lines, "video " + uid);
        assertEquals(1, peerEvents.lines.stream().filter(event -> event.startsWith("video")).count());
        wrapper.switchCamera();
        // 0 is the engine's success answer; the peer then sees the mute.
        assertEquals(0, wrapper.muteLocalAudio(true));
        await(peerEvents.lines, "muteAudio " + uid + " true");
        assertEquals(0, wrapper.muteLocalVideo(true));
        await(peerEvents.lines, "muteVideo " + uid + " true");
    }

    @Test
    public void remoteVideoIsDecodedInARendererView() throws Exception {
        join();
        String peerUid = peerJoins();
        SurfaceView view = wrapper.createRendererView(context);
        assertNotNull(view);
        // 640x360 is the encoder size the peer set in peerJoins.
        wrapper.setupRemoteVideo(view, 1, Integer.parseInt(peerUid));
        await(events.lines, "video " + peerUid + " 640x360");
    }

    @Test
    public void roleSwitchesAreLogged() throws Exception {
        // Role changes reach the log only while joined and only when the role differs.
        join();
        wrapper.switchRoleToAudience();
        // 观众 is audience and 主播 is broadcaster in the handler's log text.
        await(logs("PolyvLinkMicEngineEventHandler"), "onClientRoleChanged, newRole=观众");
        wrapper.switchRoleToBroadcaster();
        await(logs("PolyvLinkMicEngineEventHandler"), "onClientRoleChanged, newRole=主播");
    }

    @Test
    public void leaveChannelReachesTheHandlersAndThePeer() throws Exception {
        String uid = join();
        peerJoins();
        wrapper.leaveChannel();
        await(events.lines, "leave");
        // The peer's handler sees the wrapper's uid go offline.
        await(peerEvents.lines, "offline " + uid);
        assertFalse(wrapper.isJoinStatus());
    }

    @Test
    public void destroyLeavesEndsTheThreadAndGivesAFreshInstance() throws Exception {
        join();
        Thread processor = processorThread();
        // destroy leaves the channel first, so the handler still gets its leave event.
        wrapper.destroy(null);
        await(events.lines, "leave");
        processor.join(5000);
        assertFalse(processor.isAlive());
        // After destroy, getInstance builds a new wrapper.
        assertNotSame(wrapper, PolyvLinkMicWrapper.getInstance());
        // Keeps tearDown from destroying it a second time.
        wrapper = null;
    }

    @Test
    public void getLinkStatusHandsTheRoomStatusToTheCallback() throws Exception {
        wrapper = PolyvLinkMicWrapper.getInstance().init(context);
        final AtomicReference<PolyvLinkMicJoinStatus> status = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        wrapper.getLinkStatus(new PolyvrResponseCallback<PolyvLinkMicJoinStatus>() {
            @Override
            public void onSuccess(PolyvLinkMicJoinStatus data) {
                status.set(data);
                done.countDown();
            }
        }, CHANNEL, "session-1", false);
        // Asserting the latch fails the test after five seconds with no reply, instead of failing
        // on a null status.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("open", status.get().getStatus());
        assertTrue(status.get().isJoin());
    }

    @Test
    public void anExpiringKeyIsRenewedWithANewOne() throws Exception {
        // With a 400 ms lifetime the engine warns of expiry at 300 ms and asks for a key at 400
        // ms; the log line shows the wrapper renewed in answer.
        System.setProperty(PLVARTCEngine.TOKEN_LIFETIME_PROPERTY, "400");
        try {
            join();
            await(logs("PLVARTCEngine"), "renewToken ");
        } finally {
            // Cleared so later joins get the one-day default again.
            System.clearProperty(PLVARTCEngine.TOKEN_LIFETIME_PROPERTY);
        }
    }

    @Test
    public void aWrongSecretToastsAtJoinAndDoesNotJoin() throws Exception {
        PolyvLinkMicClient.getInstance().setAppIdSecret(APP_ID, "wrong");
        wrapper = PolyvLinkMicWrapper.getInstance().init(context);
        wrapper.addEventHandler(events);
        wrapper.intialConfig(CHANNEL);
        // The 403 is logged as a stack trace, whose first line is the exception's class and
        // message.
        await(logs("PolyvCommonLog"), "retrofit2.adapter.rxjava2.HttpException: HTTP 403");
        wrapper.joinChannel(CHANNEL);
        // The toast is posted to the main looper, which Robolectric runs only when idled.
        shadowOf(Looper.getMainLooper()).idle();
        // 请重新登陆 asks the user to log in again.
        assertEquals("请重新登陆", ShadowToast.getTextOfLatestToast());
        assertFalse(wrapper.isJoinStatus());
        // No join event reached the handler either.
        assertTrue(events.lines.isEmpty());
    }

    @Test
    public void joinChannelRefusesAnotherChannelAndTakesAnEmptyOneForTheAuthorisedOne() throws Exception {
        wrapper = PolyvLinkMicWrapper.getInstance().init(context);
        wrapper.addEventHandler(events);
        authorise();
        // await answers the first join line, so its starting with CHANNEL shows that 1002 was
        // refused and the empty name joined CHANNEL.
        wrapper.joinChannel("1002");
        wrapper.joinChannel("");
        assertTrue(await(events.lines, "join ").startsWith("join " + CHANNEL + " "));
    }

    /** Init, add the handler, authorise and join with uid 0; answers the uid the engine gave. */
    private String join() throws Exception {
        wrapper = PolyvLinkMicWrapper.getInstance().init(context);
        wrapper.addEventHandler(events);
        authorise();
        wrapper.joinChannel(CHANNEL, 0);
        // Lines read join, channel, uid, so index 2 is the uid.
        return await(events.lines, "join " + CHANNEL + " ").split(" ")[2];
    }

    /** intialConfig, then wait for the engine that the authorisation creates. */
    private void authorise() throws Exception {
        wrapper.intialConfig(CHANNEL);
        SurfaceView view = new SurfaceView(context);
        // setupLocalVideo answers 0 only once the engine exists, so polling it shows when
        // authorisation has created one.
        await(() -> wrapper.setupLocalVideo(view, 1, 0) == 0 ? List.of("engine") : List.of(), "engine");
    }

    /** A second member of the channel, with video; answers its uid as the wrapper's handler got it. */
    private String peerJoins() throws Exception {
        // The peer uses the library's engine handler, so its events reach peerEvents through the
        // same translation as the wrapper's.
        PolyvLinkMicEngineEventHandler peerHandler = new PolyvLinkMicEngineEventHandler(new PolyvLinkMicEngineConfig());
        peerHandler.addEventHandler(peerEvents);
        peer = PLVARTCEngine.create(context, "rtc-app-1", peerHandler.rtcEventHandler);
        peer.enableVideo();
        peer.setVideoEncoderConfiguration(640, 360, 15, 0, 0);
        // uid 0 lets the engine assign one.
        peer.joinChannel("peer-key", CHANNEL, null, 0);
        // The uid is taken from the wrapper's handler, which proves the wrapper saw the peer.
        return await(events.lines, "userJoined ").split(" ")[1];
    }

    /**
     * Searches every live thread of the JVM by name; if none is running, the test fails.
     */
    private static Thread processorThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PolyvLinkMicProcessor")) {
                return thread;
            }
        }
        throw new AssertionError("no PolyvLinkMicProcessor thread");
    }

    /**
     * Rereads Robolectric's log on each call, so await sees lines logged after it started.
     */
    private static Supplier<List<String>> logs(String tag) {
        return () -> {
            List<String> messages = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                messages.add(item.msg);
            }
            return messages;
        };
    }

    private static String await(List<String> events, String prefix) throws InterruptedException {
        return await(() -> events, prefix);
    }

    /** The first item starting with the prefix, waiting 5 seconds at most. */
    private static String await(Supplier<List<String>> items, String prefix) throws InterruptedException {
        // Polls every 20 ms until five seconds pass; on timeout the error shows the items, read
        // once more.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String item : items.get()) {
                if (item.startsWith(prefix)) {
                    return item;
                }
            }
        }
        throw new AssertionError("no \"" + prefix + "\" in " + items.get());
    }

    /** The app's handler: each event as a line. */
    private static class Recorder extends PolyvLinkMicAGEventHandler {
        /**
         * Copy-on-write because callbacks append from other threads while await iterates on the
         * test thread.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void onAudioVolumeIndication(PLVARTCAudioVolumeInfo[] volumes, int totalVolume) {
            // Keeps only the uids, in report order, for example volume [10001].
            List<Integer> uids = new ArrayList<>();
            for (PLVARTCAudioVolumeInfo volume : volumes) {
                uids.add(volume.uid);
            }
            lines.add("volume " + uids);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            lines.add("video " + uid + " " + width + "x" + height);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            lines.add("join " + channel + " " + uid);
        }

        @Override
        public void onLeaveChannel() {
            lines.add("leave");
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            lines.add("offline " + uid);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            lines.add("userJoined " + uid);
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            lines.add("muteVideo " + uid + " " + muted);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            lines.add("muteAudio " + uid + " " + muted);
        }
    }
}
