/*
 * Drives the app's model against the test server from AppTestBase, and, for the header check,
 * against a local recorder HttpServer, turning each asynchronous result into a value. Tests that
 * repoint the app change the ApiStandIn.BASE_PROPERTY system property and call initManager;
 * tearDown puts the property back to the test server. await subscribes to an Observable, awaitTask
 * feeds a TaskResultListener and awaitError uses the app's ResponseSubscriber. All three wait with
 * waitFor and fail the test on the unexpected outcome.
 */
package com.milador.musicplayalong.common.appmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.milador.lib.model.api.FileDownloadListener;
import com.milador.lib.model.api.FileUploadListener;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.model.api.AbstractFileDownloader;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.sys.CountryNameByIPWork;
import com.milador.musicplayalong.common.appmodel.entity3.AppVersion;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SignInReqEntity;
import com.milador.musicplayalong.common.file.background.ImageUploadWorkerV3;
import com.milador.musicplayalong.common.util.RxUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import rx.Observable;
import server.ApiStandIn;

/**
 * The model's three ways to the server (Retrofit AppService through AppModelManager, the
 * executor/ApiWorkerV3 with the R.string.api_* paths, the OkHttp file loaders), with the app's
 * headers, the PackedData envelope, error replies and a server that can't be reached.
 */
