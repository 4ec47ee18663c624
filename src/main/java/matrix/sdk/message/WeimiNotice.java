/*
 * Notice handed to the application, made of a NoticeType, a payload object, a tag and an optional
 * file id, and parcelable so it can cross Android process boundaries. writeToParcel and
 * readFromParcel must keep the same field order: type code, payload string, tag, file id. CREATOR
 * rebuilds a notice through the private Parcel constructor, which delegates to readFromParcel.
 */
package matrix.sdk.message;

import android.os.Parcel;
import android.os.Parcelable;

public class WeimiNotice implements Parcelable {
	private NoticeType noticeType;
	private Object object;
	private String withtag;
	private String fileId;

	public WeimiNotice() {
		super();
	}

	public WeimiNotice(NoticeType noticeType, Object object, String withtag) {
		super();
		this.noticeType = noticeType;
		this.object = object;
		this.withtag = withtag;
	}
	
	public WeimiNotice(NoticeType noticeType, Object object, String withtag, String fileId) {
		super();
		this.noticeType = noticeType;
		this.object = object;
		this.withtag = withtag;
		this.fileId = fileId;
	}

	public NoticeType getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(NoticeType noticeType) {
		this.noticeType = noticeType;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getWithtag() {
		return withtag;
	}

	public void setWithtag(String withtag) {
		this.withtag = withtag;
	}
	
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Requires noticeType to be set; the no-argument constructor leaves it null, and calling
		// get() on null throws.
		dest.writeInt(noticeType.get());
		// The payload is flattened to its string form, with null becoming "null", so after a
		// parcel round trip the object is a String rather than the original SendBackMessage or
		// exception.
		dest.writeString(object + "");
		dest.writeString(withtag);
		dest.writeString(fileId);
	}

	public static final Parcelable.Creator<WeimiNotice> CREATOR = new Creator<WeimiNotice>() {

		@Override
		public WeimiNotice[] newArray(int size) {
			return new WeimiNotice[size];
		}

		@Override
		public WeimiNotice createFromParcel(Parcel source) {
			return new WeimiNotice(source);
		}
	};

	private WeimiNotice(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		// An unrecognised type code maps to unknown rather than failing.
		noticeType = NoticeType.valueOf(in.readInt());
		object = in.readString();
		withtag = in.readString();
		fileId = in.readString();
	}
}
