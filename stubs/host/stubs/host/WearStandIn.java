// Stand-in for the Wear OS data layer (Wearable's NodeClient and MessageClient), which needs the Play
// services app: the connection to paired watches lives there. Here no watch is connected unless a
// test connects one (connect), getConnectedNodes answers those, and sendMessage to a connected node
// succeeds and is kept (sent()); to any other node it fails with TARGET_NODE_NOT_CONNECTED.
package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = Wearable.class, isInAndroidSdk = false)
public class WearStandIn {

	/** A message the app sent: node, path, bytes. */
	public static final class Sent {
		public final String nodeId, path;
		public final byte[] data;

		Sent(String nodeId, String path, byte[] data) {
			this.nodeId = nodeId;
			this.path = path;
			this.data = data;
		}
	}

	/** Data-layer status: the target node is not connected. */
	static final int TARGET_NODE_NOT_CONNECTED = 4000;

	private static final Map<String, String> nodes = new LinkedHashMap<>();
	private static final List<Sent> sent = new ArrayList<>();
	private static int requestId;

	/** A watch with this id and name is now connected. */
	public static synchronized void connect(String nodeId, String displayName) {
		fresh();
		nodes.put(nodeId, displayName);
	}

	public static synchronized List<Sent> sent() {
		fresh();
		return new ArrayList<>(sent);
	}

	@Implementation
	protected static NodeClient getNodeClient(Context context) {
		fresh();
		return new Nodes(context);
	}

	@Implementation
	protected static NodeClient getNodeClient(Activity activity) {
		return new Nodes(activity);
	}

	@Implementation
	protected static MessageClient getMessageClient(Context context) {
		fresh();
		return new Messages(context);
	}

	@Implementation
	protected static MessageClient getMessageClient(Activity activity) {
		return new Messages(activity);
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(WearStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static synchronized void reset() {
		nodes.clear();
		sent.clear();
		requestId = 0;
	}

	static Node node(String id, String name) {
		return new Node() {
			@Override
			public String getDisplayName() {
				return name;
			}

			@Override
			public String getId() {
				return id;
			}

			// Every node counts as nearby here; Play services reports this per node.
			@Override
			public boolean isNearby() {
				return true;
			}
		};
	}

	static final class Nodes extends NodeClient {
		Nodes(Context context) {
			super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
		}

		@Override
		public Task<List<Node>> getConnectedNodes() {
			List<Node> out = new ArrayList<>();
			synchronized (WearStandIn.class) {
				for (Map.Entry<String, String> e : nodes.entrySet()) {
					out.add(node(e.getKey(), e.getValue()));
				}
			}
			return Tasks.forResult(out);
		}

		@Override
		public Task<Node> getLocalNode() {
			return Tasks.forResult(node("local-phone", "Phone"));
		}

		@Override
		public Task<String> getCompanionPackageForNode(String nodeId) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<String> getNodeId(String address) {
			return Tasks.forResult(null);
		}
	}

	static final class Messages extends MessageClient {
		Messages(Context context) {
			super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
		}

		@Override
		public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
			synchronized (WearStandIn.class) {
				if (!nodes.containsKey(nodeId)) {
					return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED")));
				}
				sent.add(new Sent(nodeId, path, data == null ? new byte[0] : data.clone()));
				return Tasks.forResult(++requestId);
			}
		}

		/**
		 * Requests fail even to connected nodes here, unlike Play services.
		 */
		@Override
		public Task<byte[]> sendRequest(String nodeId, String path, byte[] data) {
			return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED")));
		}

		/**
		 * Listeners are not kept, so the app never receives messages here.
		 */
		@Override
		public Task<Void> addListener(OnMessageReceivedListener listener) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
			return Tasks.forResult(true);
		}

		@Override
		public Task<Void> addRpcService(RpcService service, String path) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> addRpcService(RpcService service, String path, String nodeId) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Boolean> removeRpcService(RpcService service) {
			return Tasks.forResult(true);
		}
	}
}
