/*
 * Plain data holder for a group operation: its type plus three ids.
 */
package matrix.sdk.message;

import matrix.sdk.protocol.GroupOperationType;

public class GroupMessage {
	public GroupOperationType type;
	public String gid;
	public String uid;
	public String fromuid;
}
