/*
 * Keeps one process-wide registry of reflow workers keyed by config name, and routes writes,
 * forced uploads and network changes to them. init must run first, because registration fails
 * without a host. The first registration starts shared resources: a handler thread named
 * tx_loc_reflow watched by ThreadMonitor, and a connectivity receiver on the host context.
 * Removing the last worker releases them again. Registry methods synchronize on the manager, while
 * the receiver reads the map without that lock.
 */
package app.location.reflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;

import androidx.annotation.Nullable;

import common.AppContext;
import common.EmptyChecks;
import common.HandlerThreads;
import common.LogBuffer;
import common.ReflowLog;
import common.ThreadMonitor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/** Registers reflow workers by name and passes data, uploads and network changes on to them. */
public class ReflowManager {
    public static volatile ReflowManager instance;

    public static ReflowManager getInstance() {
        if(instance == null) {
            synchronized (ReflowManager.class) {
                if(instance == null) {
                    instance = new ReflowManager();
                }
            }
        }
        return instance;
    }

    public ReflowHost host = null;
    /**
     * A Hashtable, so its own per-call locking covers the reads made by the network receiver,
     * which does not hold the manager's lock.
     */
    public final Map<String, ReflowWorker> reflows = new Hashtable<>();
    /**
     * Stays true from startInner until shutdownInner, whether or not the work inside startInner
     * succeeded.
     */
    public volatile boolean started = false;

    public synchronized ReflowHost getHost() {
        return host;
    }

    /**
     * The host's context becomes the shared AppContext and is later used to register and
     * unregister the network receiver; calling init again replaces the host.
     */
    public synchronized void init(ReflowHost host) {
        this.host = host;
        AppContext.set(host.getContext());
        if(ReflowLog.isEnabled()) {
            ReflowLog.debug("DataReflowMgr", "init()");
        }
    }

    //registering and unregistering reflow workers

    public synchronized int registerReflow(ReflowConfig config) {
        // Result codes from registerInner: 0 registered, 1 no host, 2 null config or bad or
        // reserved name, 3 logging disabled, 4 name already registered, 5 start failed. The code
        // and map size are logged in every case.
        int result = registerInner(config);

        String msg = "registerReflow:" +
                (config == null ? "null" : config.getName()) +
                ", regCode=" + result + ", mapSize=" + reflows.size();

        LogBuffer.write("Reflow", msg);
        if(ReflowLog.isEnabled()) {
            ReflowLog.debug("DataReflowMgr", msg);
        }

        return result;
    }

    public final int registerInner(ReflowConfig config) {
        if(host == null) {
            return 1;
        }

        // A null config maps to the empty name, so it returns 2 before any method is called on it.
        String name = config == null ? "" : config.getName();
        // "All" is reserved because unregisterReflow and forceUpload take it to mean every
        // worker. "CoreLog" and "Gmsbf" are accepted names.
        if(EmptyChecks.isEmpty(name) || "All".equals(name) || !name.matches("^[A-Z][a-zA-Z0-9]*$")) {//不满足大小字母规则
            return 2;
        } else if(!config.isLogEnabled()) {
            return 3;
        } else if(reflows.containsKey(config.getName())) {
            return 4;//不能重复注册
        } else {
            try {
                // Shared resources start before the first worker; if that worker then fails,
                // started stays true with an empty map until a later unregister shuts them down.
                if(reflows.isEmpty()) {
                    startInner();
                }

                config.callback = null;
                ReflowWorker worker = new ReflowWorker(config);

                // Reuses the thread from startInner, and creates it only if it is missing.
                HandlerThread sThread = HandlerThreads.get("tx_loc_reflow");
                if(sThread == null) {
                    sThread = HandlerThreads.obtain("tx_loc_reflow");
                }
                worker.start(sThread.getLooper());
                // hand the current network state to the new worker
                worker.onNetworkChanged(NetworkUtil.getNetworkState());

                // The worker enters the map only after it has started, so a failed start leaves no
                // entry and the name can be registered again.
                reflows.put(config.getName(), worker);
                return 0;
            } catch (Throwable t) {
                if(ReflowLog.isEnabled()) {
                    ReflowLog.error("DataReflowMgr", "register " + config.getName() + " error.", t);
                }
                return 5;
            }
        }
    }

