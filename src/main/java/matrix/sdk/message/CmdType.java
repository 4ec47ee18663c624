/*
 * Constant integer codes 1 through 8 naming room command kinds; the class has no state or methods.
 */
package matrix.sdk.message;

public class CmdType {

	public static final int requesRoom = 1;
	public static final int inviteUsers = 2;
	public static final int beingInvited = 3;
	public static final int kick = 4;
	public static final int mute = 5;
	public static final int unmute = 6;
	public static final int list = 7;
	public static final int notice = 8;

}
