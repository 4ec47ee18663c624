/*
 * Implements WChatApi over two channels: short HTTP requests through ShortConnect, whose headers
 * come from the ManagerCenter session, and long-connection packets put on WChatStore.messageQ.
 * register, authUser and OauthUser store credentials and then call login, which opens the long
 * link and handshakes; logout undoes all of it. Chat messages become Meta protobufs queued per
 * folder and pushed by a folder sync, with a timer raising senderror unless something removes it
 * first. File transfers run on background threads that send FilePiece requests and block on
 * per-request queues filled by BasicRespHandler.
 */
package matrix.sdk;

import android.content.Context;
import android.os.Build;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import matrix.sdk.countly.Countly;
import matrix.sdk.countly.OpenUDID_manager;
import matrix.sdk.data.AuthResultData;
import matrix.sdk.handler.BasicRespHandler;
import matrix.sdk.message.CmdType;
import matrix.sdk.message.ConvType;
import matrix.sdk.message.HistoryMessage;
import matrix.sdk.message.NetworkType;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WChatException;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.FolderID;
import matrix.sdk.protocol.MetaMessageType;
import matrix.sdk.protocol.WChatMessage;
import matrix.sdk.protocol.Weimi;
import matrix.sdk.util.DeviceInfo;
import matrix.sdk.util.HttpCallback;
import matrix.sdk.util.ManagerCenter;
import matrix.sdk.util.MessageEntity;
import matrix.sdk.util.WChatStore;
import matrix.sdk.util.WChatUtil;
import matrix.sdk.util.WeimiUtil;

public class WChatApiImpl implements WChatApi {
	/**
	 * Holds the session and the long connection (uid, token, auth type, device and platform info,
	 * timers); because it is static, every WChatApiImpl instance shares one session.
	 */
	protected static ManagerCenter managerCenter;
	/**
	 * Shared with BasicRespHandler: it holds the per-folder send queues, the receipt timers keyed
	 * by seqId, the seqId-to-caller-ID map and the answer queues of pending file requests.
	 */
	protected static WChatStore wChatStore;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** 消息序列号 */
	private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

	/**
	 * Per instance; register calls resetBaseUrl on it after setting the platform info.
	 */
	private final ShortConnect shortConnect = new ShortConnect();

	@Override
	public AuthResultData registerApp(Context context, String appId, String phoneNumber, String xwVersion, int timeout) throws WChatException {
		// The two registration entries differ only in the extra form field and the ServerType
		// handed to ManagerCenter: a phone number for the platform, an app name for the test
		// platform.
		return register(context, appId, "phoneNumber=" + phoneNumber, xwVersion, ServerType.weimiPlatform, timeout);
	}

	@Override
	public AuthResultData testRegisterApp(Context context, String appId, String appName, String xwVersion, int timeout) throws WChatException {
		return register(context, appId, "appName=" + appName, xwVersion, ServerType.weimiTestPlatform, timeout);
	}

	/**
	 * 设置 SDK，注册，再用得到的 token 登录
	 */
	private AuthResultData register(Context context, String appId, String param, String xwVersion,
			ServerType type, int timeout) throws WChatException {
		// header() reads the user agent and language from ManagerCenter, so context, device and
		// platform info are stored before the /register request goes out.
		managerCenter.setContext(context);
		// Caches the device ID that Countly later sends as device_id.
		OpenUDID_manager.sync(context);
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.deviceType = Build.MODEL;
		managerCenter.setDeviceInfo(deviceInfo);
		managerCenter.setPlatformInfo(xwVersion, type, Locale.getDefault().toString(), "android", appId);
		shortConnect.resetBaseUrl();

		try {
			// Blocks until the reply, which must be a JSON object with uid and token, e.g.
			// {"uid":"u1","token":"t1"}. A missing field raises JSONException, which is rethrown
			// as 610, and login is then never attempted.
			JSONObject json = new JSONObject(request("/register", "appId=" + URLEncoder.encode(appId) + "&" + param, timeout));
			managerCenter.setUid(json.getString("uid"));
			managerCenter.setToken(json.getString("token"));
		} catch (JSONException e) {
			throw new WChatException("register", e, 610);
		}
		// The stored token now makes header() send authorization "MAuth t1" on every later short
		// request.
		return login("MAuth");
	}

