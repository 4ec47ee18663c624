/*
 * Declares the operations the SDK exposes; only signatures are given here. Methods that throw the
 * checked WChatException force callers to catch or declare it. Most methods taking an HttpCallback
 * declare no checked exception and return boolean. Parameter types tie it to ServerType,
 * RequestType, ConvType and MetaMessageType.
 */
package matrix.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import matrix.sdk.data.AuthResultData;
import matrix.sdk.message.ConvType;
import matrix.sdk.message.NetworkType;
import matrix.sdk.message.WChatException;
import matrix.sdk.protocol.MetaMessageType;
import matrix.sdk.util.HttpCallback;

public interface WChatApi {
	public AuthResultData registerApp(Context context, String appId, String phoneNumber, String xwVersion, int timeout) throws WChatException;
	public AuthResultData testRegisterApp(Context context, String appId, String appName, String xwVersion, int timeout) throws WChatException;
	/**
	 * authUser and OauthUser share an identical signature, so only the method name tells them
	 * apart.
	 */
	public AuthResultData authUser(String userId, String passport, boolean a, int i) throws WChatException;
	public AuthResultData OauthUser(String userId, String passport, boolean a, int i) throws WChatException;
	/**
	 * Takes filePath and fileTag. The overload at 285 adds a header map before timeout.
	 */
	public boolean commonInterface(String url, String param, RequestType type, ServerType serverType, String filePath, byte[] fileData, String fileTag, int timeout) throws WChatException;
	/**
	 * Takes the same fileParam, fileData, callBackId and callback set that
	 * ShortConnect.shortUrlConnect accepts. There a non-null callback receives the reply directly,
	 * and otherwise notices tagged with callBackId are posted.
	 */
	public boolean commonInterface(String url, String param, RequestType type, ServerType serverType, String fileParam, byte[] fileData, String callBackId, HttpCallback callback, int timeout) throws WChatException;
	public boolean logout();
	public boolean commonInterface(String url, String param, RequestType type,ServerType serverType, String filePath, byte[] fileData, String fileTag,Map<String, String> header, int timeout) throws WChatException;	
	/**
	 * sendText and sendMixedText take identical parameters.
	 */
	public boolean sendText(String senderId, String receiverId, String content, ConvType convType, byte[] padding, int timeout) throws WChatException;
	public boolean sendNoticeMessage(String conversationId, int duration, String content) throws WChatException;
	public boolean sendMixedText(String senderId, String receiverId, String content, ConvType convType, byte[] padding, int timeout) throws WChatException;
	public boolean sendVoice(String senderId, String receiverId, byte[] voiceData, ConvType convType, byte[] padding, int timeout) throws WChatException ;
	/**
	 * Adds fileId, size and isEnd to the sendVoice parameters.
	 */
	public boolean sendVoiceContinue(String senderId, String receiverId, String fileId, 
			int size, boolean isEnd, byte[] voiceData, ConvType convType, byte[] padding, int timeout) throws WChatException ;
	/**
	 * The only send method returning int rather than boolean. fileLength is an int array and sha1
	 * a byte array.
	 */
	public int sendFile(String senderId, String receiverId, String fileName, 
			String filePath, MetaMessageType type, int[] fileLength, ConvType convType, byte[] padding, byte[] sha1, int timeout) throws WChatException;

	public boolean forwardFile(String senderId, String receiverId, String fileId, String folderId, 
			MetaMessageType type, ConvType convType, byte[] padding, byte[] sha1, int n, int m, int timeout) throws WChatException;
	/**
	 * Takes start, len and an int array mu alongside the file id and target path. downloadAllFile
	 * drops these.
	 */
	public boolean downloadFile(String fid, String path, int start, int[] mu, int len, int timeout) throws WChatException;
	public boolean downloadAllFile(String fid, String path, int timeout) throws WChatException;
	public boolean uploadContact(String uid, String contactType, int timeout) throws WChatException;
	public String getMtoken() throws WChatException;
	public String getXWVersionInfo();
	public String getUID();
	public void active();
	public NetworkType getNetworkType();
	/**
	 * From here the short* methods all take an HttpCallback and timeout and declare no checked
	 * exception.
	 */
	public boolean shortPushShowUser(HttpCallback callback, int timeout);
	public boolean shortPushCreate(String content, String extra, HttpCallback callback, int timeout);
	public boolean shortPushCancel(HttpCallback callback, int timeout);
	public boolean shortAddBlack(String receiverId, HttpCallback callback, int timeout);
	public boolean shortDelBlack(String receiverId, HttpCallback callback, int timeout);
	public boolean shortGetBlack(HttpCallback callback, int timeout);
	public boolean shortGetHistoryByTime(String senderId, long recordTime, int count, ConvType convType, HttpCallback callback, int timeout);
	public boolean shortGroupCreate(HttpCallback callback, int timeout);
	/**
	 * groupId is a long here and in the other group calls, but a String in shortGroupList.
	 */
	public boolean shortGroupuserAdd(long groupId, String addList, HttpCallback callback, int timeout);
	public boolean shortGroupuserDel(long groupId, String delList, HttpCallback callback, int timeout);
	public boolean shortGroupuserList(long groupId, HttpCallback callback, int timeout);
	public boolean shortGroupList(String groupId, HttpCallback callback, int timeout);
	public boolean shortExitGroup(long groupId, HttpCallback callback, int timeout);
	
	public void resetPassword(String newPassword , String md5Password) throws WChatException;

	//屏蔽Push
	public void syncShieldMsg(String userId, String shieldList) throws WChatException;
	public void enterShieldGroup(String shieldList) ;
	public void exitShieldGroup(String shieldList) ;
	
	//统计
	public void recordEvent(String name, int count);
	public void recordEvent(String name, int count, double number);
	public void recordEvent(String name, Map<String, String> segment, int count);
	public void recordEvent(String name,Map<String,String> segment,int count, double sum);
	
	/**
	 * Byte counters take a long length and return nothing.
	 */
	public void recordOthersBytes(long length);
	public void recordImgBytes(long length);			//图片消息量流量统计
	public void recordThirdpartyBytes(long length);		//第三方消息量流量统计
	
	public void conferenceRequestRoom(String roomName);
	/**
	 * The conference methods use raw List, so the compiler does not check element types.
	 */
	public void conferenceInviteUsers(List userList, String extraData, String roomId, String roomName);
	public void conferenceKick(List rejectList, String extraData);
	public void conferenceMute(List muteList, String extraData);
	public void conferenceUnmute(List unmuteList, String extraData);
	public void conferenceRoommateList(String userId, String extraData);
	
	
	/**
	 * Unlike the other callback-taking methods, the chat room calls also declare WChatException.
	 */
	public boolean enterChatRoom(String uid, HttpCallback callback, int timeout) throws WChatException;
	public boolean exitChatRoom(String uid, HttpCallback callback, int timeout)throws WChatException;
}
