/*
 * Pairs a history entry's message object with the notice type it would have had, which tells
 * readers what to cast message to.
 */
package matrix.sdk.message;

/**
 * One message of a history answer: the notice type it would have had, and its message.
 */
public class HistoryMessage {
	public NoticeType noticeType;
	public Object message;

	public HistoryMessage(NoticeType noticeType, Object message) {
		this.noticeType = noticeType;
		this.message = message;
	}
}
