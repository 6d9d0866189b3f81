package aai.telemetry;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ai.advance.event.RuntimeInfo;
import constants.EventType;
import constants.Formats;
import device.DeviceUtil;
import dispatch.UploadTask;
import cpu.CpuFileFilter;
import jobs.TaskRunnable;
import storage.FileStore;
import support.DeviceInfo;
import track.Session;

/**
 * An abstract tracker class
 */
public abstract class TrackerBase {

    /**
     * Reset to 0 on each sessionStart.
     */
    AtomicInteger eventCounter = new AtomicInteger(0);

    private Session currentSession;
    private Context appContext;

    ScheduledExecutorService scheduler;
    ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * True while uploadCachedEvents runs. flushIfNeeded skips non-forced uploads while it is set.
     */
    final AtomicBoolean uploading;

    /**
     * A null context leaves appContext null.
     */
    public TrackerBase(Context context) {
        this.scheduler = Executors.newScheduledThreadPool(1);
        // Retrieve application context to prevent potential memory leak from activity
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }
        this.uploading = new AtomicBoolean(false);
    }

    /**
     * The minimum files required for a pending files flush trigger
     *
     * @return a non 0 integer value
     */
    public abstract int getMinFilesForUploadTrigger();

    /**
     * Whether ignore verify certificate.
     *
     * @return true if you would like to ignore certificate verification, false otherwise
     */
    public abstract boolean isIgnoreCertificateVerify();

    /**
     * The certificate pinning public key string
     *
     * @return the certificate pinning public key
     */
    public abstract String getCertPinningPublicKey();

    /**
     * The http header for file upload http request
     *
     * @return http header.
     */
    public abstract Map getHttpHeaders();

    /**
     * Whether close monitor
     *
     * @return true if monitor should close, false otherwise
     */
    public abstract boolean shouldCloseMonitor();

    /**
     * Install custom Exception handler so that uncaught exception can be monitor.
     */
    public abstract void installExceptionHandler();

    public Context getApplicationContext() {
        return this.appContext;
    }

    /**
     * Does nothing when fewer files than getMinFilesForUploadTrigger are stored. Example: a
     * minimum of 5 with 3 files stored means no upload. The file list is read again under the lock
     * before uploading.
     */
    public static void uploadCachedEvents(TrackerBase monitor) {

        monitor.uploading.set(true);

        EventType type = EventType.MIXED_EVENT;

        File[] savedFiles = FileStore.listFiles(type, monitor.appContext);
        if (savedFiles == null || savedFiles.length < monitor.getMinFilesForUploadTrigger()) {
            monitor.uploading.set(false);
            return;
        }

        Map headers = monitor.getHttpHeaders();
        boolean ignoreCert = monitor.isIgnoreCertificateVerify();
        String certKey = monitor.getCertPinningPublicKey();
        Context context = monitor.appContext;

        ConcurrentHashMap<EventType, Lock> map = FileStore.locks;
        Lock lock;

        // The per-type lock is created under the map's monitor, so two callers cannot each create
        // a separate lock for the same type.
        synchronized (map) {
            lock = map.get(type);
            if (lock == null) {
                lock = new ReentrantLock();
                map.put(type, lock);
            }
        }
        lock.lock();

        try {
            File[] files = FileStore.listFiles(type, context);
            if (files != null && files.length != 0) {
                // Upload in batches of 100 files
                for (int i = 0; i < files.length; i += 100) {
                    // Example: 250 files go out as 0–99, 100–199 and 200–249.
                    int end = Math.min(i + 100, files.length);
                    File[] subFiles = Arrays.copyOfRange(files, i, end);
                    byte[] payload = FileStore.pack(subFiles);
                    // A batch that cannot be packed is deleted. A batch whose upload fails keeps
                    // its files for the next run.
                    if (payload == null) {
                        for (File file : subFiles) {
                            file.delete();
                        }
                    } else {
                        boolean result = FileStore.upload(payload, type.uploadUrl, headers, certKey);
                        if (result) {
                            for (File file : subFiles) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            lock.unlock();
        }
        monitor.uploading.set(false);
    }

    /**
     * Make current session copy and return
     *
     * @return a copy if current session object
     */
    public Session getCurrentSessionCopy() {
        return Session.copy(this.currentSession);
    }

    /**
     * Get current session
     *
     * @return current session object
     */
    public Session getCurrentSession() {
        return this.currentSession;
    }

    /**
     * Start a SDK user session.
     * Files in storage which was not uploaded will be uploaded later if session started before.
     *
     * @param config the config object for session initialization
     */
    public Session sessionStart(SessionInfo config) {
        // All five fields must be non-empty. Otherwise null is returned and the current session is
        // left unchanged.
        if (config == null || TextUtils.isEmpty(config.deviceId) || TextUtils.isEmpty(config.customerId)
                || TextUtils.isEmpty(config.sdkChannel) || TextUtils.isEmpty(config.buildVersion)
                || TextUtils.isEmpty(config.sessionId)
        ) {
            return null;
        }

        installExceptionHandler();

        if (shouldCloseMonitor()) {
            // A closed monitor still gets a session, so getCurrentSession is not null. No device
            // info is sent and no periodic task is scheduled.
            this.currentSession = new Session(config.sessionId);
            return currentSession;
        }

        try {
            // sessionFinish shuts the scheduler down. A new one is created here so a later session
            // can start, and a scheduler still running from an earlier session is shut down, so
            // its periodic task does not run beside the new one.
            scheduler.shutdown();
            scheduler = Executors.newScheduledThreadPool(1);

            CountDownLatch countDownLatch = new CountDownLatch(1);
            scheduler.submit(new TrackingTask((TelemetryTracker) this, config, countDownLatch, 1));
            try {
                // Waits at most 5 seconds for the device info send. On timeout the session starts
                // anyway.
                countDownLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }

            // Runs at once, then again 3 seconds after each run ends, until the scheduler is shut
            // down.
            scheduler.scheduleWithFixedDelay(new TaskRunnable(9, this), 0, 3, TimeUnit.SECONDS);
        } catch (Exception ignore) {
        }
        // Set even if scheduling threw, because that exception is ignored above.
        currentSession = new Session(config.sessionId);
        this.eventCounter.set(0);
        return currentSession;
    }


    /**
     * A forced call always queues an upload. Otherwise an upload is queued only when none is
     * running.
     */
    public void flushIfNeeded(boolean force) {
        if ((!this.shouldCloseMonitor())) {
            if (force) {
                this.uploadPending();
            } else if (!this.uploading.get()) {
                this.uploadPending();
            }
        }
    }

    /**
     * Upload pending files if any in storage
     */
    public final void uploadPending() {
        if (shouldCloseMonitor()) return;

        // Runs on the cached pool rather than the scheduler, so it still works after sessionFinish
        // shuts the scheduler down.
        this.executor.submit(new UploadTask(6, this));
    }

    /**
     * Uploads one file immediately, without the shared lock or the minimum file count. The file is
     * deleted only after a successful upload.
     */
    public void uploadFile(File crashFile) {
        if (shouldCloseMonitor()) return;
        EventType type = EventType.MIXED_EVENT;
        Map headers = this.getHttpHeaders();
        boolean ignoreCert = this.isIgnoreCertificateVerify();
        String certKey = this.getCertPinningPublicKey();
        if (crashFile != null) {
            try {
                byte[] payload = FileStore.pack(new File[]{crashFile});
                boolean uploaded = FileStore.upload(payload, type.uploadUrl, headers, certKey);
                if (uploaded) {
                    crashFile.delete();
                }
            } catch (Exception ignore) {
            }
        }
    }

    public void sessionFinish() {
        if (!shouldCloseMonitor()) {
            // The upload is queued before the scheduler stops. It runs on executor, which
            // sessionFinish leaves open.
            uploadPending();
            try {
                scheduler.shutdown();
            } catch (Exception ignore) {
            }

        }
    }

    public static void sendSessionStart(TelemetryTracker monitor, SessionInfo config, CountDownLatch countDownLatch) {
        try {
            // Get device info
            DeviceInfo deviceInfo = new DeviceInfo(((TrackerBase) monitor).appContext, false);
            // String.valueOf turns null config fields into "null".
            String deviceId = String.valueOf(config.deviceId);
            int code = config.code;
            // A code of 0 is treated as 1 before it is turned into a name.
            String codeName = Formats.toName(code == 0 ? 1 : code);
            String custId = String.valueOf(config.customerId);
            String packageName = String.valueOf(((TrackerBase) monitor).appContext.getPackageName());
            String buildVersion = String.valueOf(config.buildVersion);
            String hostName = String.valueOf(config.hostName);
            String sdkChannel = String.valueOf(config.sdkChannel);
            // Get device cpu count
            int cpuCount = 0;
            try {
                // If the directory cannot be listed, listFiles returns null, and cpuCount stays 0.
                cpuCount = new File("/sys/devices/system/cpu/").listFiles(new CpuFileFilter()).length;
            } catch (Exception ignored) {
            }
            // Get total memory
            double totalMemoryMb = deviceInfo.getTotalMemory();
            int sdkInt = Build.VERSION.SDK_INT;
            boolean canPass = config.canPass;
            String platform = String.valueOf(config.platform);
            String region = String.valueOf(config.region);
            String language = String.valueOf(config.language);
            String disk = String.valueOf(config.disk);
            String deviceValue = DeviceUtil.getInfo();
            String deviceValueCopy = DeviceUtil.getInfo();
            String identifier = deviceInfo.getIdentifier();
            Context context = deviceInfo.context;

            // -1 is sent when the package info cannot be read.
            int versionCode = -1;
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception ignored) {
            }
            AAITelemetryJNI.ooooooooo(deviceId, codeName, custId, packageName, buildVersion, hostName, sdkChannel, cpuCount, totalMemoryMb, sdkInt, canPass, platform, region, language, disk, deviceValue, deviceValueCopy, identifier, String.valueOf(versionCode), RuntimeInfo.current().toString(), "6.0.10", "1.4.5");
        } catch (Exception ignore) {
        } finally {
            // Always counted down, so a failure here never makes sessionStart wait the full 5
            // seconds.
            countDownLatch.countDown();
        }
    }
}
