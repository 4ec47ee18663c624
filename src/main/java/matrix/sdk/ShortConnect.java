package matrix.sdk;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.sdk.handler.SyncDecoder;
import matrix.sdk.message.ConvType;
import matrix.sdk.message.HistoryMessage;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WChatException;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.FolderID;
import matrix.sdk.protocol.MetaMessageType;
import matrix.sdk.protocol.WChatMessage;
import matrix.sdk.util.ApacheHttpClient;
import matrix.sdk.util.ApiHttpClient;
import matrix.sdk.util.HttpCallback;
import matrix.sdk.util.ManagerCenter;

public class ShortConnect {
	/**
	 * Copied once at construction, so a later change to WeimiInfo.serverIpShort does not reach
	 * this instance until resetBaseUrl runs.
	 */
	private String baseUrl = WeimiInfo.serverIpShort;
	protected ManagerCenter managerCenter;	
	private ApiHttpClient httpClient = new ApacheHttpClient();
	public ShortConnect() {
		managerCenter = ManagerCenter.getInstance();
	}

	public void resetBaseUrl() {
		baseUrl = managerCenter.getUrl();
	}

	public boolean shortConnect(String url,Map<String, String> header, String params,
			RequestType requestType,String fileParam, byte[] fileData, HttpCallback callBack, int timeout) {
		// history requests are answered with raw bytes
		if (url.contains("http://") && url.contains("getHistoryMessage")) {
			return shortUrlConnect(url, header, params, requestType, fileParam, fileData, callBack, true, timeout);
		}
		else if (url.contains("http://")) {
			return shortUrlConnect(url, header, params, requestType, fileParam, fileData, callBack, false, timeout);
		}
		else {
			return shortUrlConnect(baseUrl + url, header, params, requestType, fileParam, fileData, callBack, false, timeout);
		}
	}

	private boolean shortUrlConnect(String url,Map<String, String> header, String params, 
			RequestType requestType, String fileParam, byte[] fileData, HttpCallback callBack, boolean isReturnByte, int timeout) {
		// Example: "uid=7&name=a%20b&flag" gives {uid="7", name="a b", flag=""}. The one-argument
		// URLDecoder.decode uses the platform default charset and turns "+" into a space.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		if (params!= null && params.length() > 0) {
	        String[] param = params.split("&");
	        for (int i = 0; i < param.length; i++) {
	        	String[] p = param[i].split("=");
	        	// A piece with no "=" or nothing after it, such as "flag" or "k=", splits into one
	        	// element and maps to an empty string.
	        	if (p.length < 2 && p.length > 0) {
	        		paramMap.put(p[0], ""); 
	        	}
	        	else {
	        		// Only the second piece is kept, so "x=1=2" stores "1". A repeated key
	        		// overwrites the earlier value.
	        		paramMap.put(p[0], URLDecoder.decode(p[1]));
	        	}
	        }
		}
		
