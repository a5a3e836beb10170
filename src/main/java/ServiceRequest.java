/*
 * Runs one HTTP service request, shows a loading screen while it runs and a message screen when it
 * fails. The first constructor builds a shared service URL from a saved URL or device property 13,
 * optionally placed under a base host. A caller queues endpoints with queueEndpoint, calls connect
 * to open the connection and create the ServerConnection worker, then runs run on its own thread.
 * run starts the worker thread, polls its status once a second and sets state, returnCode and
 * finished. paint, handleKey and handlePointer draw the screen that matches the state, and
 * getResult gives the worker's result only after a successful finish.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class ServiceRequest implements Runnable {
	   
    /**
     * Indexed by endpoint number. Some paths repeat under different indices (1 and 15, 3 and 17, 4
     * and 10), so the index, not the path, selects the loading text and special cases such as
     * index 7 in run.
     */
    public final static String[] endpoints = {
            "reg/newAccount", // 0
            "account/login", // 1
            "account/validateAccountWithPhoneNumber", // 2
            "avatar/getAvatar",  // 3  
            "cafe/joinCafe", // 4
            "avatar/createAvatar", // 5
            "cafe/getCafe", // 6
            "avatar/updateAvatar", // 7
            "stats/reportStats", // 8
            "cafe/createCafe", // 9
            "cafe/joinCafe", // 10
            "misc/getHotChocolate", // 11
            "cafe/getTrophyNames",  // 12
            "stats/getLeaderBoardList", // 13
            "stats/getLeaderBoard", // 14
            "account/login", // 15
            "account/isAccountValidated", // 16
            "avatar/getAvatar" // 17
    };
   
    /**
     * Parallel to endpoints: connect reads loadingTextIds[endpointIndex], so both arrays must keep
     * the same length, currently 18.
     */
    private int[] loadingTextIds = { 304, 305, 306, 309, 311, 309, 309, 308, 308, 310, 311, 309, 309, 312, 312, 306, 306, 307 };
   
    /**
     * Built by the first constructor and shared by every later instance; it is rebuilt only while
     * null or empty.
     */
    public static String serviceUrl;
    public static String baseHost;
    public static String savedUrl;
    public static boolean useSavedUrl;
   
    public final static int STATE_INIT = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_WORKING = 2;
   
    public final static int STATE_ERROR_SENDING = 4;
    public final static int STATE_ERROR_READING = 5;
    public final static int STATE_ERROR_CONNECTING = 6;
    public final static int STATE_ERROR_STREAM = 7;
   
    final static int STATE_RETURN_ERROR = 8;
    final static int STATE_CANCEL = 9;
   
    public boolean finished;
   
    /**
     * Set only by the first queueEndpoint call, so the first queued endpoint decides the URL and
     * loading text.
     */
    public int endpointIndex = -1;
    /**
     * Holds at most six queued paths per request.
     */
    private String[] chainPath = new String[6];
    private int chainLength = 0;
    /**
     * Params of all queued endpoints merged; a key queued twice keeps the later value.
     */
    private Hashtable extraParams = new Hashtable();
   
    public ServerConnection worker;
    public HttpConnection connection;
    public DataOutputStream outStream;
    public DataInputStream inStream;

    public int returnCode;
    public int state;

    public Form messageScreen;
    private Form loadingScreen;
   
    public static Sprite loadingIcon;
    private boolean screenDirty;
    private int displayState;
   
    public ServiceRequest() {
        if (serviceUrl == null || serviceUrl.equals("")) {
           
            String url = null;
           
            // The saved URL wins only when useSavedUrl is set and it is non-empty; otherwise
            // device property 13 is used.
            if (useSavedUrl && savedUrl != null && !savedUrl.equals("")) {
                url = savedUrl;
            } else {
                url = Device.getProperty(13);
            }
           
            if (url != null) {
               
                String regServiceDomain = url.substring(url.lastIndexOf('.', url.lastIndexOf('.') - 1) + 1);
                regServiceDomain = regServiceDomain.toUpperCase();
                if (regServiceDomain.indexOf(':') > -1) {
                    regServiceDomain = regServiceDomain.substring(0, regServiceDomain.indexOf(':'));
                }
               
                ServerConnection.serviceDomain = regServiceDomain;
               
                String baseService;
                String httpStart = "http://";
                if (baseHost != null && !baseHost.equals("")) {
                    if (useSavedUrl && savedUrl != null && !savedUrl.equals("")) {
                        baseService = baseHost + "" + "/" + savedUrl.substring(savedUrl.indexOf(httpStart) + httpStart.length());
                    } else {
                        baseService = Device.getProperty(13);
                        baseService = baseHost + "" + "/" + baseService.substring(baseService.indexOf(httpStart) + httpStart.length());
                    }
                } else if (useSavedUrl && savedUrl != null && !savedUrl.equals("")) {
                    baseService = savedUrl;
                } else {
                    baseService = Device.getProperty(13);
                }
                serviceUrl = baseService + "services/adapter/" + "1016" + "/";
            }
        }
    }
   
   
    /**
     * Call before connect; each call appends one chain path and merges params into extraParams.
     */
    public final void queueEndpoint(int endpointNum, Hashtable params) {
        if (endpointIndex == -1) {
            endpointIndex = endpointNum;
        }
       
        chainPath[chainLength] = endpoints[endpointNum];
        chainLength++;
        if (params != null) {
            for (Enumeration keys = params.keys(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                extraParams.put(key, params.get(key));
            }
        }
    }
   
   
    /**
     * Returns 0 on success and -1 on failure. On failure it sets displayState so paint shows the
     * error text. A SecurityException shows text 241 without calling markError; other failures
     * call markError and show 243.
     */
    public final int connect() {
        try {
            connection = (HttpConnection) Connector.open(serviceUrl + endpoints[endpointIndex]);
            worker = new ServerConnection(connection, outStream, inStream);
            showLoading(null, Device.getString(loadingTextIds[endpointIndex]));
            return 0;
        } catch (SecurityException e) {
            showMessage(240, Device.getString(241));
            state = STATE_ERROR_CONNECTING;
        } catch (ConnectionNotFoundException e) {
            markError();  
            state = STATE_ERROR_CONNECTING;
            showMessage(240, Device.getString(243));
        } catch (Exception e) {
            markError();
            state = STATE_ERROR_CONNECTING;
            showMessage(240, Device.getString(243));
        }
        displayState = state;
        return -1;
    }
   

    public final synchronized void run() {
        try {
			int ticks, timeout;
			state = STATE_WORKING;
			DCCafeSudoku.responseShown = false;
			// With one queued endpoint this is extraParams itself, so the puts below also add cid,
			// did, aid and ver to extraParams.
			Hashtable params = buildParams();
			
			params.put("cid", new Integer(ServerConnection.cid));
			params.put("did", new Integer(ServerConnection.did));
			params.put("aid", new Integer(ServerConnection.aid));
			params.put("ver", GameSettings.getMidlet().getAppProperty("MIDlet-Version"));
			worker.setParams(params);
			
			// start new http thread on ServerConnection
			Thread thread = new Thread(worker);
			thread.start();
			
			// wait until the worker has left its initial state
			while (worker.status == 0)
			{
				Thread.sleep(50L);
			}
			
			// Wait for response
			for (ticks = 0, timeout = 35;
				 ticks < timeout;
				 ticks++)
			{
				// Up to 35 one-second ticks. Status 2 or 3 ends the wait early, and cancellation
				// is checked once per tick.
				Thread.sleep(1000L); // 1 second counters
				if (DCCafeSudoku.cancelRequested) {
					state = STATE_CANCEL;
					showMessage(240, Device.getString(51));
					DCCafeSudoku.cancelRequested = false;
					if (endpointIndex == 7) {
						// cancelling an avatar update also aborts the request
						DCCafeSudoku.requestAborted = true;
					}
					break;
				}
				if ( worker.status == 2 || worker.status == 3 )
					break;
			}
						
			// If connection failed
			if ( worker.status != 2 && state != STATE_CANCEL )
			{
				markError();
				state = STATE_ERROR_READING;
				worker.abort();
                showMessage(240, Device.getString(243));
			}
			else
			{
				if (state != STATE_CANCEL) {
					Hashtable results = worker.getResult();
					// An empty result counts as a stream error, even with status 2.
					if (results.size() <= 0) {
						markError();
						state = STATE_ERROR_STREAM;
						showMessage(240, Device.getString(243));
						worker = null;
					} else {
						// A missing retc is treated as success; a nonzero retc shows the server's
						// msg, or an empty text when msg is absent.
						if (results.containsKey("retc")) {
							returnCode = ((Integer)results.get("retc")).intValue();
							
							if (returnCode != 0) {
								state = STATE_RETURN_ERROR;
								DCCafeSudoku.requestAborted = true;
								String msg = "";
								if (results.containsKey("msg")) {
									msg += (String)results.get("msg");
								}
												
								showMessage(240, msg);
							}
						}
					}
				}
			}       
        } catch (Exception e) {
            markError();
            state = STATE_ERROR_SENDING;
            showMessage(240, Device.getString(243));            
        }
        // Only a request still in STATE_WORKING succeeded. Resetting it to STATE_INIT is what
        // getResult checks, and cancelled or failed states stay as set.
        if (state == STATE_WORKING) {
            state = STATE_INIT;
            if (DCCafeSudoku.infoState == 0)
                DCCafeSudoku.infoState = 2;
        }
        displayState = state;
        // Set last so a poller that sees finished also sees the final state and displayState.
        finished = true;
    }
   
   
    /* With more than one queued endpoint the paths go under *chain* together with the extra params */
    private Hashtable buildParams() {
        Hashtable mainParams;
       
        // Example: queuing endpoints 1 then 3 sends "*chain*" = {"/account/login",
        // "/avatar/getAvatar"} plus the merged params.
        if (chainLength > 1) {
            mainParams = new Hashtable();
           
            String[] chains = new String[chainLength];
            for (int i = 0; i < chainLength; i++) {
                chains[i] = "/"+chainPath[i];
            }
            mainParams.put("*chain*", chains);
            for (Enumeration keys = extraParams.keys(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                mainParams.put(key, extraParams.get(key));
            }
        } else {
            mainParams = extraParams;
        }
       
        return mainParams;
    }
   

    /**
     * Returns null while running, after cancellation and after any error.
     */
    public final Hashtable getResult() {
        if (state == STATE_INIT && finished) {
            return worker.getResult();
        }
        return null;
    }

    
    /**
     * A headerId of -1 means no header; any other value is a text id. Layout waits until the
     * next paint through screenDirty.
     */
    public final void showMessage(int headerId, String text) {	
		screenDirty = true;
		messageScreen = null;
		messageScreen = new Form();
		messageScreen.setLayout(2, 2, 0);
		if (headerId != -1)
			messageScreen.addLabel(
					Device.getString(headerId), null, 1);
		messageScreen.setItem(0, 1, text, null, 0);
		messageScreen.setSize(
				GameScreen.contentWidth,
				GameScreen.contentHeight);
		messageScreen.setSoftKeyMode(1, 0);
    }
   
    public static void setLoadingIcon(Sprite icon) {
       loadingIcon = icon;
    }  
   
   
   
    /**
     * Unlike showMessage, the loading form is prepared right away, because connect shows it before
     * the first paint.
     */
    private void showLoading(String header, String message) {   
        loadingScreen = null;
        loadingScreen = new Form();
		loadingScreen.setLayout(2, 2, 3);
		if (header != null && header != "")
			loadingScreen.addLabel(header, null, 1);
		if (loadingIcon != null)
			loadingScreen.setIconItem(0, 1, null, loadingIcon, 0);
		loadingScreen.setItem(1, 1, message, null, 0);
		loadingScreen.setSize(Device.getWidth(), Device.getHeight());
		loadingScreen.setSoftKeyMode(11, 1);
        loadingScreen.prepare();
    }
   

    public final void paint(Graphics g) {
    	// displayState is the state on show: a failed connect, the finished request, handleKey and
    	// handlePointer set it. States below 3 show the loading screen.
    	if (displayState < 3) {
    		loadingScreen.paint(g, 0, 0);
    	} else {
        	int contentX, contentY;
            // Centres the content box, e.g. a 240-pixel-wide device with contentWidth 200 gives
            // contentX 20.
            contentX = (Device.getWidth() - GameScreen.contentWidth) / 2;
            contentY = (Device.getHeight() - GameScreen.contentHeight) / 2;

            // centered message box with its frame
            Background.drawFrame(
        			g,
                    contentX, contentY,
        			GameScreen.contentWidth,
        			GameScreen.contentHeight,
        			0x00);
            // messageScreen was sized to the content area in showMessage, so the fill matches the
            // frame.
            Form.fillBox(
        			g,
                    contentX, contentY,
        			messageScreen.width,
        			messageScreen.height,
        			10397814, 12632627, 4);

            // Preparing here, on the paint thread, lays out a message set by run or connect only
            // once.
            if (screenDirty) {
            	messageScreen.prepare();
            	screenDirty = false;
            }
            
            messageScreen.paint(g, contentX, contentY);
        }
    }

    
    /**
     * Routes by state, not displayState, then copies state into displayState so the next paint
     * follows a change made by run.
     */
    public final void handleKey(int keyCode) {
        if (state < 3) {
            loadingScreen.keyPressed(keyCode);
        } else {
            messageScreen.keyPressed(keyCode);
        }
        displayState = state;
    }   

    
    public final void handlePointer(int px, int py) {
        if (state < 3) {
            loadingScreen.pointerPressed(px, py);
        } else {
        	messageScreen.pointerPressed(px, py);
        }
        displayState = state;
    }   



    /**
     * Lets outside code force a state and return code, e.g. to mark the request failed or
     * cancelled.
     */
    public final void setState(int state, int code) {
        this.state = state;
        returnCode = code;
    }
   

    /**
     * The first error while infoState is 0 sets it to 1. A later error, with infoState already
     * set, marks the request aborted instead.
     */
    public static void markError() {
        if (DCCafeSudoku.infoState == 0) {
            DCCafeSudoku.infoState = 1;
        } else {
            DCCafeSudoku.requestAborted = true;
        }               
    }
   
}