    public synchronized void unregisterReflow(String name) {
        if(name == null || host == null) {
            return;
        }
        try {
            // For All, every worker is stopped and removed through the iterator, so the map is
            // never modified outside that iteration; an unknown single name changes nothing.
            if("All".equals(name)) {
                Iterator<Map.Entry<String, ReflowWorker>> iter = reflows.entrySet().iterator();
                while(iter.hasNext()) {
                    ReflowWorker worker = iter.next().getValue();
                    if(worker != null) {
                        worker.stop();
                    }
                    iter.remove();
                }
            } else {
                ReflowWorker worker = reflows.get(name);
                if(worker != null) {
                    worker.stop();
                }
                reflows.remove(name);
            }

            // Removing the last worker shuts down the shared thread and receiver; shutdownInner
            // does nothing if they were never started.
            if(reflows.isEmpty()) {
                shutdownInner();
            }
        } catch (Throwable t) {
            if(ReflowLog.isEnabled()) {
                ReflowLog.error("DataReflowMgr", "unregisterReflow() error.", t);
            }
        }

        String msg = "unregisterReflow:" + name + ", mapSize=" + reflows.size();
        LogBuffer.write("Reflow", msg);
        if(ReflowLog.isEnabled()) {
            ReflowLog.debug("DataReflowMgr", msg);
        }
    }

    /**
     * Idempotent. started is set before the try, so a failed start is not retried until
     * shutdownInner runs.
     */
    public final void startInner() {
        if(started) {
            return;
        }
        started = true;
        try {
            if(ReflowLog.isEnabled()) {
                ReflowLog.debug("DataReflowMgr", "startInner()");
            }

            // The thread obtained here under tx_loc_reflow is the one registerInner later finds
            // and passes to each worker.
            HandlerThread sThread = HandlerThreads.obtain("tx_loc_reflow");
            ThreadMonitor.watch(sThread.getLooper().getThread());

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Needs a non-null host, which registerInner checks before calling this.
            host.getContext().registerReceiver(networkReceiver, intentFilter);
        } catch (Throwable t) {
            if(ReflowLog.isEnabled()) {
                ReflowLog.error("DataReflowMgr", "startInner() error.", t);
            }
        }
    }

    public final void shutdownInner() {
        if(!started) {
            return;
        }
        started = false;
        try {
            if(ReflowLog.isEnabled()) {
                ReflowLog.debug("DataReflowMgr", "shutdownInner()");
            }

            // The thread is unwatched before it is quit, and the receiver is unregistered last. If
            // startInner failed before registering the receiver, Android throws
            // IllegalArgumentException here, which the catch logs.
            HandlerThread sThread = HandlerThreads.get("tx_loc_reflow");
            if(sThread != null) {
                ThreadMonitor.unwatch(sThread.getLooper().getThread());
            }
            HandlerThreads.quit("tx_loc_reflow");

            host.getContext().unregisterReceiver(networkReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
            if(ReflowLog.isEnabled()) {
                ReflowLog.error("DataReflowMgr", "shutdownInner() error.", t);
            }
        }
    }

    //methods for reflow data

    @Nullable
    public synchronized Reflow getReflow(String name) {
        return reflows.get(name);
    }

    public synchronized void forceUpload(String reflowName, Reflow.UploadTrigger trigger, long nextDelay) {
        if(ReflowLog.isEnabled()) {
            ReflowLog.debug("DataReflowMgr", "forceUpload:" + reflowName + ", " + trigger + ", " + nextDelay);
        }
        // For All, every registered worker uploads with the same trigger and delay; an unknown
        // name does nothing.
        if("All".equals(reflowName)) {
            for(String n : reflows.keySet()) {
                Reflow worker = reflows.get(n);
                if(worker != null) {
                    worker.upload(trigger, nextDelay);
                }
            }
        } else {
            Reflow worker = getReflow(reflowName);
            if(worker != null) {
                worker.upload(trigger, nextDelay);
            }
        }
    }

    /**
     * Null arguments, and names with no registered worker, are ignored without error.
     */
    public synchronized void writeData(String name, String data) {
        if(name == null || data == null) {
            return;
        }

        Reflow worker = getReflow(name);
        if(worker != null) {
            worker.write(data);
        }
    }

    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity broadcasts pass. A complete loss of network is not reported, so
            // workers hear only of states other than NETWORK_NONE from here.
            if(intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            try {
                NetworkUtil.NetworkState networkState = NetworkUtil.getNetworkState();
                if(networkState == NetworkUtil.NetworkState.NETWORK_NONE) {
                    return;
                }
                if(ReflowLog.isEnabled()) {
                    ReflowLog.debug("DataReflowMgr", "onNetworkConnectChanged:" + networkState);
                }
                // Iterates over a copy of the keys, so a registration or removal during the loop
                // cannot break the iteration; a worker removed in the meantime yields null and is
                // skipped.
                for(String key : new ArrayList<>(reflows.keySet())) {
                    Reflow worker = reflows.get(key);
                    if(worker != null) {
                        worker.onNetworkChanged(networkState);
                    }
                }
            } catch (Throwable t) {
                if(ReflowLog.isEnabled()) {
                    ReflowLog.error("DataReflowMgr", "mNetworkMonitorReceiver onReceive error.", t);
                }
            }
        }
    };
}