		// File bytes share the map with the text parameters, so a text parameter named like
		// fileParam is replaced. Null or empty fileData adds nothing.
		if (fileData != null && fileData.length > 0) {
			paramMap.put(fileParam, fileData);
		}
		ApiHttpClient.RequestBuilder builder;
        // Any other requestType, including null, builds a POST.
        if (requestType == RequestType.GET) {
        	builder = httpClient.buildGet(url); 
        }
        else {
        	builder = httpClient.buildPost(url); 
        }
        // isReturnByte chooses executeAsyncWithByteReturn instead of executeAsync on the same
        // builder chain.
        if (!isReturnByte) {
        	builder.withHeader(header).withParam(paramMap).withTimeout(timeout).executeAsync(callBack);
        }
        else {
        	builder.withHeader(header).withParam(paramMap).withTimeout(timeout).executeAsyncWithByteReturn(callBack);
        }
		// The request is only started here, so the return value says nothing about its outcome; it
		// is always true.
		return true;
	}


	/**
	 * Uses the same URL dispatch as the first overload, but passes callBackId on so that replies
	 * can be tagged when no callback is given.
	 */
	public boolean shortConnect(String url,Map<String, String> header, String params,
			RequestType requestType,String fileParam, byte[] fileData, String callBackId, HttpCallback callback, int timeout) {
		if (url.contains("http://") && url.contains("getHistoryMessage")) {
			return shortUrlConnect(url, header, params, requestType, fileParam, fileData, callBackId, true, callback, timeout);
		}
		else if (url.contains("http://")) {
			return shortUrlConnect(url, header, params, requestType, fileParam, fileData, callBackId, false, callback, timeout);
		}
		else {
			return shortUrlConnect(baseUrl + url, header, params, requestType, fileParam,
					fileData, callBackId, false, callback, timeout);
		}
	}

	public  boolean shortUrlConnect(String url,Map<String, String> header, String params, 
			RequestType requestType, String fileParam,
			byte[] fileData, String callBackId, boolean isReturnByte, HttpCallback callback, int soTimeout) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		if (params!= null && params.length() > 0) {
	        String[] param = params.split("&");
	        for (int i = 0; i < param.length; i++) {
	        	String[] p = param[i].split("=");
	        	if (p.length < 2 && p.length > 0) {
	        		paramMap.put(p[0], ""); 
	        	}
	        	else {
	        		paramMap.put(p[0], URLDecoder.decode(p[1]));
	        	}
	        }
		}
		
		if (fileData != null && fileData.length > 0) {
			paramMap.put(fileParam, fileData);
		}
		ApiHttpClient.RequestBuilder builder;
        if (requestType == RequestType.GET) {
        	builder = httpClient.buildGet(url); 
        }
        else {
        	builder = httpClient.buildPost(url); 
        }
        
        // A non-null callback takes priority and isReturnByte is ignored: even a history URL then
        // goes through executeAsync.
        if (callback != null) {
        	builder.withHeader(header).withParam(paramMap).withTimeout(soTimeout).executeAsync(callback);
        	return true;
        }
        
        if (!isReturnByte) {
        	builder.withHeader(header).withParam(paramMap).withTimeout(soTimeout).executeAsync(new HttpCallback() {

    			@Override
    			public void onResponse(String result) {
    				try {
    					// The raw reply string is posted as a weibo notice tagged with callBackId.
    					WeimiNotice notice = new WeimiNotice(NoticeType.weibo, result, callBackId);
    					NotifyCenter.clientNotifyChannel.add(notice);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}

                // Never used on this path, because executeAsync was chosen.
                @Override
    			public void onResponse(byte[] result) {
    				
    			}

                @Override
    			public void onResponseHistory(List<HistoryMessage> historyMessage) {
    				
    			}

    			@Override
    			public void onError(Exception e) {
    				e.printStackTrace();
    				// The error is wrapped with code 610. The notice is keyed by the exception
    				// message, and callBackId travels inside the WChatException.
    				WChatException wChatException = new WChatException(callBackId,e,610);
    				WeimiNotice notice = new WeimiNotice(NoticeType.exception, wChatException,wChatException.getMessage());
    				NotifyCenter.clientNotifyChannel.add(notice);
    			}
    		});
        }
        else {
        	builder.withHeader(header).withParam(paramMap).withTimeout(soTimeout).executeAsyncWithByteReturn(new HttpCallback () {

    			@Override
    			public void onResponse(String result) {
    				
    			}
    			@Override
    			public void onResponseHistory(List<HistoryMessage> historyMessage) {
    				}
    			@Override
    			public void onResponse(byte[] result) {
    				try {
    					// The list is built even when result is null, so null bytes still produce
    					// a historymessage notice with an empty list.
    					List<HistoryMessage> historyMessage = new ArrayList<HistoryMessage>();
    			
    					if (result != null) {
    						// A parse or decode failure is only printed; metas decoded before it
    						// stay in the list and are still posted.
    						try {
    							WChatMessage.SyncResp resp = WChatMessage.SyncResp.parseFrom(result);
    							String folderId = resp.getFolderId();
    							// Starts as single and keeps it when no tag matches. Tags are
    							// checked in order CONV, GROU/PROP, ROOM, and the first match
    							// wins.
    							ConvType convType = ConvType.single;
    							if (folderId.contains(FolderID.CONV_TAG)) {
    								convType = ConvType.single;
    							}
    							else if (folderId.contains(FolderID.GROU_TAG) || folderId.contains(FolderID.PROP_TAG)) {
    								convType = ConvType.group;
    							}
    							else if (folderId.contains(FolderID.ROOM_TAG)) {
    								convType = ConvType.room;
    							}
    							for (WChatMessage.Meta meta: resp.getServerChangesList() ) {
    								HistoryMessage message = null;
    								// The type comes from the first byte of meta.getType(). An
    								// empty type throws here and ends decoding through the inner
    								// catch.
    								MetaMessageType type = MetaMessageType.valueOf(meta.getType().toByteArray()[0]);
    								if (MetaMessageType.text == type) {
    									message = new HistoryMessage(NoticeType.textmessage, SyncDecoder.getTextMsg(meta, convType));
    								}
    								else if (MetaMessageType.mixed == type) {
    									message = new HistoryMessage(NoticeType.mixedtextmessage, SyncDecoder.getTextMsg(meta, convType));
    								}
    								else if (MetaMessageType.voice == type) {
    									message = new HistoryMessage(NoticeType.audiomessage, SyncDecoder.getAudioMsg(meta, convType));
    								}
    								else if (MetaMessageType.image == type 
    										|| MetaMessageType.video == type
    										|| MetaMessageType.file == type
    										|| MetaMessageType.audio == type) {
    									// Image, video, file and audio all become filemessage;
    									// voice is the separate audiomessage case.
    									message = new HistoryMessage(NoticeType.filemessage, SyncDecoder.getFileMsg(meta, convType));
    								}
    								else if (MetaMessageType.property == type) {
    									// Property metas carry only the meta id.
    									message = new HistoryMessage(NoticeType.GMembers, meta.getId());
    								}
    								// Types not matched above leave message null, and the null is
    								// still added, so the posted list can hold null entries.
    								historyMessage.add(message);
    							}
    						} catch (Exception e) {
    							e.printStackTrace();	
    						}
    					}
    					// One notice is posted per response, after every meta has been handled.
    					WeimiNotice notice = new WeimiNotice(NoticeType.historymessage, historyMessage,callBackId);
    					NotifyCenter.clientNotifyChannel.add(notice);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}

    			@Override
    			public void onError(Exception e) {
    				// Same code 610 wrapping as the text path, but without printing the stack
    				// trace.
    				WChatException wChatException = new WChatException(callBackId, e,610);
    				WeimiNotice notice = new WeimiNotice(NoticeType.exception, wChatException,
    						wChatException.getMessage());
    				NotifyCenter.clientNotifyChannel.add(notice);
    			}
    		});
        }
		return true;
	}	
}
