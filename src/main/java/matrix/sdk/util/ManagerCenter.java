/*
 * Keeps the SDK's shared connection and login state in one lazily created instance, and drives
 * connecting, reconnecting with backoff, and re-authenticating. startConnection checks the Android
 * network, opens a socket through start, and then, if the session qualifies, calls reAuthWChat.
 * That method puts a handshake on wChatStore.messageQ and waits on syncBlockingQ for the reply
 * tagged "3". reConnectLater schedules startConnection on a three-thread pool with a growing
 * delay, and uses an entry in wChatStore.tagTimeList to mark that a retry is pending.
 * setDeviceInfo must run before setPlatformInfo, because the latter reads deviceInfo to build the
 * user agent that getHandshakeReq sends.
 */
package matrix.sdk.util;

import android.content.Context;
import android.net.NetworkInfo;

import com.google.protobuf.ByteString;

import java.net.InetSocketAddress;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import matrix.sdk.ServerType;
import matrix.sdk.WeimiInfo;
import matrix.sdk.countly.Countly;
import matrix.sdk.countly.OpenUDID_manager;
import matrix.sdk.message.NetworkType;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WChatException;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.Weimi;

import org.json.JSONObject;

/**
 * 单例类，只有一份实例
 */
public class ManagerCenter {

    /**
     * RSA-encrypted "user:password" built by setUsernamePassword; getAuthHeader returns it for the
     * Basic family of auth types.
     */
    private String usernameAndPassword;  //username:passwd
    /**
     * Replaced by reAuthWChat after a successful handshake and used as the credential for MAuth
     * types; volatile because the retry timer thread writes it through startConnection.
     */
    private volatile String token;
    private String serverIp;
    private String apiServerIp;
    private String historyServerIp = "http://history.example";
    private String uid;
    private byte protocolVersion = 10;
    private DeviceInfo deviceInfo;
    public String sdkVersion = "1.0.0";
    private String useragent = "";
    private String language = "";
    /**
     * Set by startConnection from the live network before start runs, since start reads it to
     * decide whether to try extra ports.
     */
    private volatile NetworkType netWorkType = NetworkType.NONE;
    private String authType;
    private String otoken;
    private String refreshToken;
    private String provider;
    /**
     * Plain flag read only through isAuthHeader/setAuthHeader; it is separate from getAuthHeader,
     * which computes a credential string.
     */
    private boolean authHeader = false;
    public String clientId;
    private boolean isOauth = false;
    /**
     * Volatile like connected, because reConnectLater and the scheduled retry task read them from
     * other threads.
     */
    private volatile boolean authed = false;
    private volatile boolean connected = false;
    public static int UDP_WchatPort = 9090;
    public static int UDP_MediaPort = 5050;
    private int netType = DEF_NETWORK_TYPE;
    /**
     * 50 * 1024 = 51200; metaMaxLength below has the same default but no setter.
     */
    private int sliceSize = 50 * 1024;
    private int metaMaxLength = 50 * 1024;

    private static final int DEF_NETWORK_TYPE = 100;

    private static ManagerCenter managerCenter;
    /**
     * Fetched once at class load; its queues and its tagTimeList map are shared by the connect,
     * retry and handshake code.
     */
    private static WChatStore wChatStore = WChatStore.getWChatStore();
    
    /**
     * Static key under which the single pending retry future is stored in tagTimeList;
     * retryConnectTimes picks the next delay and is reset after a successful connect.
     */
    protected static String retryConnectMsgid = "retry_msg_01";
    protected static int retryConnectTimes = 0;
    
    private Context mContext;
    /**
     * Three-thread pool created in the constructor; reConnectLater does nothing while it is null.
     */
    public ScheduledExecutorService scheduledTimer = null;
    public boolean isBackground = false;
    public boolean MediaEnable = false;
    public boolean CountlyEnable = false;
    public static int sdk_type = 0;

    private ManagerCenter() {
    	retryConnectTimes = 0;
        scheduledTimer = Executors.newScheduledThreadPool(3);
    }

    /**
     * Synchronized so that concurrent first callers still end up sharing one instance.
     */
    public static synchronized ManagerCenter getInstance() {
        if (managerCenter == null)
            managerCenter = new ManagerCenter();
        return managerCenter;
    }
    
    /**
     * 加密后的 username:passwd
     *
     * @return
     */
    String getUsernamePassword(){
        return usernameAndPassword;
    }