@Config(application = GartetorApplication.class)
public class ApiRequestTest extends AppTestBase {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Restores the base URL after tests that pointed it at the recorder or at a closed port.
        // Only the property is reset here; initManager is not called again.
        System.setProperty(ApiStandIn.BASE_PROPERTY, server.url());
    }

    @Test
    public void everyPathSendsTheAppHeaders() throws Exception {
        List<Headers> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which getAddress().getPort() reads back
        // below.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the headers of every request on any path and answers each with a success
        // envelope whose data is null.
        recorder.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders());
            byte[] reply = "{\"status\":\"0\",\"data\":null,\"exception\":[],\"replaceString\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        recorder.start();
        try {
            // Points the app at the recorder and rebuilds the model manager after the property has
            // changed, then stores the token every request should carry.
            System.setProperty(ApiStandIn.BASE_PROPERTY, "http://127.0.0.1:" + recorder.getAddress().getPort() + "/");
            AppModelManager.initManager(app);
            SharedPrefManager.shared().setTokenId("token-1");

            // Makes one request by each of the three ways: the Retrofit call,
            // syncPrepareMusicFiles and the avatar upload. Each must send exactly one request for
            // the count of 3 below to hold.
            await(AppModelManager.shared().checkAppUpgrade());
            ProductHelper.obtain(app).syncPrepareMusicFiles("101", ProductV3.TYPE_SINGLE);
            uploadAvatar(new CopyOnWriteArrayList<>());

            assertEquals(3, seen.size());
            for (Headers h : seen) {
                assertEquals("token-1", h.getFirst("AccessToken"));
                assertNotNull(h.getFirst("AppType"));
                assertEquals(AppUtils.getCountryCode(), h.getFirst("Accept-Language"));
            }
            // Only the first two requests are checked for the AppType value and AppVersion; the
            // third, the upload, is checked above only for having an AppType.
            for (Headers h : seen.subList(0, 2)) {
                assertEquals(app.getString(R.string.api_header_app_type), h.getFirst("AppType"));
                assertEquals(AppUtils.getAppVerNumberField(app), h.getFirst("AppVersion"));
            }
        } finally {
            recorder.stop(0);
        }
    }

    @Test
    public void retrofitCallReturnsTheEnvelopeData() {
        // A token the server issues for member 100001, stored as the signed-in one.
        SharedPrefManager.shared().setTokenId(server.token("100001"));

        PackedData<GartetorUser> reply = await(AppModelManager.shared().asyncFetchUser());

        assertTrue(reply.isSuccessful());
        assertEquals("Amy", reply.getData().getNickName());
        // the server sees the app's version and tells it to upgrade
        AppVersion version = await(AppModelManager.shared().checkAppUpgrade()).getData();
        assertTrue(version.needToUpgrade());
    }

    @Test
    public void anotherMembersPageLeavesTheSignedInUserAlone() {
        String token = server.token("100001");
        SharedPrefManager.shared().setTokenId(token);
        // Fetches the signed-in member's own profile first, so the stored user id checked below
        // comes from it before member 100003 is fetched.
        await(AppModelManager.shared().asyncFetchUser());

        PackedData<GartetorUser> cleo = await(AppModelManager.shared().asyncFetchUser("100003"));

        assertEquals("Cleo", cleo.getData().getNickName());
        assertEquals(token, SharedPrefManager.shared().getTokenId());
        assertEquals("100001", SharedPrefManager.shared().getUserId());
    }

    @Test
    public void reportedMissionLogsAreNotReportedAgain() {
        SharedPrefManager.shared().setTokenId(server.token("100001"));
        // A one-minute play record written straight to the database, ready to be reported.
        MissionLog play = new MissionLog();
        play.setId("101");
        play.setType(3);
        play.setStartTime(System.currentTimeMillis() - 60000);
        play.setEndTime(System.currentTimeMillis());
        GartetorDBHelper.getDatabaseHelper(app).getMissionLogDao().create(play);

        // The stored record is the only one ready; once it is reported, the second read finds
        // none.
        List<MissionLog> logs = awaitTask(l -> AppModelManager.shared().getReady2ReportMissionLog(l));
        assertEquals(1, logs.size());
        assertTrue(await(AppModelManager.shared().startReportingMissionLog(logs)).isSuccessful());

        logs = awaitTask(l -> AppModelManager.shared().getReady2ReportMissionLog(l));
        assertTrue(logs.isEmpty());
    }

    @Test
    public void executorCallUsesTheApiPathString() throws Exception {
        // Runs through countryByIp, the ApiWorkerV3 path with R.string.api_sys_country_by_ip; the
        // expected name is what the test server answers.
        assertEquals("Taiwan", countryByIp());
    }

    @Test
    public void fileLoadersDownloadAndUpload() throws Exception {
        SharedPrefManager.shared().setTokenId(server.token("100001"));
        // Asks the server for product 101's files; the zip URL it returns is the one the download
        // endpoint accepts, unlike the bare path in the refused-zip test.
        MusicFiles files = ProductHelper.obtain(app).syncPrepareMusicFiles("101", ProductV3.TYPE_SINGLE);
        File zip = new File(app.getCacheDir(), "101.zip");
        // A single-element array, so the anonymous listener can write the failure back.
        final Throwable[] failure = new Throwable[1];
        RestAPIConfig config = new RestAPIConfig.APIConfigBuilder()
                .setUrl(files.getZip())
                .setTargetFile(zip.getAbsolutePath())
                .create();
        AbstractFileDownloader.obtainFileDownloader(app).downloadFile(config, new FileDownloadListener() {
            @Override public void onDownloadStart(String url, long size) { }
            @Override public void onDownloading(String url, long downloaded, long size) { }
            @Override public void onDownloadFinished(String url, String file) { }
            @Override public void onDownloadFail(String url, Throwable e) { failure[0] = e; }
            @Override public void onDownloadCanceled(String url) { }
        });
        // Checked right after downloadFile returns, so the test relies on the listener having been
        // called before it returns.
        assertNull(failure[0]);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // More than four bytes, starting with the ZIP signature "PK".
        assertTrue(bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K');

        List<GartetorImage> uploaded = new CopyOnWriteArrayList<>();
        uploadAvatar(uploaded);
        assertEquals(1, uploaded.size());
        // The image URL lies under the test server's base, so the upload reached it and the reply
        // was read.
        assertTrue(uploaded.get(0).getImageUrl().startsWith(server.url()));
    }

    @Test
    public void aZipTheServerRefusesIsAFailedDownload() throws Exception {
        // without the key a download endpoint hands out, the server answers 404
        File zip = new File(app.getCacheDir(), "101.zip");
        final Throwable[] failure = new Throwable[1];
        final String[] finished = new String[1];
        RestAPIConfig config = new RestAPIConfig.APIConfigBuilder()
                .setUrl(server.url() + "files/zip/101.zip")
                .setTargetFile(zip.getAbsolutePath())
                .create();
        AbstractFileDownloader.obtainFileDownloader(app).downloadFile(config, new FileDownloadListener() {
            @Override public void onDownloadStart(String url, long size) { }
            @Override public void onDownloading(String url, long downloaded, long size) { }
            @Override public void onDownloadFinished(String url, String file) { finished[0] = file; }
            @Override public void onDownloadFail(String url, Throwable e) { failure[0] = e; }
            @Override public void onDownloadCanceled(String url) { }
        });
        // A refused download is reported only as a failure, with no finished file.
        assertNotNull(failure[0]);
        assertNull(finished[0]);
    }

    @Test
    public void errorReplyReachesTheCallerAsTheLocalMessage() throws Exception {
        AppModelHelper.appModelHelper(app).syncFeatchSystemDataSet();
        SignInReqEntity entity = new SignInReqEntity(app);
        entity.setLoginType(SignInReqEntity.TYPE_EMAIL);
        SignInReqEntity.EmailBean email = new SignInReqEntity.EmailBean();
        email.setEmail("amy@example.com");
        email.setPassword("not-her-password");
        entity.setEmail(email);

        // awaitError fails the test if the wrong password yields a reply instead of an error.
        Throwable error = awaitError(AppModelManager.shared().signIn(entity));

        assertEquals("Wrong password.", error.getMessage());
        // the right password, DES-encrypted as the app sends it, signs in
        email.setPassword("amy-pass-1");
        // The same entity is sent again with only the password changed.
        PackedData<GartetorUser> signedIn = await(AppModelManager.shared().signIn(entity));
        assertEquals("Amy", signedIn.getData().getNickName());
    }

    @Test
    public void unreachableServerReachesTheErrorPaths() throws Exception {
        int port;
        // Binds a free port and closes the socket at once, so the base URL below names a local
        // port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty(ApiStandIn.BASE_PROPERTY, "http://127.0.0.1:" + port + "/");
        AppModelManager.initManager(app);
        // Checks that the URL the app uses is the new base after initManager.
        assertEquals("http://127.0.0.1:" + port + "/", MusicPlayAlongAPIServer.URL(app));

        // The Retrofit path must reach ResponseSubscriber's error callback.
        assertNotNull(awaitError(AppModelManager.shared().asyncFetchUser()));
        try {
            countryByIp();
            fail("no error from an unreachable server");
        } catch (MusicPlayAlongAPIException expected) {
            // The executor path throws MusicPlayAlongAPIException with a positive error code
            // instead of returning.
            assertTrue(expected.getErrorCode() > 0);
        }
    }

    private String countryByIp() throws Exception {
        // Builds a worker for the country-by-IP path with CountryNameByIPWork; call() returns its
        // result on the calling thread.
        ApiWorkerV3.Builder<String> builder = new ApiWorkerV3.Builder<>(app);
        builder.setApiId(R.string.api_sys_country_by_ip).setApiWork(new CountryNameByIPWork());
        return builder.build().call();
    }

    private void uploadAvatar(final List<GartetorImage> uploaded) throws Exception {
        // A file holding only the PNG signature and no image data, used as the upload's source.
        File picture = new File(app.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        ImageUploadWorkerV3 work = new ImageUploadWorkerV3(app);
        work.setApiId(R.string.api_usr_upload_avatar);
        work.setTokenId(SharedPrefManager.shared().getTokenId());
        work.setSrcFile(Uri.fromFile(picture));
        work.setDestFile(new File(app.getCacheDir(), "avatar-small.jpg").getAbsolutePath());
        work.setDestFileSize(500);
        work.setUploadListener(new FileUploadListener<PackedData<GartetorImage>>() {
            @Override public void beforeUpload(File file, String url) { }
            @Override public void onStart(File file, long size, int blockSize) { }
            @Override public void onTransfer(long size, long done) { }
            @Override public void onSuccess(File file, long size, PackedData<GartetorImage> result) {
                // Only a reply with data is recorded, and onFail is ignored, so a failed upload
                // shows up as an empty list, which fileLoadersDownloadAndUpload checks.
                if (result != null && result.getData() != null) uploaded.add(result.getData());
            }
            @Override public void onFail(File file, long size, Throwable e) { }
        });
        // Callers check the list right after, relying on the listener having run by the time
        // call() returns.
        work.call();
    }

    /** Subscribes as the screens do and waits on the main looper for the reply. */
    private <T> PackedData<T> await(Observable<PackedData<T>> observable) {
        // got[0] holds the reply and got[1] the error; whichever arrives first ends the wait.
        final Object[] got = new Object[2];
        observable.subscribe(reply -> got[0] = reply, error -> got[1] = error);
        waitFor(() -> got[0] != null || got[1] != null);
        // An error becomes an AssertionError that carries it as the cause.
        if (got[1] != null) throw new AssertionError((Throwable) got[1]);
        @SuppressWarnings("unchecked") PackedData<T> reply = (PackedData<T>) got[0];
        return reply;
    }

    /** Queues a task of the model and waits on the main looper for its result. */
    private <T> T awaitTask(Consumer<TaskResultListener<T>> start) {
        // got[2] marks completion separately from the result in got[0], so a task that completes
        // with null still ends the wait and returns null.
        final Object[] got = new Object[3];
        start.accept(new TaskResultListener<T>() {
            @Override public void onCompleted(String tag, T result) { got[0] = result; got[2] = true; }
            @Override public void onException(MusicPlayAlongTask<T> task, MusicPlayAlongManager m, Throwable e) { got[1] = e; }
        });
        waitFor(() -> got[2] != null || got[1] != null);
        if (got[1] != null) throw new AssertionError((Throwable) got[1]);
        @SuppressWarnings("unchecked") T result = (T) got[0];
        return result;
    }

    /** Subscribes with the app's ResponseSubscriber and returns what reaches its error path. */
    private <T> Throwable awaitError(Observable<PackedData<T>> observable) {
        final Object[] got = new Object[2];
        observable.subscribe(new RxUtils.ResponseSubscriber<T>(app) {
            // Null data is stored as an empty string, so a reply without data still ends the wait
            // and fails the assert below.
            @Override public void onResponseNext(T data) { got[0] = data == null ? "" : data; }
            @Override public void onResponseError(Throwable e) { got[1] = e; }
        });
        waitFor(() -> got[0] != null || got[1] != null);
        assertNull("a reply instead of an error: " + got[0], got[0]);
        return (Throwable) got[1];
    }
}
