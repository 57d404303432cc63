/*
 * Singleton scheduler that loads AssetRequest jobs on background threads and hands each response
 * to the targets attached to the job. schedule merges a request into an equal job that is running
 * or queued and not yet done; otherwise it queues the request and starts a dispatcher thread if
 * none exists. The dispatcher in run first starts workers for cached jobs with an active target,
 * then fills up to 10 running workers from the rest. Each JobWorker loads its job, executes and
 * cancels every target, and removes itself from runningWorkers. init must be called before any
 * submit, because submit goes through getInstance.
 */
package storage;

import android.content.Context;

import app.asset.AssetRequest;
import app.asset.ByteArrayAssetRequest;
import app.asset.FileAssetRequest;
import app.asset.HttpAssetRequest;
import app.asset.InputStreamAssetRequest;
import app.asset.JobCallback;
import app.image.AssetTarget;
import app.image.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JobExecutor implements Runnable {

    private static JobExecutor instance;
    /**
     * Maps directoryKey strings to absolute directory paths. putDirectory fills it, and
     * clearStorage and trimStorage read it; being static, it keeps entries across repeated init
     * calls.
     */
    private static final Map<String, String> storageDirs = new HashMap();
    /**
     * The request types whose classes init loads and whose registered storage clearAll wipes.
     */
    private final static Class<?>[] assetClasses;
    /**
     * Guarded by its own monitor in push, takeNext and findQueued. takeNext pops from the front,
     * so jobs fall back to first-in, first-out order.
     */
    private final Deque<AssetRequest> jobQueue;
    private final class JobWorker implements Runnable {

        AssetRequest job;

        private JobWorker() {
        }

        /**
         * Uses labeled blocks: break loaded on success moves on to delivery, and break processed
         * after an interrupt skips delivery. Both paths end by removing this worker from
         * runningWorkers.
         */
        private void work() {
            Thread progressPoller = null;
            // A poller is created only when the job has a listener. It stops once the job is done
            // or when it is interrupted below.
            if (job.listener != null) {
                progressPoller = new Thread(new ProgressPoller(job, job.listener));
            }

            AssetResponse response;
            processed:
            {
                loaded:
                {
                    try {
                        new StringBuilder().append("Job running: ").append(job.toString());
                        // The attempt is counted before loading, so canRetry sees a count that
                        // includes this try.
                        ++job.attempts;
                        if (progressPoller != null) {
                            progressPoller.start();
                        }

                        response = job.load();
                        break loaded;
                    } catch (InterruptedException e) {
                        new StringBuilder().append("Job interrupted: ").append(job.toString());
                        if (progressPoller != null) {
                            progressPoller.interrupt();
                        }

                        // An interrupted job that can still retry goes back into the queue;
                        // otherwise finishJob cancels its targets and notifies its listener.
                        if (job.canRetry()) {
                            try {
                                // Waits 2 seconds before requeueing. push only queues, so a
                                // dispatcher thread is started here if none is running.
                                Thread.sleep(2000L);
                            } catch (InterruptedException ignored) {
                                ;
                            }

                            push(job);
                            synchronized (JobExecutor.this) {
                                if (thread == null) {
                                    thread = new Thread(JobExecutor.this);
                                    thread.start();
                                }
                            }
                        } else {
                            new StringBuilder().append("Job aborted: ").append(job.toString());
                            JobExecutor.finishJob(job);
                        }
                    }

                    break processed;
                }

                Collection targets;
                // done is set and the targets are copied under the job's lock, the same lock
                // schedule takes before attaching a target. From then on, schedule no longer
                // merges into this job, and delivery works on a copy that cannot change underneath
                // it.
                synchronized (job.lock) {
                    job.setDone(true);
                    targets = new ArrayList(job.targets);
                }

                // A null response from load is treated as an aborted job.
                if (response == null) {
                    new StringBuilder().append("Job aborted: ").append(job.toString());
                    JobExecutor.finishJob(job);
                } else {
                    Iterator iterator = targets.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            if (progressPoller != null) {
                                progressPoller.interrupt();
                            }

                            // The job's own callback runs once, after every target has been
                            // handled.
                            JobCallback callback = job.asset;
                            if (callback != null) {
                                callback.onJobFinished(job);
                            }

                            new StringBuilder().append("Job completed: ").append(job.toString());
                            break;
                        }

                        AssetTarget target = (AssetTarget) iterator.next();
                        // Each target is executed and then cancelled; submitAndWait polls the
                        // cancelled flag to know delivery is over.
                        target.execute(response);
                        target.cancel();
                    }
                }
            }

            synchronized (runningWorkers) {
                runningWorkers.remove(this);
            }
        }

        /**
         * A load or a target that throws ends the job as an aborted one: its targets are let go
         * and its worker gives up its slot, so nothing waits on it for ever.
         */
        public final void run() {
            try {
                work();
            } catch (RuntimeException failed) {
                job.setDone(true);
                JobExecutor.finishJob(job);
                synchronized (runningWorkers) {
                    runningWorkers.remove(this);
                }
            }
        }
    }
    /**
     * Holds the application context rather than the one passed in, so an activity given to init is
     * not retained.
     */
    private Context context;
    /**
     * The dispatcher thread, or null when none is running. It is checked and set under this
     * object's monitor by schedule, the retry path and the end of run.
     */
    private Thread thread;
    /**
     * Workers whose jobs are in progress, guarded by its own monitor. findRunning searches it, and
     * run and newWorker compare its size against 10.
     */
    private final List<JobExecutor.JobWorker> runningWorkers = new ArrayList<>();
    /**
     * Appended to the app's files directory to form both the internal and the external storage
     * root.
     */
    private String pathSuffix;


    private JobExecutor(Context context, String pathSuffix) {
        this.jobQueue = new LinkedList();
        this.thread = null;
        this.context = context.getApplicationContext();
        this.pathSuffix = pathSuffix;
        // Registers the bare storage roots under JobExecutor's own class, with no subfolder.
        this.registerDirectories(JobExecutor.class, "");
    }

    /**
     * Replaces any earlier instance. Class.forName loads and initializes each asset class, running
     * its static initializer; a ClassNotFoundException is swallowed.
     */
    public static void init(Context context, String pathSuffix) {
        instance = new JobExecutor(context, pathSuffix);
        Class[] classes = assetClasses;
        int count = classes.length;

        for (int i = 0; i < count; ++i) {
            Class clazz = classes[i];

            try {
                Class.forName(clazz.getCanonicalName());
            } catch (ClassNotFoundException e) {
                e.toString();
            }
        }

    }

    public final String getInternalPath() {
        return context.getFilesDir().getAbsolutePath() + pathSuffix;
    }

    /**
     * Returns null when getExternalFilesDir gives null, and also when the call throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getExternalPath() {
        String path = null;

        try {
            File filesDir = context.getExternalFilesDir((String) null);
            if (filesDir != null) {
                path = filesDir.getAbsolutePath() + pathSuffix;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            ;
        }

        return path;
    }

    /**
     * Deletes every file, whatever its age, in both the external and the internal directory
     * registered for each asset class. A class with no registered directory is passed over by
     * clearStorage.
     */
    public static void clearAll() {
        Class[] classes = assetClasses;
        int count = classes.length;

        for (int i = 0; i < count; ++i) {
            Class clazz = classes[i];
            clearStorage(clazz, true);
            clearStorage(clazz, false);
        }

    }

    public final void registerDirectories(Class<?> assetClass, String subFolder) {
        String pathToSave = this.getExternalPath();
        if (pathToSave != null) {
            putDirectory(assetClass, true, pathToSave + subFolder);
        }

        pathToSave = this.getInternalPath();
        if (pathToSave != null) {
            putDirectory(assetClass, false, pathToSave + subFolder);
        }

    }

    private static void putDirectory(Class<?> assetClass, boolean external, String pathToSave) {
        new StringBuilder().append("Register storage path ").append(pathToSave).append(" (").append(external ? "external" : "internal").append(") for class ").append(assetClass.getSimpleName());
        File dir = new File(pathToSave);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Directories are keyed by class hash code and storage kind, e.g. a class hashing to 123
        // gets "123:true" for external and "123:false" for internal.
        storageDirs.put(directoryKey(assetClass, external), pathToSave);
    }

    private static String directoryKey(Class<?> assetClass, boolean external) {
        return assetClass.hashCode() + ":" + external;
    }

    public synchronized static JobExecutor getInstance() {
        return instance;
    }

    /**
     * Calls submit(request, noOpTarget()).
     */
    public static void submit(AssetRequest request) {
        submit(request, ImageLoader.noOpTarget());
    }

    public static void submit(AssetRequest request, AssetTarget target) {
        getInstance().schedule(request, target);
    }

    public static void submitAndWait(AssetRequest request) {
        submitAndWait(request, ImageLoader.noOpTarget());
    }

    /**
     * Polls every 50 ms until the request is done and the target is cancelled. A worker brings
     * that about after delivery, and finishJob does it on abort. Interrupts are swallowed, so this
     * blocks until both flags are set. A null request returns at once.
     */
    public static void submitAndWait(AssetRequest request, AssetTarget target) {
        submit(request, target);

        if (request != null) {
            while (!request.done || !target.cancelled) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }

    }

    /**
     * The whole lookup and enqueue runs under this object's monitor, so two concurrent calls with
     * equal requests cannot both queue a job. A match that is already done does not absorb the new
     * target, and the request is queued afresh.
     */
    private void schedule(AssetRequest job, AssetTarget target) {
        scheduled:
        {
            synchronized (this) {
                if (job != null) {
                    AssetRequest jobInProgress = this.findRunning(job);
                    if (jobInProgress == null) {
                        jobInProgress = this.findQueued(job);
                    }

                    // a matching job that is still pending takes over the new target
                    if (jobInProgress != null) {
                        synchronized (jobInProgress.lock) {
                            if (!jobInProgress.done) {
                                jobInProgress.addTarget(target);
                                jobInProgress.addChild(job);
                                break scheduled;
                            }
                        }
                    }

                    // Clearing done lets a request object that finished earlier be queued again,
                    // and keeps its poller and submitAndWait waiting until it completes.
                    job.setDone(false);
                    job.addTarget(target);
                    this.push(job);
                    synchronized (this) {
                        if (this.thread == null) {
                            this.thread = new Thread(this);
                            this.thread.start();
                        }
                    }
                }

            }
        }
    }

    private synchronized boolean hasQueuedJobs() {
        return !this.jobQueue.isEmpty();
    }

    private void push(AssetRequest AssetRequest) {
        synchronized (this.jobQueue) {
            this.jobQueue.add(AssetRequest);
        }
    }

    /**
     * The first pass returns a job that has an active target and is cached; with cacheOnly set, it
     * returns null if there is no such job. Otherwise the second pass returns the first job with
     * an active target, and if none has one, the head of the queue is popped.
     */
    private synchronized AssetRequest takeNext(boolean cacheOnly) {

        synchronized (this.jobQueue) {
            Iterator iterator = this.jobQueue.iterator();

            while (iterator.hasNext()) {
                AssetRequest job = (AssetRequest) iterator.next();
                if (job.hasActiveTarget() && job.isCached()) {
                    // Removing while iterating is acceptable here only because the method returns
                    // at once and the iterator is never advanced again.
                    this.jobQueue.remove(job);
                    return job;
                }
            }

            if (cacheOnly) {
                return null;
            } else {
                iterator = this.jobQueue.iterator();

                AssetRequest assetRequest;
                do {
                    if (!iterator.hasNext()) {
                        return (AssetRequest) this.jobQueue.pop();
                    }

                    assetRequest = (AssetRequest) iterator.next();
                } while (!assetRequest.hasActiveTarget());

                this.jobQueue.remove(assetRequest);
                return assetRequest;
            }
        }
    }

    public void run() {
        while (this.hasQueuedJobs()) {
            AssetRequest assetrequest;
            // Cached jobs get workers without waiting for a free slot, because newWorker(false)
            // never blocks. They can therefore push runningWorkers past 10.
            for (assetrequest = takeNext(true); assetrequest != null; assetrequest = takeNext(true)) {
                startWorker(newWorker(false), assetrequest);
            }

            // Uncached jobs are started only while fewer than 10 workers run, and newWorker(true)
            // also waits for a slot.
            while (runningWorkers.size() < 10 && !jobQueue.isEmpty()) {
                assetrequest = takeNext(false);
                if (assetrequest == null) {
                    break;
                }

                // loading jobs without an active target are dropped
                if (!assetrequest.hasActiveTarget() && assetrequest.loading) {
                    continue;
                }

                startWorker(newWorker(true), assetrequest);
            }

            // The pause applies only while jobs are still queued, e.g. when all 10 slots are busy.
            if (!this.jobQueue.isEmpty()) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }

        // Cleared under this lock so that schedule starts a new dispatcher after this one exits. A
        // job that schedule queued between the loop's last check and this lock found this thread
        // still set, so it is picked up here.
        synchronized (this) {
            thread = null;
            if (hasQueuedJobs()) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }


    /**
     * Used when a job ends without delivery. Cancelling every non-null target releases
     * submitAndWait, and the listener is told through onAssetLoaded.
     */
    private static void finishJob(AssetRequest job) {
        Iterator iterator = job.targets.iterator();

        while (iterator.hasNext()) {
            AssetTarget target = (AssetTarget) iterator.next();
            if (target != null) {
                target.cancel();
            }
        }

        if (job.listener != null) {
            job.listener.onAssetLoaded(job);
        }

    }

    /**
     * Returns the first queued job equal to the request by equals, or null.
     */
    private AssetRequest findQueued(AssetRequest request) {
        synchronized (this.jobQueue) {
            Iterator iterator = this.jobQueue.iterator();

            AssetRequest job;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                job = (AssetRequest) iterator.next();
            } while (!request.equals(job));

            return job;
        }
    }

    /**
     * Matches the job of each running worker by equals; schedule checks this before the queue.
     */
    private AssetRequest findRunning(AssetRequest request) {

        synchronized (this.runningWorkers) {
            for (JobWorker worker : runningWorkers) {
                if (worker.job.equals(request)) {
                    return worker.job;
                }
            }
        }

        return null;
    }


    /**
     * Age -1 with silent errors deletes every file in the registered directory; failures are
     * ignored.
     */
    public static void clearStorage(Class<?> assetClass, boolean external) {
        String dirname = (String) storageDirs.get(directoryKey(assetClass, external));
        if (dirname == null) {
            new StringBuilder().append("Could not find directory for asset type ").append(assetClass.getSimpleName());
        } else {
            try {
                FileUtils.deleteOldFiles(new File(dirname), -1, true);
            } catch (IOException e) {
                ;
            }

        }
    }

    /**
     * Deletes files last modified more than 21 days ago, except those marked with "_keep";
     * failures are ignored.
     */
    public static void trimStorage(Class<?> assetClass, boolean external) {
        String dirname = (String) storageDirs.get(directoryKey(assetClass, external));
        if (dirname == null) {
            new StringBuilder().append("Could not find directory for asset type ").append(assetClass.getSimpleName());
        } else {
            try {
                FileUtils.deleteOldFiles(new File(dirname), 21, true);
            } catch (IOException e) {
                ;
            }

        }
    }

    static {
        assetClasses = new Class[]{HttpAssetRequest.class, FileAssetRequest.class, ByteArrayAssetRequest.class, InputStreamAssetRequest.class};
    }

    /**
     * With canWait set, this blocks the calling thread in 50 ms steps until fewer than 10 workers
     * are running. Without it, a worker is returned at once.
     */
    private JobWorker newWorker(boolean canWait) {

        while (canWait) {
            synchronized (runningWorkers) {
                if (runningWorkers.size() < 10) {
                    break;
                }
            }

            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {

            }
        }

        return new JobWorker();
    }


    /**
     * The worker joins runningWorkers before its thread starts. findRunning can therefore see the
     * job immediately, and the worker's own removal can never come before the add.
     */
    private void startWorker(JobWorker worker, AssetRequest job) {
        new StringBuilder().append("Job scheduled: ").append(job.toString());
        worker.job = job;
        synchronized (runningWorkers) {
            runningWorkers.add(worker);
        }
        new Thread(worker).start();
    }
}
