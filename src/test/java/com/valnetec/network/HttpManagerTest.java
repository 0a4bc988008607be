package com.valnetec.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cyledor.cocosplay.TestSupport;
import com.cyledor.cocosplay.stub.GameServerStub;
import com.valnetec.stub.AnalyseServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> post(HttpManager manager, String url, String body) throws Exception {
		return send(manager, new PostRequest(url, body.getBytes("UTF-8")));
	}

	/** Sends request through the manager and returns what its callback heard, in order. */
	private static List<String> send(HttpManager manager, HttpRequest request) throws Exception {
		final List<String> heard = new ArrayList<>();
		manager.request(request, new HttpCallback() {
			public void onResponse(String response) {
				heard.add("response " + response);
			}

			public void onFinish() {
				heard.add("finish");
			}
		});
		long end = System.currentTimeMillis() + 30000;
		while (!heard.contains("finish")) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return heard;
	}

	@Test
	public void answerReachesTheRequestsCallback_errorStatusAndAbsentServerOnlyFinish() throws Exception {
		HttpManager manager = new HttpManager();
		AnalyseServer server = new AnalyseServer();
		String url = server.url();
		try {
			assertEquals(Arrays.asList("response 1", "finish"), post(manager, url, "{\"id\":\"a\"}"));
			assertEquals(Arrays.asList("{\"id\":\"a\"}"), server.bodies());
			server.answerError(500);
			assertEquals(Arrays.asList("finish"), post(manager, url, "{}"));
		} finally {
			server.stop();
		}
		assertEquals(Arrays.asList("finish"), post(manager, url, "{}"));
	}

	@Test
	public void utf8AnswerWithoutCharsetReachesTheCallbackIntact() throws Exception {
		File data = tmp.newFolder();
		TestSupport.write(new File(data, "files/note.txt"), "caf\u00e9 \u4e2d\u6587");
		String url = GameServerStub.shared(data).getBaseUrl() + "/files/note.txt";
		assertEquals(Arrays.asList("response caf\u00e9 \u4e2d\u6587", "finish"), send(new HttpManager(), new HttpRequest(url)));
	}
}
