/*
 * Keeps a single SambaProxy HTTP server alive as an Android service. It builds the server on a
 * background thread and retries every 30 seconds when construction fails. All state is static, so
 * the static helpers work whether or not the service object exists: proxy holds the live server,
 * started and running mark a successful start, and startPending stops setRunning from scheduling a
 * restart while onStartCommand's thread is still trying. Every delayed retry goes through one
 * shared Handler, and stopServer and onDestroy clear its pending callbacks before stopping the
 * server.
 */
package amo.smb;

import amo.castie.dlna.upnp.Constants;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class SambaProxyService extends Service {
    public static final String TAG = "CastieSPS";
    private static SambaProxyService instance = null;
    /**
     * Created when the class loads, so it is bound to that thread's Looper, and all 30-second
     * retries run there.
     */
    private static Handler handler = new Handler();
    /**
     * Becomes true, together with started, only after a SambaProxy constructs without error;
     * outside code clears it through setRunning, which triggers the delayed restart.
     */
    private static volatile boolean running = false;
    private static volatile boolean started = false;

    private static SambaProxy proxy = null;
    private static Thread serverThread = null;
    /**
     * True only while onStartCommand's thread is building the server; during that time
     * setRunning(false) schedules nothing, since that thread posts its own retry on failure.
     */
    private static volatile boolean startPending = false;

    public static SambaProxyService getInstance() {
        return instance;
    }

    public static boolean getRunning() {
        return running;
    }
    
    public static void setRunning(boolean pRunning) {
    	// Acts only on a change from true to false: pending retries are dropped and one restart is
    	// posted 30 s later. reStart then does nothing if running was set back to true in the
    	// meantime.
    	if (running == true && pRunning == false && startPending == false) {
    		handler.removeCallbacksAndMessages(null);
    		handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	if (Constants.isDebug == true) {
                		Log.i(TAG, "Setting restart in 30 (!running)");
                	}
    				reStart();
    			}
    		}, 30000);
    	}
    	
    	running = pRunning;
    }

    public static void reStart() {
        // Runs only while running is false; started is cleared and startServer then launches a new
        // server thread.
        if(running == false) {
            started = false;
            startServer();
        }
    }
    
    public static void restartIfNeeded() {
    	if (running == false) {
    		if (Constants.isDebug == true) {
    			Log.i(TAG, "Setting restart in 30");
    		}
    		// Unlike setRunning, earlier callbacks are not cleared here, so repeated calls while
    		// stopped each queue their own startServer.
    		handler.postDelayed(new Runnable() {
                @Override
                public void run() {
    				startServer();
    			}
    		}, 30000);
    	}
    }
    
    public static void stopServer() {
        handler.removeCallbacksAndMessages(null);
        // running is left as it was, so a startServer right after this only sets started when
        // running is still true.
        if(proxy != null) {
            proxy.stop();
            started = false;
        }
    }
    
    public static void startServer() {
        Log.d(TAG, "onRestart");
        // If started and running, nothing happens; if running but not started, it only marks
        // started; if not running, it builds a new SambaProxy on a named thread.
        if (!(started && running)) {
            if (!running) {
                try {
                    serverThread = new Thread() {
                        @Override
                        public void run() {
                            SambaProxy mProxy = null;
                            boolean startOK = true;
                        	try {
                        		mProxy = new SambaProxy();
                       		} catch(Exception e) {
                       			// Any constructor exception counts as a failed start and leads to
                       			// a retry 30 s later instead of an error for the caller.
                       			startOK = false;
                       		}
                            if(startOK) {
                                // The shared fields are set only after construction succeeds, so
                                // proxy never refers to a server that failed to build.
                                proxy = mProxy;
                            	started = true;
                            	running = true;
                            } else {
                            	if (Constants.isDebug == true) {
                            		Log.i(TAG, "Setting restart in 30");
                            	}
                                started = false;
                        		handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                        				startServer();
                        			}
                        		}, 30000);
                            }
                        }
                    };
                    serverThread.setName("CastieSPS");
                    serverThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                started = true;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, "onCreated");
    }

    @Override
    public void onDestroy() {
        // Queued retries are removed first so that a destroyed service is not started again by a
        // pending startServer.
        handler.removeCallbacksAndMessages(null);
        if (proxy != null) {
            proxy.stop();
        }
        super.onDestroy();
        Log.d(TAG, "onDestroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStarted");
        // Prevents a second server when Android delivers further start commands after a successful
        // start.
        if (!started) {
            try {
                startPending = true;
                serverThread = new Thread() {
                    @Override
                    public void run() {
                        SambaProxy mProxy = null;
                        boolean startOK = true;
                    	try {
                    		mProxy = new SambaProxy();
                   		} catch(Exception e) {
                   			startOK = false;
                   		}
                        if(startOK) {
                            proxy = mProxy;
                        	started = true;
                        	running = true;
                        } else {
                        	if (Constants.isDebug == true) {
                        		Log.i(TAG, "Setting restart in 30");
                        	}
                            started = false;
                    		handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                    				startServer();
                    			}
                    		}, 30000);
                        }
                    	// Cleared after either outcome, so setRunning can schedule restarts again.
                    	startPending = false;
                    }
                };
                serverThread.setName("CastieSPS");
                serverThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_STICKY asks Android to recreate the service after its process is killed, which
        // calls onStartCommand again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