	/**
	 * API 请求的头部，由 ManagerCenter 的会话信息组成
	 */
	private static Map<String, String> header() {
		// Built fresh per call, so callers may add to it. No authorization header is sent before a
		// token exists, as during /register, and X-Client-ID appears only once clientId is set.
		Map<String, String> header = new HashMap<String, String>();
		if (managerCenter.getToken() != null)
			header.put("authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("Accept-Language", managerCenter.getLanguage());
		if (managerCenter.clientId != null)
			header.put("X-Client-ID", managerCenter.clientId);
		return header;
	}

	private boolean api(String url, String params, HttpCallback callback, int timeout) {
		// Every api() call is a POST without a file; the boolean is shortConnect's own result, and
		// the reply arrives later through the callback.
		return shortConnect.shortConnect(url, header(), params, RequestType.POST, null, null, callback, timeout);
	}

	/**
	 * 等待应答的 API 请求；失败时抛出(610，消息为 url)
	 */
	private String request(String url, String params, int timeout) throws WChatException {
		// Turns the callback into a blocking call: the queue receives either the reply String or
		// the Exception. take has no limit of its own and returns only when onResponse(String) or
		// onError fires.
		final LinkedBlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
		api(url, params, new HttpCallback() {
			@Override
			public void onResponse(String result) {
				answer.add(result);
			}

			@Override
			public void onResponse(byte[] result) {
			}

			@Override
			public void onResponseHistory(List<HistoryMessage> historyMessage) {
			}

			@Override
			public void onError(Exception e) {
				answer.add(e);
			}
		}, timeout);
		try {
			Object result = answer.take();
			// A callback error becomes 610 and an interrupt while waiting becomes 608, both with
			// the url as the message.
			if (result instanceof Exception)
				throw new WChatException(url, (Exception) result, 610);
			return (String) result;
		} catch (InterruptedException e) {
			throw new WChatException(url, e, 608);
		}
	}

	@Override
	public AuthResultData authUser(String userId, String passport, boolean a, int i) throws WChatException {
		// Stores the uid and the Basic credentials in ManagerCenter; login then starts the
		// connection with auth type Basic.
		managerCenter.checkDeviceInfo();
		managerCenter.setUid(userId);
		managerCenter.setUsernamePassword(userId, passport);
		return login("Basic");
	}

	@Override
	public AuthResultData OauthUser(String userId, String passport, boolean a, int i) throws WChatException {
		// Same path as authUser, but the passport is kept as an OAuth token and the auth type is
		// OAuth.
		managerCenter.checkDeviceInfo();
		managerCenter.setUid(userId);
		managerCenter.setOtoken(passport);
		return login("OAuth");
	}

	/**
	 * 建立长连接并握手
	 */
	private AuthResultData login(String authType) {
		// The auth type goes into ManagerCenter ahead of startConnection and reAuthWChat. The code
		// is 403 when the connection cannot start, otherwise reAuthWChat's result, and only 200
		// counts as success. On success WChatUtil.getUnreadItem runs; on failure the connection is
		// stopped so no unauthenticated link stays open.
		managerCenter.setAuthType(authType);
		AuthResultData result = new AuthResultData();
		result.code = managerCenter.startConnection(false) ? managerCenter.reAuthWChat() : 403;
		result.success = result.code == 200;
		managerCenter.setAuthed(result.success);
		if (result.success)
			WChatUtil.getUnreadItem();
		else
			managerCenter.stopConnection();
		return result;
	}

	/**
	 * The type becomes a one-byte field from type.get(), content and padding are copied into
	 * ByteStrings, and padding stays unset when null; send adds id, from, to and time later.
	 */
	private static WChatMessage.Meta.Builder meta(MetaMessageType type, byte[] content, byte[] padding) {
		WChatMessage.Meta.Builder meta = WChatMessage.Meta.newBuilder()
				.setType(ByteString.copyFrom(new byte[] { type.get() })).setContent(ByteString.copyFrom(content));
		if (padding != null)
			meta.setPadding(ByteString.copyFrom(padding));
		return meta;
	}

	/**
	 * 消息放入其 folder 的发送队列并同步；timeout 秒内没有回执时通知 senderror
	 */
	private boolean send(String senderId, String receiverId, WChatMessage.Meta.Builder meta, ConvType convType,
			int timeout) throws WChatException {
		// The limit applies to content bytes and is checked before anything is queued; an oversize
		// message throws 605 and leaves no timer or queue entry behind.
		if (meta.getContent().size() > managerCenter.getMetaMaxLength())
			throw new WChatException("content longer than " + managerCenter.getMetaMaxLength(), 605);
		// seqId is at once the message ID on the wire, the key of the receipt timer and the key of
		// the caller-ID mapping.
		final String seqId = String.valueOf(sequence.incrementAndGet());
		// The folder comes from the own uid, the conversation type and the receiver;
		// shortGetHistoryByTime derives it the same way.
		String folderId = FolderID.get(managerCenter.getUid(), convType, receiverId);
		meta.setId(seqId).setFrom(managerCenter.getUid()).setTo(receiverId).setTime(System.currentTimeMillis() / 1000);
		// Maps seqId to the caller's senderId, so notices report the caller's ID rather than the
		// seqId.
		wChatStore.putMsgId(seqId, senderId);
		// The timer notifies only if it removes the tagTimeList entry itself, so any path that
		// removes the seqId first suppresses senderror. With timeout 30, senderror fires 30
		// seconds after send if the entry is still there.
		wChatStore.tagTimeList.put(seqId, managerCenter.scheduledTimer.schedule(new Runnable() {
			@Override
			public void run() {
				if (wChatStore.tagTimeList.remove(seqId) != null) {
					String msgId = wChatStore.getAndRemoveMsgId(seqId);
					NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.senderror, msgId, msgId));
				}
			}
		}, timeout, TimeUnit.SECONDS));
		// Built after id, from, to and time are set, so the queued message carries them.
		final WChatMessage.Meta built = meta.build();
		// 原子地加入：syncContinue 取走队列时不会漏掉这条消息
		wChatStore.sendMeta.compute(folderId, new BiFunction<String, Queue<WChatMessage.Meta>, Queue<WChatMessage.Meta>>() {
			@Override
			public Queue<WChatMessage.Meta> apply(String folder, Queue<WChatMessage.Meta> queue) {
				// The first message for a folder creates its queue; the queue is concurrent
				// because the sync side takes from it while senders add.
				queue = queue == null ? new ConcurrentLinkedQueue<WChatMessage.Meta>() : queue;
				queue.add(built);
				return queue;
			}
		});
		// If the folder is already syncing, startSync only marks it, and the running sync picks up
		// the new message.
		BasicRespHandler.startSync(folderId);
		// Always true: failures surface as exceptions before queuing or as a senderror notice
		// later.
		return true;
	}

	/**
	 * Hands a packet to the long connection through messageQ; an interrupt while putting becomes
	 * 608.
	 */
	private static void put(byte[] entity) throws WChatException {
		try {
			wChatStore.messageQ.put(new MessageEntity(entity));
		} catch (InterruptedException e) {
			throw new WChatException("interrupted", e, 608);
		}
	}

	/**
	 * 经长连接发 JSON 请求，pairs 为键值对
	 */
	private static void longLink(Command command, Object... pairs) throws WChatException {
		// pairs alternate key and value; List values become JSON arrays and others go in as they
		// are. For example, (Shield, "op", "sync", "groups", "g1") gives
		// {"op":"sync","groups":"g1"}. The command name doubles as the packet's callback ID, and a
		// JSON error becomes 608.
		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2)
				json.put((String) pairs[i], pairs[i + 1] instanceof List ? new JSONArray((List<?>) pairs[i + 1]) : pairs[i + 1]);
			put(WeimiUtil.generateRequestEntity(command.name(), 257, ByteString.copyFromUtf8(json.toString()), command));
		} catch (JSONException e) {
			throw new WChatException(command.name(), e, 608);
		}
	}

	/**
	 * For API methods that declare no exception: a failure is reported as an exception notice
	 * instead.
	 */
	private static void notifyLongLink(Command command, Object... pairs) {
		try {
			longLink(command, pairs);
		} catch (WChatException e) {
			BasicRespHandler.notifyException(e);
		}
	}

	@Override
	public boolean logout() {
		// Authed is cleared before the connection stops. Then token, auth type and uid are
		// dropped, so header() stops sending authorization and a later login starts clean.
		// wChatStore.clear and closeNotifyCenter follow, and the method always returns true.
		managerCenter.setAuthed(false);
		managerCenter.stopConnection();
		managerCenter.setToken(null);
		managerCenter.setAuthType(null);
		managerCenter.setUid(null);
		wChatStore.clear();
		NotifyCenter.closeNotifyCenter();
		return true;
	}

	@Override
	public String getMtoken() throws WChatException {
		return managerCenter.getToken();
	}

	@Override
	public String getXWVersionInfo() {
		return managerCenter.getUseragent();
	}

	@Override
	public String getUID() {
		return managerCenter.getUid();
	}

	/**
	 * 应用回到前台：重连次数清零，断线时立即重连
	 */
	@Override
	public void active() {
		managerCenter.isBackground = false;
		managerCenter.reSetRetryCon();
		managerCenter.reConnectLater();
	}

	@Override
	public NetworkType getNetworkType() {
		return managerCenter.getNetworkType();
	}

	@Override
	public boolean commonInterface(String url, String param, RequestType type, ServerType serverType, String filePath, byte[] fileData, String fileTag, int timeout) throws WChatException {
		// fileTag goes into shortConnect's callBackId slot and no callback is given, so no reply
		// is delivered to the caller.
		return shortConnect.shortConnect(url, header(), param, type, filePath, fileData, fileTag, null, timeout);
	}

	@Override
	public boolean commonInterface(final String url, String param, final RequestType type, ServerType serverType, String fileParam, byte[] fileData, final String callBackId, final HttpCallback callback, int timeout) throws WChatException {
		// Same headers as api(), but the method and file data come from the caller.
		return shortConnect.shortConnect(url, header(), param, type, fileParam, fileData, callBackId, callback, timeout);
	}

	@Override
	public boolean commonInterface(String url, String param, RequestType type,ServerType serverType, String filePath, byte[] fileData, String fileTag,Map<String, String> header, int timeout) throws WChatException {
		// Caller headers are added after the defaults and win on the same key; for example,
		// passing Accept-Language en replaces the session language.
		Map<String, String> headers = header();
		headers.putAll(header);
		return shortConnect.shortConnect(url, headers, param, type, filePath, fileData, fileTag, null, timeout);
	}

	@Override
	public boolean sendText(final String senderId, final String receiverId, String content, ConvType convType, byte[] padding, int timeout) throws WChatException {
		// The byte limit in send applies to the UTF-8 form, so 100 Chinese characters count as 300
		// bytes.
		return send(senderId, receiverId, meta(MetaMessageType.text, content.getBytes(UTF8), padding), convType, timeout);
	}

	@Override
	public boolean sendNoticeMessage(String conversationId, int duration, String content) throws WChatException {
		// Goes straight over the long link rather than through send, so there is no folder queue,
		// no seqId and no senderror timer; the server's reply reaches noticeRespHandler.
		longLink(Command.Notice, "type", 1, "from", managerCenter.getUid(), "content", content, "to", conversationId,
				"duration", duration);
		return true;
	}

	@Override
	public boolean sendMixedText(final String senderId, final String receiverId, final String content, ConvType convType, byte[] padding, int timeout) throws WChatException {
		return send(senderId, receiverId, meta(MetaMessageType.mixed, content.getBytes(UTF8), padding), convType, timeout);
	}

	@Override
	public boolean sendVoice(final String senderId, final String receiverId, byte[] voiceData, ConvType convType, byte[] padding, int timeout) throws WChatException {
		return send(senderId, receiverId, meta(MetaMessageType.voice, voiceData, padding), convType, timeout);
	}

	/**
	 * All pieces of one voice stream share fileId as span ID, and size serves as the span sequence
	 * number of every piece but the last.
	 */
	@Override
	public boolean sendVoiceContinue(final String senderId, final String receiverId, final String fileId, final int size, final boolean isEnd, byte[] voiceData, ConvType convType, byte[] padding, int timeout) throws WChatException {
		// 最后一片的序号为 -1
		return send(senderId, receiverId, meta(MetaMessageType.voice, voiceData, padding).setSpanId(fileId)
				.setSpanSequenceNo(isEnd ? -1 : size), convType, timeout);
	}

	/**
	 * 分片上传，再发一条指明该文件的消息。返回分片数
	 */
	@Override
	public int sendFile(final String senderId, final String receiverId, final String fileName, final String filePath,
			final MetaMessageType type, final int[] fileLength, final ConvType convType, final byte[] padding, final byte[] sha1,
			final int timeout) throws WChatException {
		final byte[] data;
		try {
			// The whole file is read into memory on the calling thread; a read error throws 607
			// before any thread starts.
			data = Files.readAllBytes(Paths.get(filePath));
		} catch (IOException e) {
			throw new WChatException(filePath, e, 607);
		}
		final int pieceSize = managerCenter.getSliceSize();
		// Ceiling division: 10000 bytes with a 4096-byte slice gives (10000 + 4095) / 4096 = 3
		// pieces of 4096, 4096 and 1808 bytes. An empty file gives 0 pieces, so only the finished
		// notice and the message are sent.
		final int limit = (data.length + pieceSize - 1) / pieceSize;
		// One builder serves every piece; setIndex and setData overwrite the previous values each
		// round.
		final WChatMessage.FilePiece.Builder piece = WChatMessage.FilePiece.newBuilder()
				.setFileId(UUID.randomUUID().toString()).setFilename(fileName).setFileLength(data.length)
				.setPieceSize(pieceSize).setLimit(limit);
		// Out parameter: the caller learns the byte length at once, before the upload runs.
		fileLength[0] = data.length;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fileId = piece.getFileId();
				try {
					// Pieces go one at a time, each waiting up to timeout seconds for a 200 reply
					// before the next is sent.
					for (int i = 0; i < limit; i++) {
						int offset = i * pieceSize;
						fileRequest(Command.FileUpload, piece.setIndex(i)
								.setData(ByteString.copyFrom(data, offset, Math.min(pieceSize, data.length - offset))).build(), timeout);
						// Progress is a whole percent of pieces sent: with 3 pieces it reports 33,
						// 66, then 100.
						NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.sendfile, (i + 1) * 100 / limit, senderId, fileId));
					}
					NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.sendfinished, fileId, senderId, fileId));
					// With index and data cleared, the remaining FilePiece fields (fileId, name,
					// length, piece size, count) become the message body, so the receiver can
					// fetch the file; send's length limit applies to this encoded form.
					send(senderId, receiverId, meta(type, piece.clearIndex().clearData().build().toByteArray(), padding), convType, timeout);
				} catch (WChatException e) {
					BasicRespHandler.notifyException(e);
				}
			}
		}, "wchat-sendfile").start();
		// Returns the piece count at once; completion is reported only through notices.
		return limit;
	}

	/**
	 * 发一条指明网关上已有文件的消息
	 */
	@Override
	public boolean forwardFile(final String senderId, final String receiverId, String fileId, String folderId,
			MetaMessageType type, ConvType convType, byte[] padding, byte[] sha1, int n, int m, final int timeout) throws WChatException {
		// Asks about the file with no index set and forwards the reply content unchanged as the
		// body of a new message.
		ByteString info = fileRequest(Command.FileDownload, WChatMessage.FilePiece.newBuilder().setFileId(fileId).build(), timeout).getContent();
		return send(senderId, receiverId, meta(type, info.toByteArray(), padding), convType, timeout);
	}

	@Override
	public boolean downloadFile(String fid, String path, int start, int[] mu, final int len, final int timeout) throws WChatException {
		// start is the first piece index and len the number of pieces.
		download(fid, path, start, len, timeout);
		return true;
	}

	@Override
	public boolean downloadAllFile(String fid, String path, final int timeout) throws WChatException {
		// len -1 means every piece from index 0.
		download(fid, path, 0, -1, timeout);
		return true;
	}

	/**
	 * 后台下载 start 起的 len 片(len < 0 为全部)
	 */
	private static void download(final String fid, final String path, final int start, final int len, final int timeout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// "rw" creates the file if needed but does not truncate it, so bytes outside
					// the written pieces stay as they were.
					RandomAccessFile file = new RandomAccessFile(path, "rw");
					try {
						int index = start;
						int end = -1;
						do {
							WChatMessage.FilePiece piece = WChatMessage.FilePiece.parseFrom(fileRequest(Command.FileDownload,
									WChatMessage.FilePiece.newBuilder().setFileId(fid).setIndex(index).build(), timeout).getContent());
							// The end is known only from the first reply's piece count. For
							// example, with start 2, len 3 and limit 4, end = min(4, 5) = 4, so
							// pieces 2 and 3 are fetched; with len < 0, end = limit.
							if (end < 0)
								end = len < 0 ? piece.getLimit() : Math.min(piece.getLimit(), start + len);
							// Each piece lands at index * pieceSize, so a partial download fills
							// the right region of the file; the long cast keeps large offsets from
							// overflowing int.
							file.seek((long) index * piece.getPieceSize());
							file.write(piece.getData().toByteArray());
							// Percent of the requested range: for start 2 and end 4, it reports 50
							// then 100.
							NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.downloadfileprogress,
									(index + 1 - start) * 100 / (end - start), fid, fid));
						} while (++index < end);
					} finally {
						// Closes the file even when a piece request fails.
						file.close();
					}
					// Sent only after every piece is written and the file is closed. An unparsable
					// piece is also an IOException, so it is reported as 607.
					NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.downloadfile, path, fid, fid));
				} catch (WChatException e) {
					BasicRespHandler.notifyException(e);
				} catch (IOException e) {
					BasicRespHandler.notifyException(new WChatException(fid, e, 607));
				}
			}
		}, "wchat-download").start();
	}

	/**
	 * 发文件请求并等待 timeout 秒应答，不是 200 时抛出
	 */
	private static Weimi.WeimiPacket fileRequest(Command command, WChatMessage.FilePiece piece, int timeout) throws WChatException {
		// The answer queue is registered under callbackId before the request goes out, so
		// fileRespHandler can always find it. No reply within timeout seconds throws 400 and a
		// non-200 reply throws its own code. finally removes the entry, so late replies are
		// dropped.
		String callbackId = String.valueOf(sequence.incrementAndGet());
		LinkedBlockingQueue<Weimi.WeimiPacket> answer = new LinkedBlockingQueue<Weimi.WeimiPacket>();
		wChatStore.fileQ.put(callbackId, answer);
		try {
			put(WeimiUtil.generateRequestEntity(callbackId, 257, piece.toByteString(), command));
			Weimi.WeimiPacket packet = answer.poll(timeout, TimeUnit.SECONDS);
			if (packet == null || packet.getCode() != 200)
				throw new WChatException(piece.getFileId(), packet == null ? 400 : packet.getCode());
			return packet;
		} catch (InterruptedException e) {
			throw new WChatException("interrupted", e, 608);
		} finally {
			wChatStore.fileQ.remove(callbackId);
		}
	}

	@Override
	public boolean uploadContact(final String uid, String contactType, final int timeout) throws WChatException {
		// The uid goes out as the contacts field; the reply is passed on as a contact notice for
		// that uid, and an error as a 610 exception notice.
		return api("/contact/upload", "contacts=" + URLEncoder.encode(uid) + "&contactType=" + URLEncoder.encode(contactType), new HttpCallback() {
			@Override
			public void onResponse(String result) {
				NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.contact, result, uid));
			}

			@Override
			public void onResponse(byte[] result) {
			}

			@Override
			public void onResponseHistory(List<HistoryMessage> historyMessage) {
			}

			@Override
			public void onError(Exception e) {
				BasicRespHandler.notifyException(new WChatException(uid, e, 610));
			}
		}, timeout);
	}

	@Override
	public boolean shortPushShowUser(final HttpCallback callback, int timeout) {
		// The push, blacklist, group and room calls are POSTs to fixed paths with URL-encoded
		// fields; the caller's callback receives the reply.
		return api("/push/show", "", callback, timeout);
	}

	@Override
	public boolean shortPushCreate(String content, String extra, final HttpCallback callback, int timeout) {
		return api("/push/create", "content=" + URLEncoder.encode(content) + "&extra=" + URLEncoder.encode(extra), callback, timeout);
	}

	@Override
	public boolean shortPushCancel(final HttpCallback callback, int timeout) {
		return api("/push/cancel", "", callback, timeout);
	}

	@Override
	public boolean shortAddBlack(String receiverId, final HttpCallback callback, int timeout) {
		return api("/black/add", "uid=" + URLEncoder.encode(receiverId), callback, timeout);
	}

	@Override
	public boolean shortDelBlack(String receiverId, final HttpCallback callback, int timeout) {
		return api("/black/del", "uid=" + URLEncoder.encode(receiverId), callback, timeout);
	}

	@Override
	public boolean shortGetBlack(final HttpCallback callback, int timeout) {
		return api("/black/list", "", callback, timeout);
	}

	@Override
	public boolean shortGetHistoryByTime(final String senderId, long recordTime, int count, ConvType convType, final HttpCallback callback, int timeout) {
		String folderId = FolderID.get(managerCenter.getUid(), convType, senderId);
		// A GET to the history server rather than the base URL, with the folder derived as in
		// send, so history matches the conversation's messages.
		return shortConnect.shortConnect(managerCenter.getHistoryServerIp() + "/getHistoryMessage", header(),
				"folderId=" + URLEncoder.encode(folderId) + "&recordTime=" + recordTime + "&count=" + count,
				RequestType.GET, null, null, callback, timeout);
	}

	@Override
	public boolean shortGroupCreate(final HttpCallback callback, int timeout) {
		return api("/group/create", "", callback, timeout);
	}

	@Override
	public boolean shortGroupuserAdd(long groupId, String addList, final HttpCallback callback, int timeout) {
		return api("/group/add", "gid=" + groupId + "&uids=" + URLEncoder.encode(addList), callback, timeout);
	}

	@Override
	public boolean shortGroupuserDel(long groupId, String delList, final HttpCallback callback, int timeout) {
		return api("/group/del", "gid=" + groupId + "&uids=" + URLEncoder.encode(delList), callback, timeout);
	}

	@Override
	public boolean shortGroupuserList(long groupId, final HttpCallback callback, int timeout) {
		return api("/group/users", "gid=" + groupId, callback, timeout);
	}

	@Override
	public boolean shortGroupList(String groupId, final HttpCallback callback, int timeout) {
		return api("/group/list", "", callback, timeout);
	}

	@Override
	public boolean shortExitGroup(long groupId, final HttpCallback callback, int timeout) {
		return api("/group/exit", "gid=" + groupId, callback, timeout);
	}

	@Override
	public void resetPassword(String newPassword , String md5Password) throws WChatException {
		// Blocks for the reply; the new password is stored only after success, so a failed reset
		// leaves the old Basic credentials in place.
		request("/password/reset", "newPassword=" + URLEncoder.encode(newPassword) + "&md5Password=" + URLEncoder.encode(md5Password), 10000);
		managerCenter.setUsernamePassword(managerCenter.getUid(), newPassword);
	}

	@Override
	public void syncShieldMsg(String userId, String shieldList) throws WChatException {
		// Throws on failure, while entering and exiting shield groups report failures as notices
		// instead.
		longLink(Command.Shield, "op", "sync", "groups", shieldList);
	}

	@Override
	public void enterShieldGroup(String shieldList) {
		notifyLongLink(Command.Shield, "op", "enter", "groups", shieldList);
	}

	@Override
	public void exitShieldGroup(String shieldList) {
		notifyLongLink(Command.Shield, "op", "exit", "groups", shieldList);
	}

	@Override
	public void recordEvent(String name, int count) {
		// The overloads fill in no segmentation and a sum of 0; all of them end in Countly, which
		// does nothing until configured.
		recordEvent(name, null, count, 0);
	}

	@Override
	public void recordEvent(String name, int count, double number) {
		recordEvent(name, null, count, number);
	}

	@Override
	public void recordEvent(String name, Map<String, String> segment, int count) {
		recordEvent(name, segment, count, 0);
	}

	@Override
	public void recordEvent(String name,Map<String,String> segment,int count, double sum) {
		Countly.sharedInstance().recordEvent(name, segment, count, sum);
	}

	@Override
	public void recordOthersBytes(long length) {
		// Byte counters are events with count 1 and the length as sum; for example,
		// recordImgBytes(2048) sends imgBytes with count 1 and sum 2048.
		recordEvent("othersBytes", null, 1, length);
	}

	@Override
	public void recordImgBytes(long length) {
		recordEvent("imgBytes", null, 1, length);
	}

	@Override
	public void recordThirdpartyBytes(long length) {
		recordEvent("thirdpartyBytes", null, 1, length);
	}

	@Override
	public void conferenceRequestRoom(final String roomName) {
		// Conference calls share one long-link command, told apart by cmd; user lists become JSON
		// arrays, and replies arrive as conferenceResources notices.
		notifyLongLink(Command.Conference, "cmd", CmdType.requesRoom, "roomName", roomName);
	}

	@Override
	public void conferenceInviteUsers(List userList, String extraData, String roomId, String roomName) {
		notifyLongLink(Command.Conference, "cmd", CmdType.inviteUsers, "users", userList, "extraData", extraData,
				"roomId", roomId, "roomName", roomName);
	}

	@Override
	public void conferenceKick(List rejectList, String extraData) {
		notifyLongLink(Command.Conference, "cmd", CmdType.kick, "users", rejectList, "extraData", extraData);
	}

	@Override
	public void conferenceMute(List muteList, String extraData) {
		notifyLongLink(Command.Conference, "cmd", CmdType.mute, "users", muteList, "extraData", extraData);
	}

	@Override
	public void conferenceUnmute(List unmuteList, String extraData) {
		notifyLongLink(Command.Conference, "cmd", CmdType.unmute, "users", unmuteList, "extraData", extraData);
	}

	@Override
	public void conferenceRoommateList(String userId, String extraData) {
		notifyLongLink(Command.Conference, "cmd", CmdType.list, "uid", userId, "extraData", extraData);
	}

	@Override
	public boolean enterChatRoom(final String uid, final HttpCallback callback, int timeout) throws WChatException {
		// The uid parameter is sent as roomId.
		return api("/room/enter", "roomId=" + URLEncoder.encode(uid), callback, timeout);
	}

	@Override
	public boolean exitChatRoom(final String uid, final HttpCallback callback, int timeout)throws WChatException {
		return api("/room/exit", "roomId=" + URLEncoder.encode(uid), callback, timeout);
	}
}