    /**
     * 设置username+passwd，username:passwd encode by public key.
     * @param userName
     * @param passwd
     * @throws WChatException 
     */
    public void setUsernamePassword(String userName, String passwd) throws WChatException {
        try {
			// An encryption failure is rethrown with code 604, keeping the original as the cause.
			this.usernameAndPassword = RsaTool.encryptPassword(userName + ":" + passwd);
		} catch (WChatException e) {
			throw new WChatException(e.getMessage(), e, 604);
		}
    }
    
    /**
     * 重置重连次数
     */
    public void reSetRetryCon() {
    	retryConnectTimes = 0;
    }
    
    /**
     * on close, try to reConnect later ...;
     */
    public void reConnectLater() {
        // && binds tighter than ||, so this skips when the user is unauthenticated and in the
        // foreground, or when there is no timer, or when already connected; an unauthenticated
        // session in the background is still retried.
        if(!isAuthed() && !isBackground
        		|| scheduledTimer == null
        		|| isConnected()) {
        	if (DebugConfig.DEBUG) {
                System.out.println("不重连。。。" + isAuthed() + isConnected() + managerCenter.getNetworkType().toString());
            }
        	WeimiNotice notice = new WeimiNotice(NoticeType.logging,"不重连。。。isAuthed()=" + isAuthed()+" isConnected()=" + isConnected()+" NetworkType="+managerCenter.getNetworkType().toString(), "");
            NotifyCenter.clientNotifyChannel.add(notice);
        	return;
        }
        
        // An entry under the retry key means a retry is already scheduled, so a second one is not
        // queued.
        if(wChatStore.tagTimeList.containsKey(retryConnectMsgid)) {
            if (DebugConfig.DEBUG) {
                System.out.println("reConnect had the one timer in queue.");
            }
            WeimiNotice notice = new WeimiNotice(NoticeType.logging,"reConnect had the one timer in queue.", "");
            NotifyCenter.clientNotifyChannel.add(notice);
        } else {
        	int time = 1;
        	// The delay grows with the attempt count: 0→1s, 1→3s, 2→8s, 3→15s, and 4 or more→30s.
        	// Since the counter is incremented after the switch, the fifth and later attempts in a
        	// row all wait 30 seconds.
        	switch (retryConnectTimes) {
				case 0:
					time = 1;
					break;
				case 1:
					time = 3;
					break;
				case 2:
					time = 8;
					break;
				case 3:
					time = 15;
					break;
				default:
					time = 30;
					break;
			} 
        	retryConnectTimes++;
            
            if(wChatStore != null) {
                wChatStore.resetCurrentResources();
            }
            if(DebugConfig.DEBUG){
                System.out.println("reConnect with time : " + time);
            }
            WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "reConnect with time: " + time, "");
            NotifyCenter.clientNotifyChannel.add(notice);
            TimerTask task =  new TimerTask() {
    			@Override
    			public void run() {
                    // The task removes its own key first, so the reConnectLater call it may make
                    // below is not blocked by its own entry.
                    wChatStore.tagTimeList.remove(retryConnectMsgid);
                    // On failure it reschedules only if the device still has a network; otherwise
                    // the retry chain stops until something calls reConnectLater again.
                    if(!managerCenter.startConnection(true)) {
                    	NetworkInfo networkInfo = NetworkUtil.getNetworkInfo(mContext);
                    	// 网络可用时继续重连
    	    	        if ( networkInfo != null && networkInfo.isConnected() ) {
    	    	        	reConnectLater();
    	    	        }
                    }else {//连接成功
                    	// Resetting the counter makes the next disconnect start again from the
                    	// 1-second delay.
                    	reSetRetryCon();
                    }
    			}
            };
            ScheduledFuture<?> taskTimer = scheduledTimer.schedule(task, time, TimeUnit.SECONDS);
            // Storing the future marks the retry as pending for the check above until the task
            // runs.
            wChatStore.tagTimeList.put(retryConnectMsgid, taskTimer);
        }
            
    }
    
    /**
     * 连接
     * @return true 连接成功 False 连接失败
     */
    public synchronized boolean startConnection(boolean isRetry){
    	// Synchronized, so concurrent callers connect one at a time; an existing connection
    	// returns true without touching the network.
    	if(isConnected()){
            if (DebugConfig.DEBUG) {
                System.out.println("网络正在运行！");
            }
            return connected;
        }
        
        NetworkInfo networkInfo = NetworkUtil.getNetworkInfo(mContext);
        // 网络正常
        if ( null!= networkInfo &&  networkInfo.isConnected() ) {
            // The network type is recorded before start, because start uses it to choose which
            // ports to try.
            NetworkType netWorkType = NetworkUtil.getNetworkTypeName(networkInfo);
            managerCenter.setNetworkType(netWorkType);
            
            if(DebugConfig.DEBUG) 
            	System.out.println("开始连接");
            
            boolean connect_flag = start(managerCenter.getServerIp());

            if(connect_flag){
                if(DebugConfig.DEBUG){
                    System.out.println("网络连接启动成功！停止端口轮询");
                }
                WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "停止端口轮询 startConnection()==" + isConnected(), "");
                NotifyCenter.clientNotifyChannel.add(notice);
            }
            
            // The flag must be set before reAuthWChat, which returns 403 as soon as it sees
            // isConnected() false.
            setConnected(connect_flag);
                
            // Re-auth runs when connected and either already authenticated, or on a background
            // retry where getAuthHeader can supply a credential.
            if (isConnected() && ((isRetry && isBackground && getAuthHeader() != null) || isAuthed())) {
                if(DebugConfig.DEBUG){
                    System.out.println("重连成功，开始重新认证。。。");
                }
                reSetRetryCon();
                // 200 resets the store's connection state and fetches unread items; a 400 timeout
                // clears connected so this call returns false; 401, 402 and 403 leave connected as
                // it is.
                int respCode = reAuthWChat();
                switch (respCode) {
					case 200:
						wChatStore.resetConnectionState();
						WChatUtil.getUnreadItem();
						break;
					case 400:
						setConnected(false);
						break;
					default:
						break;
				}
            } else if (DebugConfig.DEBUG) {
            	System.out.println(isConnected() + " " + (getAuthHeader() != null));
            }
            
            return connected;
            
        } else {
            // With no network, only the type is updated; the connected flag is left unchanged.
            managerCenter.setNetworkType(NetworkType.NONE);
        	return false;
        }
        
        
    }
    
    /**
     * 启动连接，先试 9090 端口，WIFI 下再试 8080 和 443
     *
     * @param serverip
     * @return true 网络启动成功！ false 网络启动失败！
     */
    boolean start(String serverip){
    	// Port 9090 is always tried first. Only on WIFI does it fall back to 8080 and then 443, so
    	// on a mobile network a failure on 9090 returns false at once.
    	if(HttpUtil.start(new InetSocketAddress(serverip, 9090))) {
    		return true;
    	} else if (getNetworkType().equals(NetworkType.WIFI)) {
    		if(HttpUtil.start(new InetSocketAddress(serverip, 8080))) {
    			return true;
    		}else {
        		return HttpUtil.start(new InetSocketAddress(serverip, 443));
    		}
    	}
    	return false;
    }
    
    /**
     * 断线后重新认证，如果认证成功，向上层协议操作对象发送断线重连成功。
     *
     * @return 200 认证成功
     *         400 等待超时，断开重连
     *         401 认证失败
     *         402 用户被踢
     *         403 未连接或被中断
     */
    public int reAuthWChat(){
    	// The handshake carries callback id "3", and the loop below uses that id to tell the reply
    	// apart from other packets.
    	byte[] request = WeimiUtil.generateRequestEntityHandshake("3");
        MessageEntity messageReq = new MessageEntity(request);
        if(DebugConfig.DEBUG){
            System.out.println("reAuthWChat BasicHandShake ");
        }
        WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "reAuthWChat BasicHandShake ", "");
        NotifyCenter.clientNotifyChannel.add(notice);
        
        try {
        	// The reply queue is cleared before sending so that a stale packet from an earlier
        	// exchange is not taken as this handshake's answer.
        	wChatStore.syncBlockingQ.clear();
        	wChatStore.messageQ.put(messageReq);
        	WeimiNotice noticeAdd = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "reAuthWChat messageQ.put 成功 ", "");
            NotifyCenter.clientNotifyChannel.add(noticeAdd);
            
            Weimi.WeimiPacket packet;
        	// Packets with other callback ids are dropped and polling continues. Each poll waits
        	// up to 30s, so the total wait can go past 30s while unrelated packets keep arriving.
        	do {
        		// Checked on every pass, so a connection dropped during the wait ends the
        		// handshake with 403.
        		if(!isConnected()) {
        			return 403;
        		}
        		
        		packet = wChatStore.syncBlockingQ.poll(30L, TimeUnit.SECONDS);
        		if (packet == null) { // 超时
        			if(DebugConfig.DEBUG){
        				System.out.println("reAuthWChat processing timeout.");
        			}
        			WeimiNotice noticeContent = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "reAuthWChat processing timeout.", "");
        			NotifyCenter.clientNotifyChannel.add(noticeContent);
        			
        			return 400;
        		}

        		// A non-200 reply to the handshake sends an authLapse notice and returns 401;
        		// non-200 packets with other ids just fall through and are dropped.
        		if(packet.getCode() != 200 && "3".equals(packet.getCallbackId())) {
        			if(DebugConfig.DEBUG)
        				System.out.println("reAuthWChat processing not 200 ok.");
        			
        			WeimiNotice noticeContent = new WeimiNotice(NoticeType.logging, "reAuthWChat processing not 200 ok.", "");
        			NotifyCenter.clientNotifyChannel.add(noticeContent);
        			
        			WeimiNotice weimiNotice = new WeimiNotice(NoticeType.authLapse, null, null);
        	        NotifyCenter.clientNotifyChannel.add(weimiNotice);
                    return 401;
                }

        		String callbackId = packet.getCallbackId();
        		WeimiNotice noticeId = new WeimiNotice(NoticeType.logging, "CallBackId=====" + callbackId, "");
    			NotifyCenter.clientNotifyChannel.add(noticeId);
    			if ("3".equals(callbackId)) {
    				break;
    			}
        	} while (true);
        	
        	// A successful reply can still carry handshakeCode 600 in its JSON body. In that case
        	// a type-2 system notice is posted to the uid, with the server text quoted by
        	// JSONObject.quote, and 402 is returned instead of 200.
        	if (packet.getContent() != null) {
                try {
                    String jsonstr = packet.getContent().toStringUtf8();
                    if(jsonstr != null && jsonstr.length()>0) {
                        JSONObject jsonObj = new JSONObject(jsonstr);
                        if(jsonObj.has("handshakeCode")){
                            int handshakeCode = jsonObj.getInt("handshakeCode");
                            if (600 == handshakeCode) {
                                String content = jsonObj.getString("content");
                                String dataJson = "{\"type\":" + 2 + ", \"from\":\"system\", \"content\":" + JSONObject.quote(content) + ", \"to\":\"" + packet.getUid() + "\"}";
                                WeimiNotice noticeContent = new WeimiNotice(NoticeType.notice, dataJson, "");
                                NotifyCenter.clientNotifyChannel.add(noticeContent);
								return 402;
                            }
                        }
                     }
                } catch (Exception e) {
                	// A body that fails to parse is only logged; control then continues to the
                	// success path and returns 200.
                	WeimiNotice noticeContent = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "=====" +e.getMessage(), "");
                    NotifyCenter.clientNotifyChannel.add(noticeContent);
                    e.printStackTrace();
                }
            }
        	
            //重新认证成功，修改状态值
            WeimiNotice noticeContent = new WeimiNotice(NoticeType.reconnected, "", "");
            NotifyCenter.clientNotifyChannel.add(noticeContent);
            if(DebugConfig.DEBUG){
                System.out.println("重新认证成功 ，reconnected");
            }
            WeimiNotice noticeLog = new WeimiNotice(NoticeType.logging, "重新认证成功 reAuthWChat processing successfully", "");
            NotifyCenter.clientNotifyChannel.add(noticeLog);
            // The packet's text becomes the new token, which MAuth types then use in later
            // handshakes.
            setToken(packet.getText());
            return 200;

        } catch (InterruptedException e) {
        	WeimiNotice noticeContent = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "====重新认证被中断" +e.getMessage()+e.getCause(), "");
            NotifyCenter.clientNotifyChannel.add(noticeContent);
			e.printStackTrace();
		}
        return 403;
    }

    /**
     * 停止连接
     *
     */
    public synchronized void stopConnection() {
    	HttpUtil.stop();
    }
    
    /**
     * 清空该实例的数据
     */
    public void clear() {
        if(DebugConfig.DEBUG){
            System.out.println("Clear managerCenter information");
        }
        // Stops the transport and drops credentials and device info; the connected and authed
        // flags and the server addresses are left as they are, and checkDeviceInfo fails until
        // setDeviceInfo is called again.
        HttpUtil.stop();
        usernameAndPassword = null;
        token = null;
        deviceInfo = null;
    }
    
    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
    
    public NetworkType getNetworkType() {
        return netWorkType;
    }

    public void setNetworkType(NetworkType networkType) {
        netWorkType = networkType;
    }
    
    public int getSliceSize() {
		return sliceSize;
	}

	public void setSliceSize(int sliceSize) {
		this.sliceSize = sliceSize;
	}

	public int getMetaMaxLength() {
		return metaMaxLength;
	}

	public String getUid() {
    	return uid;
    }

    public void setUid(String uid) {
    	this.uid = uid;
    }
    /**
     * 握手成功后由服务器下发的 Token
     */
    public String getToken() {
    	return token;
    }

	public void setToken(String token) {
        if(DebugConfig.DEBUG){
            System.out.println("setToken : " + (token == null ? "null" : "<hidden>"));
        }
        this.token = token;
    }
	
	/**
	 * 检查设备信息是否设置了
	 * @throws WChatException 
	 */
    public void checkDeviceInfo() throws WChatException {
    	// Throws with code 603 until setDeviceInfo has stored a device.
    	if (this.deviceInfo == null)
    		throw new WChatException("请先设置设备信息", 603);	
    }
	
    /**
     * 检查deviceInfo的正确性，并设置为当前设备信息
     * 
     * @param deviceInfo
     * @throws WChatException 
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) throws WChatException {
    	// deviceType is validated first. If OpenUDID is not ready yet, udid gets a placeholder
    	// that getUseragent swaps out later.
    	this.checkDeviceInfo(deviceInfo);
        deviceInfo.udid = (!OpenUDID_manager.isInitialized())? "REPLACE_UDID" : OpenUDID_manager.getOpenUDID();
        this.deviceInfo = deviceInfo;
    }
    
    /**
     * sdk 设置平台信息
     * 
     * @param clientVersion
     * @param type
     */
    public void setPlatformInfo(String clientVersion ,ServerType type, String acceptLanguage, String channel, String clientid) throws WChatException {
    	// clientid is mandatory. deviceInfo must already be set, because its udid and deviceType
    	// are read below.
    	if(clientid == null) {
        	throw new WChatException("请设置ClientId", 603);
        }
        clientId = clientid;
        // Format is sdkVersion-clientVersion-udid-deviceType-channel. Hyphens inside deviceType
        // become spaces so the dash-separated fields stay distinct; for example, deviceType
        // "phone-x" becomes "phone x".
        useragent = sdkVersion + "-" + clientVersion + "-" + deviceInfo.udid + "-" + deviceInfo.deviceType.replace("-", " ") + "-" + channel;
        language = acceptLanguage;
		// Each known platform sets the long-connection, API and history addresses and turns debug
		// output on. The dev platform shares the test long-connection and history addresses but
		// uses its own API address; any other type leaves all addresses unchanged. Countly is
		// configured only when CountlyEnable is true.
		switch (type) {
		case weimiPlatform:
			setServerIp(WeimiInfo.serverIpLong);
			DebugConfig.DEBUG = true;
			apiServerIp = WeimiInfo.serverIpShort;
			historyServerIp = WeimiInfo.historyServerIp;
			if(CountlyEnable)
                Countly.sharedInstance().setConfig(WeimiInfo.countlyServerURL, clientid);
			break;
		case weimiTestPlatform:
			setServerIp(WeimiInfo.testServerIpLong);
			DebugConfig.DEBUG = true;
			apiServerIp = WeimiInfo.testServerIpShort;
			historyServerIp = WeimiInfo.testHistoryServerIp;
			if(CountlyEnable)
                Countly.sharedInstance().setConfig(WeimiInfo.testCountlyServerURL, clientid);
			break;
			
		case weimiDevPlatform:
			
			setServerIp(WeimiInfo.testServerIpLong);
			DebugConfig.DEBUG = true;
			apiServerIp = WeimiInfo.devServerIpShort;
			historyServerIp = WeimiInfo.testHistoryServerIp;
			if(CountlyEnable)
                Countly.sharedInstance().setConfig(WeimiInfo.testCountlyServerURL, clientid);
			break;

		default:
			break;
		}
    }
    
    public String getHistoryServerIp() {
    	return historyServerIp;
    }
    
    public String getUrl() {
    	return apiServerIp;
	}

	public String getUseragent() {
        // Once OpenUDID is ready, the placeholder is replaced and the result is stored back, so
        // the swap happens only once.
        if(useragent.contains("REPLACE_UDID") && OpenUDID_manager.isInitialized())
            useragent = useragent.replaceFirst("REPLACE_UDID", OpenUDID_manager.getOpenUDID());
        return useragent;
    }

    public String getLanguage() {
        return language;
    }
    
    /**
     * Private overload used by setDeviceInfo; only deviceType is checked, through CheckUtil.
     */
    private void checkDeviceInfo(DeviceInfo deviceInfo) throws WChatException {
        CheckUtil.StringCheck(deviceInfo.deviceType, "deviceType");
    }
    
    public byte getProtocolVersion() {
		return protocolVersion;
	}

	public String getAuthType() {
    	return authType;
    }
    
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    String getOtoken() {
        return otoken;
    }

    /**
     * 设置otoken，otoken encode by public key.
     * @param otoken
     * @throws WChatException 
     */
    public void setOtoken(String otoken) throws WChatException {
    	try {
			// Same encryption and 604 rethrow as setUsernamePassword, applied to the OAuth token
			// alone.
			this.otoken = RsaTool.encryptPassword(otoken);
		} catch (WChatException e) {
			throw new WChatException(e.getMessage(), e, 604);
		}
    }
    
    public String getAuthHeader() {
    	String authHeader = null;
		// The credential is picked by authType prefix: MAuth gives the token, the Basic family
		// gives the encrypted user/password, and the OAuth family gives the encrypted otoken. A
		// null or unknown type gives null.
		if(authType != null) {
			if(authType.startsWith("MAuth")){
				authHeader = getToken();
    	    }else if (authType.startsWith("Basic")
   		       || authType.startsWith("MBasic")
   		       || authType.startsWith("WBasic")
   		       || authType.startsWith("MWBasic")) {
		    	authHeader = getUsernamePassword();
			}else if (authType.startsWith("OAuth")
					||authType.startsWith("MOAuth")
					||authType.startsWith("WOAuth")
					||authType.startsWith("MWOAuth")) {
				authHeader = getOtoken();
			}
		}
		return authHeader;
    }
    
    public void setRefreshToken(String refreshToken) {
    	this.refreshToken = refreshToken;
    }
    
    public String getRefreshToken() {
    	String refreshToken = null;
    	// The refresh token is returned only for OAuth-family auth types; for any other type it is
    	// null, so getHandshakeReq leaves its header out.
    	if(authType != null) {
    		if(authType.startsWith("OAuth")
    			||authType.startsWith("MOAuth")
    			||authType.startsWith("WOAuth")
    			||authType.startsWith("MWOAuth")) {
    			refreshToken = this.refreshToken;
    		}
    	}
        return refreshToken;
    }

	public boolean isAuthHeader() {
		return authHeader;
	}

	public void setAuthHeader(boolean authHeader) {
		this.authHeader = authHeader;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isAuthed() {
		return authed;
	}

	public void setAuthed(boolean authed) {
		this.authed = authed;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}
	
	public boolean isOauth() {
		return isOauth;
	}

	public void setOauth(boolean isOauth) {
		this.isOauth = isOauth;
	}
	
	public void setContext(Context pContext) {
		mContext = pContext;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public void setProvider(String pProvider) {
		provider = pProvider;
	}
	
	/**
	 * 组装认证头部信息
	 * @return
	 */
	protected Weimi.HttpReq.Builder getHandshakeReq() {
		// Each header is added only when its value is non-null. Authorization is sent as
		// "<authType> <credential>" and needs both parts; X-Provider is always sent, falling back
		// to a fixed default when no provider is set.
		Weimi.HttpReq.Builder builder = Weimi.HttpReq.newBuilder();
		if(getAuthType() != null && getAuthHeader() != null) {
			builder.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("authorization"))
					.setValue(ByteString.copyFromUtf8(getAuthType() + " "+ getAuthHeader())));
		}
		// useragent and language start as empty strings, so these headers are sent even before
		// setPlatformInfo runs, unless language was set to null there.
		if(getUseragent() != null) {
			builder.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-WVersion"))
					.setValue(ByteString.copyFromUtf8(getUseragent())));
		}
		if(getLanguage() != null) {
			builder.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("Accept-Language"))
					.setValue(ByteString.copyFromUtf8(getLanguage())));
		}
		if(getRefreshToken() != null) {
			builder.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("Refresh-Token"))
					.setValue(ByteString.copyFromUtf8(getRefreshToken())));
		}
		if(clientId != null) {
			builder.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-Client-ID"))
					.setValue(ByteString.copyFromUtf8(clientId)));
		}
		if(provider != null) {
			builder.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-Provider"))
					.setValue(ByteString.copyFromUtf8(provider)));
		}else {
			builder.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-Provider"))
					.setValue(ByteString.copyFromUtf8("weimi")));
		}
		return builder;
	}
}
